// Stand-in for the Fabric SDK, which is not served. Crash reports went to a server that is not
// here, so with() starts nothing and nothing is sent.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
