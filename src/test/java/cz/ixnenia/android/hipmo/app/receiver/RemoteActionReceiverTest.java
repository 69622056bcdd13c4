/*
 * Exercises RemoteActionReceiver by sending broadcasts whose actions start with BASE_ACTION and
 * finding the reply the app broadcasts, taken from Robolectric's record of sent broadcasts. ask()
 * expects replies made while the main looper idles, and openDoor() keeps running the app for up to
 * 5 seconds because its reply waits for a DoorDevice on the network. The tests cover managing a
 * proxy device, a call with a scripted LinphoneCoreImpl, door opening by serial number, and
 * settings round trips whose invalid values are reported by key while nothing changes.
 */
package cz.ixnenia.android.hipmo.app.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.activeandroid.query.Select;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.DoorDeviceCallJobsTest;
import cz.ixnenia.android.hipmo.app.StartApp;
import cz.ixnenia.android.hipmo.app.database.model.HeliosDevice;
import cz.ixnenia.android.hipmo.app.database.model.ProxyDevice;
import cz.ixnenia.android.hipmo.app.fragment.CallVideoFragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCoreImpl;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.DoorDevice;

/** Another app's intents to the running app, and the broadcasts that answer them. */
@RunWith(RobolectricTestRunner.class)
public class RemoteActionReceiverTest {

    /**
     * Prefix of every request and reply action.
     */
    static final String P = RemoteActionReceiver.BASE_ACTION;

    /** Sends the intent as another app does, runs the app, and returns the answer it broadcast. */
    static Bundle ask(Intent intent, String answer) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only broadcasts recorded after this count are searched, so replies from earlier requests
        // are skipped.
        int before = sent.size();
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Runs the receiver and whatever it posts to the main looper, which produces the reply.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = before; i < sent.size(); i++) {
            if (sent.get(i).getAction().equals(P + answer)) {
                Bundle extras = sent.get(i).getExtras();
                // A reply without extras becomes an empty Bundle, so callers can call getters on
                // it.
                return extras == null ? new Bundle() : extras;
            }
        }
        throw new AssertionError("no " + answer);
    }

    static Intent proxyDevice(String action, String name, String sip, String... dtmf) {
        Intent intent = new Intent(P + action).putExtra("device_name", name).putExtra("sip_uri", sip);
        // Extras are numbered from 1: four codes give dtmf_1 to dtmf_4, and fewer codes leave the
        // later extras absent.
        for (int i = 0; i < dtmf.length; i++) {
            intent.putExtra("dtmf_" + (i + 1), dtmf[i]);
        }
        return intent;
    }

    static LinphoneCoreImpl core() {
        return (LinphoneCoreImpl) App.get().getCallManager().getLinphoneCore();
    }

    @Test
    public void anotherAppManagesDevicesAndCalls() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        CallVideoFragment.sBackupDevice = null; // a fresh process: no call screen shown before
        StartApp.launch();

        // The reply carries the uuid of the new device.
        String uuid = ask(proxyDevice("ACTION_PUT_PROXY_DEVICE", "Gate", "sip:gate@127.0.0.1", "1", "2", "3", "4"),
                "ACTION_PUT_PROXY_DEVICE_RESPONSE").getString("device_uuid");
        // All devices: the proxy device, beside any found on the LAN (the app's own ICU registration among them).
        assertTrue(Arrays.asList(ask(new Intent(P + "ACTION_GET_ALL_DEVICES"), "BROADCAST_ALL_DEVICES").getStringArray("device_uuid")).contains(uuid));
        // The added list is empty until PUT_DEVICES adds the device.
        assertEquals(0, ask(new Intent(P + "ACTION_GET_ADD_DEVICES"), "BROADCAST_ADD_DEVICES").getStringArray("device_uuid").length);
        assertEquals(1, ask(new Intent(P + "ACTION_PUT_DEVICES").putExtra("add_devices", new String[] {uuid}),
                "ACTION_PUT_DEVICES_RESPONSE").getInt("devices_added_count"));
        assertArrayEquals(new String[] {uuid}, ask(new Intent(P + "ACTION_GET_ADD_DEVICES"), "BROADCAST_ADD_DEVICES").getStringArray("device_uuid"));
        // The update changes dtmf_1 from "1" to "11", and the reply echoes the uuid.
        assertEquals(uuid, ask(proxyDevice("ACTION_UPDATE_PROXY_DEVICE", "Gate", "sip:gate@127.0.0.1", "11", "2", "3", "4")
                .putExtra("device_uuid", uuid), "ACTION_UPDATE_PROXY_DEVICE_RESPONSE").getString("device_uuid"));
        // Code 0 means success; unknown or missing uuids answer -1.
        assertEquals(0, ask(new Intent(P + "ACTION_UPDATE_DEVICE_NAME").putExtra("device_uuid", uuid).putExtra("display_name", "Back gate"),
                "ACTION_UPDATE_DEVICE_NAME_RESPONSE").getInt("response_code"));
        Bundle device = ask(new Intent(P + "ACTION_GET_DEVICE").putExtra("device_uuid", uuid), "BROADCAST_DEVICE");
        // GET_DEVICE answers with arrays, one entry per device, here one.
        assertArrayEquals(new String[] {"Back gate"}, device.getStringArray("display_name"));
        assertArrayEquals(new String[] {"11"}, device.getStringArray("dtmf_1"));

        // Call the gate, the gate answers, hang up.
        ask(new Intent(P + "ACTION_CALL").putExtra("sip", "sip:gate@127.0.0.1"), "ACTION_CALL_RESPONSE");
        // At most 500 runs wait for the call to show up in the core.
        for (int i = 0; i < 500 && core().getCalls().length == 0; i++) { // dialled 3.5 s later
            StartApp.run(Duration.ZERO);
        }
        // The scripted core has the gate answer the call.
        core().remote("sip:gate@127.0.0.1", "answer");
        SystemBroadcastsTest.run(300);
        assertEquals("StreamsRunning", ask(new Intent(P + "ACTION_GET_STATE"), "BROADCAST_STATE").getString("call_state"));
        assertTrue(ask(new Intent(P + "ACTION_CALL_TERMINATE"), "ACTION_CALL_TERMINATE_RESPONSE").getBoolean("terminate_request_sent"));
        SystemBroadcastsTest.run(300);
        assertEquals("CallReleased", ask(new Intent(P + "ACTION_GET_STATE"), "BROADCAST_STATE").getString("call_state"));

        ask(new Intent(P + "ACTION_APP_MINIMIZE"), "ACTION_APP_MINIMIZE_RESPONSE");
        assertEquals(0, ask(new Intent(P + "ACTION_DELETE_DEVICE").putExtra("device_uuid", uuid),
                "ACTION_DELETE_DEVICE_RESPONSE").getInt("response_code"));
        assertEquals(0, new Select().from(ProxyDevice.class).execute().size());
    }

    @Test
    public void openDoorAnswersWithTheDevicesResult() throws Exception {
        StartApp.launch();
        App.get().getSettings().setHipAccessKey("door key");
        // A door started with the same key as the settings, so that it is discovered.
        DoorDevice door = DoorDeviceCallJobsTest.startDoor("54-0001-0001", "door key");
        try {
            // Up to 50 rounds of 100 ms for the door to be stored.
            for (int i = 0; i < 50 && new Select().from(HeliosDevice.class).execute().isEmpty(); i++) {
                StartApp.run(Duration.ofMillis(100));
            }
            // Without switch_id switch 1 is triggered and no error is returned.
            assertNull(openDoor(new Intent(P + "ACTION_OPEN_HIP_DOOR").putExtra("serial_number", "54-0001-0001")).getString("error"));
            assertEquals(Collections.singletonList("1 trigger"), door.switchEvents());
            assertEquals("Failed to control switch.", openDoor(new Intent(P + "ACTION_OPEN_HIP_DOOR")
                    .putExtra("serial_number", "54-0001-0001").putExtra("switch_id", 9)).getString("error"));
            assertEquals("Device not found.", openDoor(new Intent(P + "ACTION_OPEN_HIP_DOOR")
                    .putExtra("serial_number", "54-0009-0009")).getString("error"));
            // The refused requests for switch 9 and an unknown serial triggered nothing, so the
            // single event remains.
            assertEquals(Collections.singletonList("1 trigger"), door.switchEvents());
        } finally {
            door.stop();
        }
    }

    /** The answer comes once the device has replied; it is read as it was when broadcast. */
    static Bundle openDoor(Intent intent) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        int before = sent.size();
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        for (int i = 0; i < 50; i++) {
            StartApp.run(Duration.ofMillis(100));
            for (int k = before; k < sent.size(); k++) {
                if (sent.get(k).getAction().equals(P + "ACTION_OPEN_HIP_DOOR_RESPONSE")) {
                    Bundle extras = sent.get(k).getExtras();
                    // new Bundle copies the extras, so what is read is what was broadcast.
                    return extras == null ? new Bundle() : new Bundle(extras);
                }
            }
        }
        throw new AssertionError("no door answer");
    }

    @Test
    public void settingsRoundTripAndMistakesAnswerWithoutChanges() {
        StartApp.launch();

        // Put DND and night mode, read them back in the types that were put, and put back what was read.
        Bundle put = ask(new Intent(P + "ACTION_PUT_SETTINGS").putExtra("volume", 70)
                .putExtra("dnd_enabled", true).putExtra("dnd_timeout", 30)
                .putExtra("dnd_night_enabled", true).putExtra("dnd_night_start_time", 22 * 3600000L)
                .putExtra("dnd_night_end_time", 6 * 3600000L).putExtra("dnd_night_days", new int[] {1, 7}),
                "ACTION_PUT_SETTINGS_RESPONSE");
        // An empty reply means no value was refused.
        assertTrue(put.isEmpty());
        assertTrue(App.get().getSettings().isDndEnabled());
        Bundle got = ask(new Intent(P + "ACTION_GET_SETTINGS"), "BROADCAST_SETTINGS");
        assertEquals(30, got.getInt("dnd_timeout"));
        assertEquals(22 * 3600000L, got.getLong("dnd_night_start_time"));
        assertEquals(6 * 3600000L, got.getLong("dnd_night_end_time"));
        int[] days = got.getIntArray("dnd_night_days");
        // Sorted because the order of the days in the reply is not fixed.
        Arrays.sort(days);
        assertArrayEquals(new int[] {1, 7}, days);
        App.get().getSettings().setSetting("door_button_logical_one", true);
        got = ask(new Intent(P + "ACTION_GET_SETTINGS"), "BROADCAST_SETTINGS");
        // Putting back everything that was read must change nothing, which the key-by-key check
        // below confirms.
        ask(new Intent(P + "ACTION_PUT_SETTINGS").putExtras(got), "ACTION_PUT_SETTINGS_RESPONSE");
        Bundle again = ask(new Intent(P + "ACTION_GET_SETTINGS"), "BROADCAST_SETTINGS");
        for (String key : got.keySet()) {
            // deepEquals is needed because some values are arrays.
            assertTrue(key, Objects.deepEquals(got.get(key), again.get(key)));
        }

        // Invalid values answer with their keys and leave the settings as they were.
        Bundle errors = ask(new Intent(P + "ACTION_PUT_SETTINGS").putExtras(got).putExtra("device_name", "ab")
                .putExtra("proxy_transport", "sctp").putExtra("dnd_timeout", 7).putExtra("dnd_night_days", new int[] {8}),
                "ACTION_PUT_SETTINGS_RESPONSE");
        assertTrue(errors.keySet().containsAll(Arrays.asList("device_name", "proxy_transport", "dnd_timeout", "dnd_night_days")));
        assertEquals(got.getString("device_name"), App.get().getSettings().getSettingIcuRegName());
        assertEquals(30, App.get().getSettings().getDndTimeout());

        // Device actions with an unknown uuid, a missing extra or invalid fields.
        assertEquals(-1, ask(new Intent(P + "ACTION_DELETE_DEVICE").putExtra("device_uuid", "unknown"), "ACTION_DELETE_DEVICE_RESPONSE").getInt("response_code"));
        assertEquals(-1, ask(new Intent(P + "ACTION_DELETE_DEVICE"), "ACTION_DELETE_DEVICE_RESPONSE").getInt("response_code"));
        assertEquals(-1, ask(new Intent(P + "ACTION_UPDATE_DEVICE_NAME").putExtra("device_uuid", "unknown").putExtra("display_name", "X"),
                "ACTION_UPDATE_DEVICE_NAME_RESPONSE").getInt("response_code"));
        assertEquals("Device not found.", ask(proxyDevice("ACTION_UPDATE_PROXY_DEVICE", "Gate", "sip:gate@127.0.0.1", "1", "2", "3", "4")
                .putExtra("device_uuid", "unknown"), "ACTION_UPDATE_PROXY_DEVICE_RESPONSE").getString("error"));
        assertEquals("Device not found.", ask(new Intent(P + "ACTION_UPDATE_PROXY_DEVICE"), "ACTION_UPDATE_PROXY_DEVICE_RESPONSE").getString("error"));
        // Without a uuid, GET_DEVICE answers with an empty array instead of an error.
        assertEquals(0, ask(new Intent(P + "ACTION_GET_DEVICE"), "BROADCAST_DEVICE").getStringArray("device_uuid").length);
        assertEquals(0, ask(new Intent(P + "ACTION_PUT_DEVICES").putExtra("add_devices", new String[] {"unknown"}),
                "ACTION_PUT_DEVICES_RESPONSE").getInt("devices_added_count"));
        // "Ga" is refused as a name, "*2" and "" are refused as codes, and the missing dtmf_4 is
        // reported too; dtmf_1 "1" passes.
        Bundle invalid = ask(proxyDevice("ACTION_PUT_PROXY_DEVICE", "Ga", "sip:gate@127.0.0.1", "1", "*2", ""), "ACTION_PUT_PROXY_DEVICE_RESPONSE");
        assertEquals(Arrays.asList("device_name", "dtmf_2", "dtmf_3", "dtmf_4"), sorted(invalid.keySet()));
        // A request with no extras at all is refused with a device_name error.
        assertNotNull(ask(new Intent(P + "ACTION_PUT_PROXY_DEVICE"), "ACTION_PUT_PROXY_DEVICE_RESPONSE").getString("device_name"));
        // None of the refused requests saved a device.
        assertEquals(0, new Select().from(ProxyDevice.class).execute().size());
    }

    /**
     * Copies the keys into an array and sorts them, since a Bundle's key order is not fixed.
     */
    static List<String> sorted(java.util.Set<String> keys) {
        String[] array = keys.toArray(new String[0]);
        Arrays.sort(array);
        return Arrays.asList(array);
    }
}
