// Stand-in for the Crashlytics crash-reporting kit: a kit object for Fabric.with() that reports
// nothing.
package com.crashlytics.android;

public class Crashlytics {
}
