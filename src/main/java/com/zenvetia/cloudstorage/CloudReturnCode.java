package com.zenvetia.cloudstorage;

/**
 * These codes are delivered to CloudListener.onReturn. SUCCESS is zero and every failure is
 * negative. UNFINISHED is package-visible only and sits far below the public codes.
 */
public class CloudReturnCode {
	/**
	 * Return code for exception.<br>
	 * ({@value})
	 */
	public static final int EXCEPTION = -1;

	/**
	 * Return code for cancel.<br>
	 * ({@value})
	 */
	public static final int CANCEL = -2;

	/**
	 * Return code for unauthorized.<br>
	 * ({@value})
	 */
	public static final int UNAUTHORIZED = -3;

	/**
	 * Return code for "no enough storage".<br>
	 * ({@value})
	 */
	public static final int NOT_ENOUGH_STORAGE = -4;

	/**
	 * Return code for "the source file for uploading is not found".<br>
	 * ({@value})
	 */
	public static final int SOURCE_NOT_FOUND = -5;

	/**
	 * Return code for "the target file already exists".<br>
	 * ({@value})
	 */
	public static final int TARGET_ALREADY_EXISTS = -6;

	/**
	 * Return code for success.<br>
	 * ({@value})
	 */
	public static final int SUCCESS = 0;

	/**
	 * Return code for unfinished.<br>
	 * ({@value})
	 */
	protected static final int UNFINISHED = -10000;
}
