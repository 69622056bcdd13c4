/*
 * Drives device discovery and management through the app's own screens. A DoorDevice on the
 * loopback network announces itself, and sendIcu() multicasts signed indoor-unit packets. The
 * tests tap list rows, menu items and preference dialogs, then check stored devices with
 * ActiveAndroid Select queries. App time moves only through StartApp.run(): idle() takes one short
 * step, and await() keeps stepping until a network result shows up. list() forces a RecyclerView
 * layout so rows can be read by their first line. type() reports whether a preference dialog
 * accepted the text.
 */
package cz.ixnenia.android.hipmo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import cz.ixnenia.android.hipmo.app.core.SettingsPrefs;
import cz.ixnenia.android.hipmo.app.database.model.HeliosDevice;
import cz.ixnenia.android.hipmo.app.database.model.IcuDevice;
import cz.ixnenia.android.hipmo.app.database.model.ProxyDevice;
import cz.ixnenia.android.hipmo.app.fragment.DevicesFragment;
import cz.ixnenia.android.hipmo.app.linphone.SipProxySettings;
import cz.ixnenia.android.hipmo.app.net.multicast.HeliosDatagramPacket;
import cz.ixnenia.android.hipmo.app.net.multicast.model.IcuPacket;
import cz.ixnenia.android.hipmo.app.otto.PrivateCall;

import com.squareup.otto.Subscribe;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.DoorDevice;

/**
 * LAN discovery, the device list, add mode, editing LAN devices and proxy devices, the
 * app driven through its screens with a door-device stand-in on the LAN.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesJobsTest {

    /**
     * Shared secret: start() sets it as the app's access key, and the door and sendIcu() sign with
     * it. A packet signed with another key is not stored.
     */
    static final String KEY = "door key";
    /**
     * Serial the door announces; its SIP URI and the lookup in discoverDoor() are built from it.
     */
    static final String SERIAL = "54-0001-0001";

    private MainActivity activity;
    private DoorDevice door;

    @Before
    public void start() {
        activity = StartApp.launch();
        App.get().getSettings().setHipAccessKey(KEY);
    }

    @After
    public void stop() {
        // Only tests that call discoverDoor() start a door, so otherwise this field stays null.
        if (door != null) {
            door.stop();
        }
    }

    static void idle() {
        StartApp.run(Duration.ofMillis(60));
    }

    static <T> T await(Supplier<T> value) {
        T t = null;
        // Polls up to 60 times in 100 ms steps, about 6 s of app time, and returns null if the
        // supplier never gave a value. Callers write conditions as "? true : null" so the loop can
        // wait on them.
        for (int i = 0; i < 60 && t == null; i++) {
            StartApp.run(Duration.ofMillis(100));
            t = value.get();
        }
        return t;
    }

    /** The screen shown: the visible fragment among those of the container. */
    static String shown(MainActivity activity) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            // Only fragments in the container count, and the first one not hidden is the current
            // screen. Tests compare its tag, such as DEVICES or VIDEO_CALL.
            if (f.getId() == R.id.container && !f.isHidden()) {
                return f.getTag();
            }
        }
        return null;
    }

    static DevicesFragment devices(MainActivity activity) {
        return (DevicesFragment) activity.getFragmentManager().findFragmentByTag("DEVICES");
    }

    static RecyclerView list(MainActivity activity) {
        RecyclerView rv = devices(activity).getView().findViewById(R.id.recycler_view);
        // A RecyclerView binds view holders only during layout, so the list is measured and laid
        // out at 480 by 1600 px; otherwise findViewHolderForAdapterPosition would find no holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    /** The first lines of the list's rows. */
    static List<String> rows(MainActivity activity) {
        RecyclerView rv = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Reads each row's first text line in adapter order; a row needs a bound holder inside
            // the laid-out height to be read.
            rows.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.textView1)).getText().toString());
        }
        return rows;
    }

    static View row(MainActivity activity, String firstLine) {
        RecyclerView rv = list(activity);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = rv.findViewHolderForAdapterPosition(i).itemView;
            if (firstLine.equals(((TextView) v.findViewById(R.id.textView1)).getText().toString())) {
                return v;
            }
        }
        // The failure message lists the rows that were present, which shows the state the list was
        // in.
        throw new AssertionError("no row " + firstLine + " in " + rows(activity));
    }

    static void clickAdd(MainActivity activity) {
        devices(activity).getView().findViewById(R.id.add).performClick();
        idle();
    }

    static void menu(MainActivity activity, int id) {
        // Robolectric triggers the options menu item by its id, as a tap on the action bar would.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Taps a preference row of a preference screen; its dialog, if any, opens. */
    static void clickPreference(PreferenceFragment screen, String key) {
        ListView lv = screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < lv.getCount(); i++) {
            // Rows are matched by identity with the preference object, so the row clicked is the
            // one bound to that key.
            if (lv.getItemAtPosition(i) == screen.findPreference(key)) {
                lv.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** Types into a text preference's dialog and presses OK; true when the dialog closed. */
    static boolean type(PreferenceFragment screen, String key, String text) {
        clickPreference(screen, key);
        // The preference's dialog exists only after the click has opened it.
        AlertDialog dialog = (AlertDialog) ((DialogPreference) screen.findPreference(key)).getDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A dialog still showing after OK means the text was refused; the tests assert on this
        // result.
        return !dialog.isShowing();
    }

    /**
     * Closes a dialog left open by a refused entry, so the next clickPreference opens it again.
     */
    static void dismiss(PreferenceFragment screen, String key) {
        ((DialogPreference) screen.findPreference(key)).getDialog().dismiss();
        idle();
    }

    private HeliosDevice discoverDoor() throws Exception {
        door = DoorDeviceCallJobsTest.startDoor(SERIAL, KEY);
        // Returns null if the door's row does not appear within await()'s time.
        return await(() -> new Select().from(HeliosDevice.class).where("SerialNumber=?", SERIAL).executeSingle());
    }

    static void sendIcu(String name, String key) throws Exception {
        String text = new HeliosDatagramPacket().toPacket(new IcuPacket("hip/1.0", "SN-" + name, 1, "s1", name,
                "sip:" + name + "@127.0.0.1:5060", "127.0.0.1", new String[]{}, 600, null, "android"));
        // The signature covers everything before the auth: field. So the text up to that point is
        // signed with the given key and closed with a CRLF-ended auth line.
        String signed = text.substring(0, text.indexOf("auth:"));
        text = signed + "auth:" + HeliosDatagramPacket.generateAuthKey(signed, key) + "\r\n";
        try (MulticastSocket socket = new MulticastSocket()) {
            // Sending on the loopback interface keeps the datagram on this machine, on the same
            // group and port the listener in lanDiscovery joins.
            socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
            socket.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getByName("235.255.255.240"), 8002));
        }
    }

    /**
     * Filled by onPrivateCall once a test registers this object on the app's Otto bus.
     */
    private final List<PrivateCall> privateCalls = new ArrayList<>();

    @Subscribe
    public void onPrivateCall(PrivateCall call) {
        privateCalls.add(call);
    }

    @Test
    public void lanDiscovery() throws Exception {
        // OK in add mode sends the app's ICU registration to the icu-register group at once.
        try (MulticastSocket listener = new MulticastSocket(8002)) {
            // The listener joins before the click, so it is already listening when the
            // registration datagram goes out.
            listener.joinGroup(InetAddress.getByName("235.255.255.240"));
            // The short receive timeout lets the loop alternate between running the app and
            // listening, for up to 30 rounds.
            listener.setSoTimeout(200);
            clickAdd(activity);
            menu(activity, R.id.action_ok);
            String name = App.get().getSettings().getSettingIcuRegName();
            String heard = null;
            for (int i = 0; i < 30 && heard == null; i++) {
                StartApp.run(Duration.ofMillis(100));
                try {
                    DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
                    listener.receive(p);
                    String text = HeliosDatagramPacket.stringFromPacket(p);
                    // Only a datagram that carries this app's registration name counts; anything
                    // else heard on the group is skipped.
                    heard = text.contains("name:" + name) ? text : null;
                } catch (SocketTimeoutException e) {
                    // listen again
                }
            }
            assertNotNull(heard);
            assertTrue(heard.contains("request:icu-register"));
        }

        // Registered before the door starts, so the first PrivateCall events are collected.
        App.get().getBusProvider().register(this);
        HeliosDevice device = discoverDoor();
        assertNotNull(device);
        assertEquals("Front door", device.getDisplayName());
        assertEquals("sip:" + SERIAL + "@127.0.0.1", device.sipUri);
        // Waits for at least one PrivateCall event for the door.
        assertNotNull(await(() -> privateCalls.isEmpty() ? null : true));

        // Once the door reports a private call, both a bus event and the stored device must show
        // it.
        door.setPrivateCall(true);
        assertNotNull(await(() -> privateCalls.stream().anyMatch(c -> c.device.isInPrivateCall()) ? true : null));
        assertNotNull(await(() -> new Select().from(HeliosDevice.class).<HeliosDevice>executeSingle().isInPrivateCall() ? true : null));

        // Another indoor unit announces itself; one signed with another key is not taken.
        sendIcu("other", "other key");
        sendIcu("kitchen", KEY);
        IcuDevice kitchen = await(() -> new Select().from(IcuDevice.class).where("name=?", "kitchen").executeSingle());
        assertNotNull(kitchen);
        assertEquals("sip:kitchen@127.0.0.1:5060", kitchen.sipUri);
        // The packet signed with the other key was sent first, yet no row was stored for it.
        assertNull(new Select().from(IcuDevice.class).where("name=?", "other").executeSingle());
    }

    @Test
    public void addModeListAndCall() throws Exception {
        discoverDoor();
        sendIcu("kitchen", KEY);
        await(() -> new Select().from(IcuDevice.class).where("name=?", "kitchen").executeSingle());
        // Discovered devices are stored, but the list shows only added ones, so it starts empty.
        assertTrue(rows(activity).isEmpty());

        clickAdd(activity);
        assertTrue(devices(activity).isAddModeActive());
        assertEquals(View.VISIBLE, devices(activity).getView().findViewById(R.id.tabBar).getVisibility());
        assertTrue(rows(activity).containsAll(List.of("Front door", "kitchen")));

        // In add mode a tap selects the device and sets deviceAdd. OK then leaves add mode, and
        // the list shows just that device.
        row(activity, "Front door").performClick();
        idle();
        HeliosDevice door = new Select().from(HeliosDevice.class).executeSingle();
        assertTrue(door.deviceAdd);
        menu(activity, R.id.action_ok);
        assertFalse(devices(activity).isAddModeActive());
        assertEquals(List.of("Front door"), rows(activity));

        clickAdd(activity);
        // action_all selects every discovered device at once.
        menu(activity, R.id.action_all);
        menu(activity, R.id.action_ok);
        assertTrue(rows(activity).containsAll(List.of("Front door", "kitchen")));

        // Outside add mode, a tap on a device opens the video call screen.
        row(activity, "Front door").performClick();
        idle();
        assertEquals("VIDEO_CALL", shown(activity));
    }

    @Test
    public void renameAndDeleteLanDevice() throws Exception {
        discoverDoor();
        clickAdd(activity);
        // A long press in add mode opens the editor for that LAN device.
        row(activity, "Front door").performLongClick();
        idle();
        assertEquals("EDIT_DEVICE", shown(activity));
        PreferenceFragment edit = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("EDIT_DEVICE");
        assertEquals("Front door", edit.findPreference("device_name").getSummary());

        // An empty name is refused with the wrong_format toast, and the dialog stays open.
        assertFalse(type(edit, "device_name", ""));
        assertEquals(activity.getString(R.string.wrong_format), ShadowToast.getTextOfLatestToast());
        dismiss(edit, "device_name");
        assertTrue(type(edit, "device_name", "Gate"));
        menu(activity, R.id.action_ok);
        assertEquals("DEVICES", shown(activity));
        assertTrue(rows(activity).contains("Gate"));
        // A new status packet keeps the user's name.
        door.sendStatus();
        // 500 ms lets the status packet arrive and be processed before the name is read back.
        StartApp.run(Duration.ofMillis(500));
        assertEquals("Gate", new Select().from(HeliosDevice.class).<HeliosDevice>executeSingle().getDisplayName());

        row(activity, "Gate").performLongClick();
        idle();
        // Deleting from the editor returns to the list, and the device is gone from it.
        menu(activity, R.id.action_delete);
        assertEquals("DEVICES", shown(activity));
        assertFalse(rows(activity).contains("Gate"));
    }

    @Test
    public void proxyDevices() throws Exception {
        // Saved as the settings screen does; not yet registered.
        ProxyDevice offline = new ProxyDevice().set("Offline", "300", "00*", "00*", "00*", "00*", true);
        offline.setDeviceAdd(true);
        offline.save();
        // The row was written straight to the database, so the list is reset to show it.
        devices(activity).goToDefaultState();
        row(activity, "Offline").performClick();
        idle();
        // With no registered proxy, a proxy device cannot be called: a toast appears and the list
        // stays on screen.
        assertEquals(activity.getString(R.string.device_is_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals("DEVICES", shown(activity));
        offline.delete();

        // A proxy account on the local host. Once the enable preference is set, await() waits for
        // it to register.
        App.get().getSettings().setSipProxySettings(new SipProxySettings("Me", "100", "pw", "127.0.0.1", 5060, "udp", 0));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(SettingsPrefs.SETTING_SIP_PROXY_ENABLE, true).commit();
        assertNotNull(await(() -> App.get().getCallManager().getSipProxy().isRegistered() ? true : null));

        // Tab 1 lists proxy devices; its row titled with the add-device string opens an empty
        // editor.
        clickAdd(activity);
        ((TabLayout) devices(activity).getView().findViewById(R.id.tabBar)).getTabAt(1).select();
        idle();
        row(activity, activity.getString(R.string.setup_proxy_add_device_title)).performClick();
        idle();
        assertEquals("ADD_EDIT_PROXY_DEVICE", shown(activity));
        PreferenceFragment edit = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("ADD_EDIT_PROXY_DEVICE");

        // OK checks the name first, then the SIP line, each with its own toast.
        menu(activity, R.id.action_ok);
        assertEquals(activity.getString(R.string.fill_device_name), ShadowToast.getTextOfLatestToast());
        assertTrue(type(edit, "device_name", "Back gate"));
        menu(activity, R.id.action_ok);
        assertEquals(activity.getString(R.string.fill_sip_line), ShadowToast.getTextOfLatestToast());
        // "bad line" is refused as a SIP line and "*1" as a DTMF code, while "201" and "12#" are
        // accepted.
        assertFalse(type(edit, "sip_line", "bad line"));
        dismiss(edit, "sip_line");
        assertTrue(type(edit, "sip_line", "201"));
        assertFalse(type(edit, "dtmf1", "*1"));
        dismiss(edit, "dtmf1");
        assertTrue(type(edit, "dtmf1", "12#"));
        menu(activity, R.id.action_ok);
        assertEquals("DEVICES", shown(activity));
        ProxyDevice saved = new Select().from(ProxyDevice.class).executeSingle();
        assertEquals("201", saved.sipUri);
        assertEquals("12#", saved.dtmf1);
        // DTMF codes left untouched keep the value 00*.
        assertEquals("00*", saved.dtmf2);

        row(activity, "Back gate").performLongClick();
        idle();
        edit = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("ADD_EDIT_PROXY_DEVICE");
        // Reopening the editor shows the saved DTMF code, so the editor loads the stored device.
        assertEquals("12#", edit.findPreference("dtmf1").getSummary());
        assertTrue(type(edit, "device_name", "Back door"));
        menu(activity, R.id.action_ok);
        menu(activity, R.id.action_ok);
        // Only the renamed device is listed, so the edit updated the existing row instead of
        // adding a new one.
        assertEquals(List.of("Back door"), rows(activity));
        row(activity, "Back door").performClick();
        idle();
        assertEquals("VIDEO_CALL", shown(activity));

        activity.findViewById(R.id.navigation_item_1).performClick();
        idle();
        clickAdd(activity);
        ((TabLayout) devices(activity).getView().findViewById(R.id.tabBar)).getTabAt(1).select();
        idle();
        row(activity, "Back door").performLongClick();
        idle();
        menu(activity, R.id.action_delete);
        assertEquals("DEVICES", shown(activity));
        // Delete removes the row from the database as well as from the list.
        assertTrue(new Select().from(ProxyDevice.class).execute().isEmpty());
    }
}
