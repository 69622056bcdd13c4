/*
 * Turns each connectivity broadcast into a NetworkStateChange bus event carrying the status from
 * Inet and whether that status is the not-connected type.
 */
package cz.ixnenia.android.hipmo.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.otto.NetworkStateChange;
import cz.ixnenia.android.utils.Inet;
import cz.ixnenia.android.utils.Log;

public class NetworkChangeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		// When App.get() returns null, the broadcast is dropped with no event and no log.
		if (App.get() != null) {
			Log.w("Connection change with " + intent.getAction());
			int status = Inet.getConnectivityStatus(context);
			App.get().getBusProvider().post(new NetworkStateChange(status, status == Inet.Connection.TYPE_NOT_CONNECTED));
		}
	}
}
