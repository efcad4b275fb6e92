package com.zenvetia.signaturesdk;

/** A point of an outline returned by the native stroke engine. */
public class SDHPoint {
	public float x;
	public float y;
}
