package com.zenvetia.signaturesdk;

import java.util.ArrayList;

/**
 * An outline piece from the native stroke engine: segments 0..3 are start, two controls and end of
 * two cubic sides. A short line uses segments 0 and 3 only.
 */
public class SDHStroke {
	public ArrayList<SDHSegment> segments = new ArrayList<SDHSegment>();
	public boolean isShortLine;
}
