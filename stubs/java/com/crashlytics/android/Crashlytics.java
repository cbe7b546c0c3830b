// Stand-in for com.crashlytics.android.Crashlytics (crash reporting service), which no registry
// serves. MainActivity only hands a new one to Fabric.with; it reports nothing.
package com.crashlytics.android;

public class Crashlytics
{
}
