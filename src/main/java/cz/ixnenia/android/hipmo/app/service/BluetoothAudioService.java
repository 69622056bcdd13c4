/*
 * Tracks whether a Bluetooth headset is currently carrying audio. update asks the default adapter
 * for a headset profile proxy, and the proxy arrives later through onServiceConnected and is
 * dropped in onServiceDisconnected. hasAnyAudioHeadset therefore reports false until that callback
 * has run. isBluetoothEnabled looks up the adapter again on each call.
 */
package cz.ixnenia.android.hipmo.app.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;

public class BluetoothAudioService implements BluetoothProfile.ServiceListener {

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothHeadset mBluetoothHeadset;

    public void update(Context context) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            // The proxy is delivered asynchronously to this listener, not returned here; with no
            // adapter nothing is requested and the headset field stays null.
            mBluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
        }
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (profile == BluetoothProfile.HEADSET) {
            mBluetoothHeadset = (BluetoothHeadset) proxy;
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.HEADSET) {
            mBluetoothHeadset = null;
        }
    }

    public boolean isBluetoothEnabled() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        }
        return false;
    }

    /**
     * True only when some connected headset device also has an active audio link; a headset that
     * is connected without audio counts as false.
     */
    public boolean hasAnyAudioHeadset() {
        if (mBluetoothHeadset != null) {
            List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
            for (final BluetoothDevice dev : devices) {
                if (mBluetoothHeadset.isAudioConnected(dev)) {
                    return true;
                }
            }
        }
        return false;
    }
}
