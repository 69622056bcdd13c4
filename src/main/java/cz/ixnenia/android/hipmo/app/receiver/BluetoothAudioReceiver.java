/*
 * Tracks whether a Bluetooth headset is connected by mapping four system broadcasts onto two
 * outcomes. setOn and setOff each store the flag in the settings and post a
 * BluetoothAudioHeadsetStateChange on the bus, so subscribers learn the new state. Connection can
 * come from the headset profile or from an ACL link. Disconnection can also come from the adapter
 * turning off.
 */
package cz.ixnenia.android.hipmo.app.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.otto.BluetoothAudioHeadsetStateChange;
import cz.ixnenia.android.utils.Log;

public class BluetoothAudioReceiver extends BroadcastReceiver {

    private void setOn() {
        App.get().getSettings().setBluetoothHeadsetConnected(true);
        App.get().getBusProvider().post(new BluetoothAudioHeadsetStateChange(true));
        Log.d("BLUETOOTH Headset CONNECTED");
    }

    private void setOff() {
        App.get().getSettings().setBluetoothHeadsetConnected(false);
        App.get().getBusProvider().post(new BluetoothAudioHeadsetStateChange(false));
        Log.d("BLUETOOTH Headset DISCONNECTED");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("onReceive - BluetoothAudioReceiver");
        String action = intent.getAction().trim();
        Log.d("Bluetooth Called: Action: " + action);

        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // A missing state extra defaults to disconnected, so the flag is cleared.
            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
            switch (state) {
                case BluetoothHeadset.STATE_CONNECTED:
                    setOn();
                    break;
                // Any state other than connected clears the flag, including connecting and
                // disconnecting.
                default:
                    setOff();
            }
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            // The device in the broadcast is not inspected, so any ACL link sets the flag.
            setOn();
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            setOff();
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // The -1 default matches no adapter state. Only STATE_OFF clears the flag; turning the
            // adapter on does nothing here.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (state == BluetoothAdapter.STATE_OFF) {
                setOff();
            }
        }
    }
}
