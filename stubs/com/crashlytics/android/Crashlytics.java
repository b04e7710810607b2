// Stand-in for the Crashlytics crash reporter, which is not served; it reports nothing (see
// io.fabric.sdk.android.Fabric).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
