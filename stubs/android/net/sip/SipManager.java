// Stand-in for the framework's android.net.sip.SipManager, which android-all 35 no longer ships:
// only the support checks, answered from the device's system features.
package android.net.sip;

import android.content.Context;
import android.content.pm.PackageManager;

public class SipManager {

    public static boolean isApiSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP);
    }

    public static boolean isVoipSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP_VOIP)
                && isApiSupported(context);
    }
}
