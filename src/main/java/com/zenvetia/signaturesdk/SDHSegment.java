package com.zenvetia.signaturesdk;

/** One of the four points of an outline piece: curve1Point on one side, curve2Point on the other. */
public class SDHSegment {
	public SDHPoint curve1Point;
	public SDHPoint curve2Point;
}
