/*
 * On a time change, re-applies the DND and night-mode settings so their schedules follow the new
 * clock.
 */
package cz.ixnenia.android.hipmo.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeChangeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' h:mm a");
		Log.d("Time Changed to: " + df.format(c.getTime()));
		if(App.get().getSettings().isDndEnabled()){
			// If the timed DND's end timestamp has already passed under the new clock, DND is
			// switched off.
			if(App.get().getSettings().getDndEndTimestamp() < System.currentTimeMillis()){
				App.get().getSettings().setDND(false);
			} else {
				// Otherwise the off-then-on pair makes setDND(true) run again instead of keeping
				// the old state.
				App.get().getSettings().setDND(false);
				App.get().getSettings().setDND(true);
			}
			Log.d("DND Refreshed because of Time Change");
		}
		if(App.get().getSettings().isNightModeEnabled()){
			// Night mode is refreshed by the same off-then-on pair whenever it is enabled, with no
			// timestamp check.
			App.get().getSettings().setDNDNightMode(false);
			App.get().getSettings().setDNDNightMode(true);
			Log.d("Night DND Refreshed because of Time Change");
		}
	}
}
