/*
 * Records in the call manager whether a GSM call is in progress. Outgoing-call broadcasts are not
 * acted on. For any other action, the call state is read from TelephonyManager rather than from
 * the intent.
 */
package cz.ixnenia.android.hipmo.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.utils.Log;

/**
 * Receiver for Incoming and Outgoing GSM CALL
 */
public class PhoneStateReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL"))
		{
			// Outgoing call
			intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		}
		else
		{
			// Ringing and off-hook both count as active, so the flag stays true from the first
			// ring until the phone is idle again. Any other state value leaves it unchanged.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			switch (tm.getCallState())
			{
				case TelephonyManager.CALL_STATE_RINGING:
					App.get().getCallManager().setGSMCallActive(true);
					Log.i("GSM CALL incoming RINGING");
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					App.get().getCallManager().setGSMCallActive(true);
					Log.i("GSM CALL incoming ACTIVE");
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					App.get().getCallManager().setGSMCallActive(false);
					Log.i("GSM CALL incoming IDLE");
					break;
			}
		}
	}
}
