package com.zenvetia.cloudstorage;

/**
 * Answers of the cloud calls; returnCode is one of CloudReturnCode.
 */
public interface CloudListener {
	void onProgress(int id, long progress, long total);

	void onReturn(int id, int returnCode, String message, Object object);
}
