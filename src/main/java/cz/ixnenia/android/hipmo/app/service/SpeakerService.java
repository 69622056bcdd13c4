/*
 * Controls call audio routing through AudioManager and tracks whether headphones are plugged in.
 * The constructor registers a receiver for headset plug broadcasts; the receiver updates a flag
 * and posts each change on the event bus. headphonesConnected combines that flag with
 * AudioManager's own wired check. enableBluetoothSpeaker saves the current audio mode before
 * switching to communication mode with Bluetooth SCO, and revertMode restores the saved mode.
 */
package cz.ixnenia.android.hipmo.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.otto.HeadphonesPlugStateChange;
import cz.ixnenia.android.utils.Log;

public class SpeakerService {
	
	private AudioManager mAudioManager;
	private	Context mContext;
	private boolean mHeadphonesConnected = false;
	private HeadphonesPlugChangeStateReceiver mHeadphonesPlugReceiver;

    public SpeakerService(Context context) {
		mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    
        // Register receiver to inform when headphones come in and out
		mHeadphonesPlugReceiver = new HeadphonesPlugChangeStateReceiver();
		context.registerReceiver(mHeadphonesPlugReceiver,
				new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }
    
	/**
	 * -1 means no mode has been saved yet; the value is never reset after a revert, so reverting
	 * again restores the same saved mode.
	 */
	int mPreviousMode = -1;
    public void enableBluetoothSpeaker(boolean state) {
    	Log.d("Enabled bluetooth speaker: " + state);

		if (state) {
			// Enabling twice in a row saves MODE_IN_COMMUNICATION as the previous mode, so a later
			// revert keeps communication mode.
			mPreviousMode = mAudioManager.getMode();
			mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			mAudioManager.setBluetoothScoOn(true);
			mAudioManager.startBluetoothSco();
		} else {
			revertMode();
			mAudioManager.setBluetoothScoOn(false);
			mAudioManager.stopBluetoothSco();
		}
    }
    
	public void revertMode() {
		if (mPreviousMode != -1) {
			mAudioManager.setMode(mPreviousMode);
		}
	}

	// Tracks the headset plug state and posts every change on the bus
	private class HeadphonesPlugChangeStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// A broadcast without the state extra yields -1 and is handled as unplugged by the
				// default branch.
				int state = intent.getIntExtra("state", -1);
				switch (state) {
					case 0:
						Log.d("Headset: is unplugged");
						mHeadphonesConnected = false;
						break;
					case 1:
						Log.d("Headset: is plugged");
						mHeadphonesConnected = true;
						break;
					default:
						Log.d("Headset: I have no idea what the headset state is");
						mHeadphonesConnected = false;
						break;
				}
				// Posted on every plug broadcast, even when the state equals the previous one.
				App.get().getBusProvider().post(new HeadphonesPlugStateChange(mHeadphonesConnected));
			}
		}
	}
    
    public boolean headphonesConnected() {
        // Either source reporting a headset is enough to return true.
        return mAudioManager.isWiredHeadsetOn() || mHeadphonesConnected;
    }
    
    public void enableLoudSpeaker(boolean state)
    {    	
    	Log.d("Enabled loud speaker: " + state);
    	mAudioManager.setSpeakerphoneOn(state);
    }   
}
