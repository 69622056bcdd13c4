/*
 * Sends system broadcasts into the running application under Robolectric and checks what each one
 * changes in the app's settings, its SIP core and the services it starts. The broadcast helper
 * sends an intent and then advances the app's own loop by 300 ms, so receivers and the work they
 * start finish before the assertions. The second test depends on its order: MainActivity is
 * launched and a SIP proxy is configured first, then network loss and return, a GSM call around
 * two door calls, and headset changes run in sequence over the same app state.
 */
package cz.ixnenia.android.hipmo.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.activeandroid.query.Select;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.MainActivity;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.StartApp;
import cz.ixnenia.android.hipmo.app.database.model.CallLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCoreImpl;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The system's broadcasts, sent as the system sends them to the running app. */
@RunWith(RobolectricTestRunner.class)
public class SystemBroadcastsTest {

    /**
     * SIP address of the caller that core().remote injects as an incoming call.
     */
    static final String DOOR = "sip:door@127.0.0.1";

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The cast is needed because remote(...), which fakes incoming calls, is reached through
     * LinphoneCoreImpl; a core of any other class fails here with ClassCastException.
     */
    static LinphoneCoreImpl core() {
        return (LinphoneCoreImpl) App.get().getCallManager().getLinphoneCore();
    }

    /** Runs the app for the given time of its clock, in the 20 ms steps of StartApp.run. */
    static void run(int ms) {
        // Integer division: run(300) makes 15 steps, and anything under 20 ms makes none, so a
        // remainder of ms is dropped.
        for (int i = 0; i < ms / 20; i++) {
            StartApp.run(Duration.ZERO);
        }
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Without this wait, assertions would run before the app's loop handled what the receivers
        // queued.
        run(300);
    }

    List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // The shadow keeps every service started in this application so far, earlier ones
        // included. The short class name is relative to the package, as in
        // ".service.UdpMulticastService".
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            names.add(intent.getComponent().getShortClassName());
        }
        return names;
    }

    @Test
    public void bootStartsServicesOnlyWhenLaunchAtStartIsOn() {
        App.get().getSettings().setSetting("setting_launch_at_system_start", false);
        // The count taken before the boot broadcast lets later checks ignore services started
        // earlier.
        int before = startedServices().size();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receivers; the app's own loop is
        // not advanced.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(before, startedServices().size());

        App.get().getSettings().setSetting("setting_launch_at_system_start", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> started = startedServices();
        // Only the services started by the second boot are compared, in start order.
        assertEquals("[.service.UdpMulticastService, .linphone.IterationService]",
                started.subList(before, started.size()).toString());
    }

    @Test
    public void networkGsmCallAndHeadsetsReachTheRunningApp() {
        // The activity is launched first because its call button is clicked later in this test.
        MainActivity activity = StartApp.launch();
        App.get().getSettings().setSetting("setting_sip_proxy_enabled", true);
        App.get().getSettings().setSetting("setting_sip_proxy", "127.0.0.1");
        App.get().getSettings().setSetting("setting_proxy_username", "101");
        App.get().getSettings().setSetting("setting_proxy_password", "secret");

        // The network goes away: registrations are dropped; it comes back on Wi-Fi: re-registered.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(0, core().getProxyConfigList().length);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // After reconnecting on Wi-Fi, exactly the one proxy built from the settings above is
        // registered again.
        assertEquals(1, core().getProxyConfigList().length);
        assertTrue(App.get().getSettings().isRegisteredToProxy());

        // A GSM call rings: the door's SIP call that comes meanwhile is ended and logged as missed.
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow's call state and the intent's EXTRA_STATE are both set to ringing, so a
        // receiver sees ringing whichever of the two it reads.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        core().remote(DOOR, "call");
        run(300);
        // The door call is ended while the GSM call rings. It is stored once as MISSED, compared
        // by ordinal because the log keeps the type as a number, and it raises the missed-call
        // count to 1.
        assertEquals(0, core().getCalls().length);
        List<CallLog> log = new Select().from(CallLog.class).execute();
        assertEquals(1, log.size());
        assertEquals(CallLog.CallType.MISSED.ordinal(), log.get(0).type);
        assertEquals(1, App.get().getSettings().getMissingCallCount());

        // The GSM call is over: the next door call rings and is answered.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        core().remote(DOOR, "call");
        run(300);
        // Clicking the call button answers the ringing door call, leaving one call in the core.
        activity.findViewById(R.id.btnCall).performClick();
        run(300);
        assertEquals(1, core().getCalls().length);

        // A Bluetooth headset connects and goes; wired headphones are plugged in and out.
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
        assertTrue(App.get().getSettings().isBluetoothHeadsetConnected());
        broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
        assertFalse(App.get().getSettings().isBluetoothHeadsetConnected());
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The speaker is switched on first, so the check below shows that plugging in headphones
        // turns it off.
        am.setSpeakerphoneOn(true);
        // The "state" extra is 1 when headphones are plugged in and 0 when they are unplugged.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(App.get().getCallManager().getSpeakerService().headphonesConnected());
        assertFalse(am.isSpeakerphoneOn());
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(App.get().getCallManager().getSpeakerService().headphonesConnected());
    }
}
