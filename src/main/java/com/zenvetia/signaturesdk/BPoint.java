package com.zenvetia.signaturesdk;

/** A point type named by the native getDrawPoints. */
public class BPoint {
}
