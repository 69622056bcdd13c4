/*
 * After boot, starts the multicast and iteration services, but only when Settings.isICU() is false
 * and the launch-after-start setting is on.
 */
package cz.ixnenia.android.hipmo.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.linphone.IterationService;
import cz.ixnenia.android.hipmo.app.service.UdpMulticastService;
import cz.ixnenia.android.utils.Log;

public class BootCompleteReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("On receive Boot complete");
		// isICU is static and checked first, so the instance settings are read only when it is
		// false.
		if (!Settings.isICU() && App.get().getSettings().isLaunchAfterStart()){
             Intent serviceIntent = new Intent(context, UdpMulticastService.class);
             context.startService(serviceIntent);

             // Each service gets its own Intent and is started separately.
             serviceIntent = new Intent(context, IterationService.class);
             context.startService(serviceIntent);

		}
	}
}
