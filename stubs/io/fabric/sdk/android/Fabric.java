// Stand-in for the Fabric SDK's Fabric: accepts the kits the app starts with and sends nothing
// anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
