/*
 * Drives the My2n cloud account flow under Robolectric, from login through contact reloads and
 * timed sync to logout, plus login failures and direct saving of configuration and phonebook JSON.
 * Before each test a CloudService serves accounts from a temporary copy of a JSON file, and edit()
 * rewrites that copy so later replies carry changed data. The UI is driven through preference list
 * rows, their dialogs and drawer items, with StartApp.run called after each step and waitFor
 * polling until an asynchronous state is reached. StateLog records the My2nConnState sequence
 * posted on the app's bus, and names() reads the My2n rows of the ProxyDevice table directly.
 */
package cz.ixnenia.android.hipmo.app.my2n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.squareup.otto.Subscribe;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.MainActivity;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.StartApp;
import cz.ixnenia.android.hipmo.app.database.model.ProxyDevice;
import cz.ixnenia.android.hipmo.app.fragment.TypeFragment;
import cz.ixnenia.android.hipmo.app.linphone.SipProxySettings;
import cz.ixnenia.android.hipmo.app.my2n.asyncHttp.HttpAsyncTaskListener;
import cz.ixnenia.android.hipmo.app.my2n.asyncHttp.My2nGetConfigAsyncTask;
import cz.ixnenia.android.hipmo.app.my2n.otto.My2nConnState;
import cz.ixnenia.android.hipmo.app.my2n.receiver.My2nTimerManagerReceiver;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.CloudService;

@RunWith(RobolectricTestRunner.class)
public class My2nTest {

    private File mData;
    private CloudService mCloud;
    private MainActivity mActivity;

    /**
     * Bus subscriber that keeps the order of distinct connection states for the assertion on the
     * whole login sequence.
     */
    public static class StateLog {
        final List<My2nConnState> states = new ArrayList<>();

        @Subscribe
        public void onState(My2nConnState state) {
            // A state posted again right after itself is dropped, but a state that comes back
            // after a different one is recorded again.
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
        }
    }

    @Before
    public void startCloud() throws Exception {
        // The tests edit a temporary copy, which leaves the checked-in file unchanged;
        // REPLACE_EXISTING is needed because createTempFile has already created the target, and
        // Files.copy would otherwise throw FileAlreadyExistsException.
        mData = File.createTempFile("cloud-accounts", ".json");
        Files.copy(new File("stubs/standin/cloud-accounts.json").toPath(), mData.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The tests rely on edits to this file showing up in the cloud's later replies.
        mCloud = new CloudService(mData);
        mCloud.start();
    }

    @After
    public void stopCloud() {
        // loginErrors stops the cloud and then restarts it before it returns, so the cloud is
        // running here in every test.
        mCloud.stop();
        mData.delete();
    }

    @Test
    public void loginReloadSyncLogout() throws Exception {
        // The host's ringtone plays, so the settings screen can show its title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // This account is set before launch so that after logout the test can check it was
        // restored.
        SipProxySettings own = new SipProxySettings("Me", "me", "pw", "pbx.example", 5060, "udp", 0);
        App.get().getSettings().setSipProxySettings(own);
        mActivity = StartApp.launch();
        StateLog log = new StateLog();
        // Registered after launch so that it sees every state from the first login step on.
        App.get().getBusProvider().register(log);

        // Drawer item My2n, switch it on, open its settings, enter the account, log in.
        mActivity.findViewById(R.id.navigation_item_5).performClick();
        // Called after each click so the newly shown fragment is attached before fragment() looks
        // it up by tag.
        StartApp.run(Duration.ZERO);
        PreferenceFragment settings = fragment(TypeFragment.SETTINGS_SETTINGS);
        clickPreference(settings, "setting_my2n_video_enabled");
        clickPreference(settings, "setting_my2n_video_settings");
        PreferenceFragment my2n = fragment(TypeFragment.MY2N_SETTINGS);
        enterText(my2n, "setting_my2n_proxy_username", "anna");
        enterText(my2n, "setting_my2n_proxy_password", "door-4711");
        // preferenceRow builds a fresh row view, and its login button still carries the listener
        // that starts the login.
        preferenceRow(my2n, "setting_my2n_login").findViewById(R.id.buttonLogin).performClick();
        DialogPreference login = (DialogPreference) my2n.findPreference("setting_my2n_login");
        // waitFor gives the login up to 20 seconds of real time to reach registration.
        waitFor(() -> App.get().getMy2nManager().isState(My2nConnState.PROXY_REGISTERED));

        // The whole login sequence, each distinct state once and in order.
        assertEquals(Arrays.asList(My2nConnState.CONNECTING, My2nConnState.CONFIGURATION_OK,
                My2nConnState.CONTACTS_OK, My2nConnState.LOGGED_IN, My2nConnState.PROXY_REGISTERED), log.states);
        assertEquals(text(R.string.my2n_register_completed), dialogStatus(login.getDialog()));
        SipProxySettings sip = App.get().getSettings().getSipProxySettings();
        // The cloud's configuration replaces the own SIP account set above, port included.
        assertEquals("sip:anna-phone@sip.cloud.example;transport=UDP", sip.getSipAddressUrl());
        assertEquals(5061, sip.getPort());
        ((AlertDialog) login.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After a completed login the screen no longer offers the login preference.
        StartApp.run(Duration.ZERO);
        assertNull(my2n.findPreference("setting_my2n_login"));

        // The contacts are the devices on the devices screen.
        mActivity.findViewById(R.id.navigation_item_1).performClick();
        StartApp.run(Duration.ZERO);
        // Fragments are tagged with their TypeFragment name, which fragment() also relies on.
        View screen = mActivity.getFragmentManager().findFragmentByTag(TypeFragment.DEVICES.name()).getView();
        ViewGroup devices = screen.findViewById(R.id.recycler_view);
        // texts() collects the text of every TextView in the list, so the device names can be
        // found without knowing the row layout.
        assertTrue(texts(devices).containsAll(Arrays.asList("Front gate", "Garage")));

        // Reload from the header of the add screen's cloud tab brings the stand-in's change.
        edit("\"Garage\"", "\"Garage door\"");
        screen.findViewById(R.id.add).performClick();
        StartApp.run(Duration.ZERO);
        ((TabLayout) screen.findViewById(R.id.tabBar)).getTabAt(1).select();
        StartApp.run(Duration.ZERO);
        View reload = devices.getChildAt(0).findViewById(R.id.reloadImage);
        assertEquals(View.VISIBLE, reload.getVisibility());
        reload.performClick();
        waitFor(() -> texts(devices).contains("Garage door"));
        // The contacts dialog opened by the reload is the newest alert dialog shown.
        AlertDialog contacts = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.my2n_contacts_completed), dialogStatus(contacts));
        contacts.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The sync alarm, fired as the system fires it, brings the next change.
        edit("\"Front gate\"", "\"Main gate\"");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm sync = null;
        // Picks the alarm whose PendingIntent targets My2nTimerManagerReceiver; if several match
        // the last one wins, and if none does sync stays null.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals(My2nTimerManagerReceiver.class.getName())) {
                sync = alarm;
            }
        }
        // 12 hours in milliseconds: 12 * 60 * 60 * 1000 = 43,200,000.
        assertEquals(12 * 60 * 60 * 1000L, sync.getIntervalMs());
        // fireAlarm sends the alarm's PendingIntent, so the receiver runs as it would when the
        // system fires the alarm.
        alarms.fireAlarm(sync);
        // Checked in the database rather than on screen.
        waitFor(() -> names().contains("Main gate"));

        // Logout from the My2n settings screen.
        mActivity.findViewById(R.id.navigation_item_5).performClick();
        StartApp.run(Duration.ZERO);
        clickPreference(fragment(TypeFragment.SETTINGS_SETTINGS), "setting_my2n_video_settings");
        // Reuses the fragment reference found during login to reach the logout row.
        preferenceRow(my2n, "setting_my2n_logout").findViewById(R.id.buttonLogout).performClick();
        StartApp.run(Duration.ZERO);
        Dialog logout = ((DialogPreference) my2n.findPreference("setting_my2n_logout")).getDialog();
        ((AlertDialog) logout).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.run(Duration.ZERO);

        // After logout no My2n device is left, the own SIP account is back, the sync alarm is
        // cancelled and the manager is back in its first state.
        assertTrue(names().isEmpty());
        assertEquals(own.getSipAddressUrl(), App.get().getSettings().getSipProxySettings().getSipAddressUrl());
        assertFalse(alarms.getScheduledAlarms().contains(sync));
        assertTrue(App.get().getMy2nManager().isState(My2nConnState.INITIAL));
    }

    @Test
    public void loginErrors() throws Exception {
        mActivity = StartApp.launch();
        // Enables the My2n proxy in settings directly and opens its screen without going through
        // the drawer.
        App.get().getSettings().setMy2nProxyEnabled(true);
        mActivity.selectFragment(TypeFragment.MY2N_SETTINGS, null);
        StartApp.run(Duration.ZERO);
        PreferenceFragment my2n = fragment(TypeFragment.MY2N_SETTINGS);
        DialogPreference login = (DialogPreference) my2n.findPreference("setting_my2n_login");
        enterText(my2n, "setting_my2n_proxy_username", "anna");

        // A wrong password: the stand-in answers 401.
        enterText(my2n, "setting_my2n_proxy_password", "door-4712");
        // A wrong password from the cloud shows the authentication error.
        assertEquals(text(R.string.my2n_auth_error), attemptLogin(my2n, login));

        // A login left half done (the state is kept across starts) is refused once, then reset.
        App.get().getMy2nManager().setState(My2nConnState.CONFIGURATION_OK);
        assertEquals(text(R.string.my2n_connecting_error), attemptLogin(my2n, login));
        // After the refusal the state is reset, so the next attempt can start.
        assertTrue(App.get().getMy2nManager().isState(My2nConnState.INITIAL));

        // No network: the cloud can't be reached.
        mCloud.stop();
        ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // The right password is entered again so that the error can only come from the unreachable
        // cloud.
        enterText(my2n, "setting_my2n_proxy_password", "door-4711");
        assertEquals(text(R.string.my2n_config_error), attemptLogin(my2n, login));
        // The failed call reports its error and no configuration.
        List<String> calls = new ArrayList<>();
        // A dynamic proxy implements HttpAsyncTaskListener and records the name of each callback
        // in the order it is called.
        My2nGetConfigAsyncTask task = new My2nGetConfigAsyncTask((HttpAsyncTaskListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{HttpAsyncTaskListener.class}, (proxy, method, args) -> calls.add(method.getName())));
        task.execute();
        // An AsyncTask reports FINISHED only after its result or error has been delivered.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // Only the start and the error arrive, with no configuration callback.
        assertEquals(Arrays.asList("onGetConfigurationStart", "onGetConfigurationError"), calls);
        // Started again so the cloud is running, as stopCloud expects.
        mCloud.start();

        assertTrue(names().isEmpty());
        assertTrue(App.get().getMy2nManager().isState(My2nConnState.INITIAL));
    }

    /** Clicks the login button, waits until the login has stopped, returns the shown status and cancels. */
    private String attemptLogin(PreferenceFragment my2n, DialogPreference login) {
        preferenceRow(my2n, "setting_my2n_login").findViewById(R.id.buttonLogin).performClick();
        // A failed attempt ends with the manager back in INITIAL, which is the signal that the
        // attempt has stopped.
        waitFor(() -> App.get().getMy2nManager().isState(My2nConnState.INITIAL));
        // Two more seconds of running before the status text is read.
        StartApp.run(Duration.ofSeconds(2));
        String status = dialogStatus(login.getDialog());
        ((AlertDialog) login.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartApp.run(Duration.ZERO);
        return status;
    }

    @Test
    public void savingConfigurationAndContacts() {
        My2nManager manager = App.get().getMy2nManager();
        SipProxySettings own = new SipProxySettings("Me", "me", "pw", "pbx.example", 5060, "udp", 0);
        App.get().getSettings().setSipProxySettings(own);

        // A whole configuration replaces the SIP account and keeps the old one as previous.
        manager.saveConfiguration("{\"sip\":{\"sip_hash\":\"h1\",\"sip_name\":\"n1\",\"sip_password\":\"p1\","
                + "\"sip_address\":\"sip.example\",\"sip_port\":\"5070\",\"stun_address\":\"s\",\"stun_port\":\"1\","
                + "\"stun_refresh_rate\":\"1\",\"sip_type\":\"udp\"}}");
        // The address is built as sip:<sip_name>@<sip_address>;transport=<sip_type upper-cased>,
        // so n1, sip.example and udp give this URL.
        assertEquals("sip:n1@sip.example;transport=UDP", App.get().getSettings().getSipProxySettings().getSipAddressUrl());
        assertEquals("p1", App.get().getSettings().getSipProxySettings().getPassword());
        assertEquals(5070, App.get().getSettings().getSipProxySettings().getPort());
        assertEquals(own.getSipAddressUrl(), App.get().getSettings().getPreviousSipProxySettings().getSipAddressUrl());
        assertEquals("h1", App.get().getSettings().getMy2nProxyHash());
        // A missing key saves nothing and clears the hash.
        manager.saveConfiguration("{\"sip\":{\"sip_hash\":\"h2\",\"sip_name\":\"n2\",\"sip_password\":\"p2\","
                + "\"sip_address\":\"other.example\",\"sip_port\":\"5080\"}}");
        assertEquals("sip:n1@sip.example;transport=UDP", App.get().getSettings().getSipProxySettings().getSipAddressUrl());
        assertEquals("", App.get().getSettings().getMy2nProxyHash());

        // Contacts replace the My2n devices only; each DTMF code fills the slot of its number,
        // an empty code and a missing number keep the default.
        new ProxyDevice().set("Own door", "own", "1", "2", "3", "4", true).save();
        // This first phonebook's "Old" device must be gone after the next save, which proves the
        // replacement.
        manager.saveContacts("{\"phonebook\":{\"contacts\":[{\"contact_id\":\"1\",\"contact_name\":\"Old\","
                + "\"sip_number\":\"old\",\"contact_type\":\"t\",\"dtmf\":[]}]}}");
        manager.saveContacts("{\"phonebook\":{\"contacts\":["
                + "{\"contact_id\":\"1\",\"contact_name\":\"A\",\"sip_number\":\"a\",\"contact_type\":\"t\","
                + "\"dtmf\":[{\"code_number\":\"4\",\"code\":\"44#\"},{\"code_number\":\"1\",\"code\":\"\"}]},"
                + "{\"contact_id\":\"2\",\"contact_name\":\"B\",\"sip_number\":\"b\",\"contact_type\":\"t\",\"dtmf\":[]}]}}");
        assertEquals(Arrays.asList("A", "B"), names());
        ProxyDevice a = new Select().from(ProxyDevice.class).where("displayName = ?", "A").executeSingle();
        ProxyDevice b = new Select().from(ProxyDevice.class).where("displayName = ?", "B").executeSingle();
        // For A, code_number 4 puts "44#" in the fourth slot, code_number 1 has an empty code and
        // keeps "00*", and slots 2 and 3 get no code.
        assertEquals(Arrays.asList("00*", "00*", "00*", "44#"), Arrays.asList(a.dtmf1, a.dtmf2, a.dtmf3, a.dtmf4));
        assertEquals(Arrays.asList("00*", "00*", "00*", "00*"), Arrays.asList(b.dtmf1, b.dtmf2, b.dtmf3, b.dtmf4));
        assertEquals("t", a.getMy2nDeviceType());
        // A broken phonebook leaves no My2n device at all, and the own device stays.
        manager.saveContacts("{\"phonebook\":{\"contacts\":[{\"contact_id\":\"3\",\"contact_name\":\"C\"}]}}");
        assertTrue(names().isEmpty());
        assertEquals(1, new Select().from(ProxyDevice.class).execute().size());
    }

    private PreferenceFragment fragment(TypeFragment type) {
        return (PreferenceFragment) mActivity.getFragmentManager().findFragmentByTag(type.name());
    }

    /**
     * Clicks the row as the list would, passing the position as the id too, so the preference
     * opens its dialog or flips its switch.
     */
    private void clickPreference(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        int position = position(fragment, key);
        // The row view is built fresh from the adapter because performItemClick needs a view, not
        // necessarily the one on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        StartApp.run(Duration.ZERO);
    }

    private View preferenceRow(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        return list.getAdapter().getView(position(fragment, key), null, list);
    }

    /**
     * Matches by identity against the adapter's items, so a preference that the fragment holds but
     * does not list fails with an AssertionError naming the key.
     */
    private static int position(PreferenceFragment fragment, String key) {
        ListAdapter adapter = ((ListView) fragment.getView().findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                return i;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Opens the preference's dialog, types into the first EditText found in it and confirms with
     * the positive button, which stores the value.
     */
    private void enterText(PreferenceFragment fragment, String key, String text) {
        clickPreference(fragment, key);
        AlertDialog dialog = (AlertDialog) ((DialogPreference) fragment.findPreference(key)).getDialog();
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.run(Duration.ZERO);
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if the tree has
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Replaces every occurrence in the whole file, read and written as UTF-8, while the cloud
     * keeps running.
     */
    private void edit(String from, String to) throws Exception {
        String json = new String(Files.readAllBytes(mData.toPath()), StandardCharsets.UTF_8);
        Files.write(mData.toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only rows flagged isMy2n, in the order the query returns them.
     */
    static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object device : new Select().from(ProxyDevice.class).where("isMy2n = ? ", true).execute()) {
            names.add(((ProxyDevice) device).getDisplayName());
        }
        return names;
    }

    /**
     * Reads the status line with id textStatus that the login and contacts dialogs show.
     */
    static String dialogStatus(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.textStatus)).getText().toString();
    }

    static String text(int id) {
        return App.get().getString(id);
    }

    /**
     * Recursive, so nested layouts are searched; subclasses of TextView such as buttons are
     * included too.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Runs the app 100 ms at a time between checks and fails once 20 seconds of real time have
     * passed, measured with nanoTime.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            StartApp.run(Duration.ofMillis(100));
        }
    }
}
