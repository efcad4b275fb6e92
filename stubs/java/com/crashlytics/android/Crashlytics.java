package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit handed to Fabric.with: crash reporting is not rebuilt and this
 * kit does nothing.
 */
public class Crashlytics {
}
