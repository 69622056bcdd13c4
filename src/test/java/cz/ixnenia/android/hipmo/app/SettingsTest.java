/*
 * Drives the settings screens of the launched app through their preference lists and dialogs, and
 * checks what SettingsPrefs stores and what the screens show. The helpers build on each other.
 * openSettings goes from the drawer through the directory to SETTINGS_SETTINGS, and click finds a
 * preference row by key and performs an item click on it. enter opens a text preference, types and
 * presses OK, cancels a dialog that stays open, and returns the latest toast. StartApp.run
 * advances the app after every step so fragment transactions, dialogs and stored values settle
 * before asserts. The tests cover input validation, SIP proxy registration and its renewal, export
 * and import of the configuration, and recording, importing and playing tones.
 */
package cz.ixnenia.android.hipmo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.media.RingtoneManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import cz.ixnenia.android.hipmo.app.core.SettingsPrefs;
import cz.ixnenia.android.hipmo.app.linphone.recorder.CallRecorderSelectedTone;
import cz.ixnenia.android.hipmo.app.preference.EditTextSummaryPatternPreference;
import cz.ixnenia.android.hipmo.app.preference.FileSystemDialogPreference;
import cz.ixnenia.android.hipmo.app.preference.IntEditTextSummaryPatternPreference;
import cz.ixnenia.android.hipmo.app.widget.FolderLayout;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.squareup.otto.Subscribe;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The settings screens driven through the launched app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by each test from StartApp.launch before any helper runs; the helpers find fragments
     * through its fragment manager.
     */
    private MainActivity mActivity;

    /** Drawer → settings directory → settings (with the password when one is set). */
    private PreferenceFragment openSettings(String password) {
        // Opens the settings directory, tagged SETTINGS, then taps its entry that leads to the
        // main settings screen.
        mActivity.findViewById(R.id.navigation_item_6).performClick();
        StartApp.run(Duration.ZERO);
        click(screen("SETTINGS"), "setting_settings");
        // When a password is given, the EditText of the passwdDialog fragment is found by type in
        // the dialog's decor view and OK is pressed.
        if (password != null) {
            DialogFragment dialog = (DialogFragment) mActivity.getFragmentManager().findFragmentByTag("passwdDialog");
            ((EditText) find(dialog.getDialog().getWindow().getDecorView(), EditText.class)).setText(password);
            ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Running the app after OK lets the fragment transaction finish before the screen is
            // looked up by tag.
            StartApp.run(Duration.ZERO);
        }
        // Null if the screen was not opened, for example when the password was refused.
        return screen("SETTINGS_SETTINGS");
    }

    private PreferenceFragment screen(String tag) {
        return (PreferenceFragment) mActivity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Linear search over the adapter, skipping items that are not preferences; the index counts
     * every adapter item including category rows, so it is the position performItemClick expects,
     * and -1 means the key is not listed.
     */
    private static int position(PreferenceFragment screen, String key) {
        ListAdapter adapter = ((ListView) screen.getView().findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps a row of the preference list. */
    static void click(PreferenceFragment screen, String key) {
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        int i = position(screen, key);
        // The key is the assert message, so a failure names the missing preference.
        assertTrue(key, i >= 0);
        // An item click with no view goes through the list's click dispatch to the preference, as
        // a tap on the row does.
        list.performItemClick(null, i, list.getAdapter().getItemId(i));
        StartApp.run(Duration.ZERO);
    }

    /** The row of a preference as the list shows it. */
    private static View row(PreferenceFragment screen, String key) {
        // Builds a fresh row from the adapter without a recycled view, so it reflects the values
        // stored at the time of the call.
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        return list.getAdapter().getView(position(screen, key), null, list);
    }

    private static Dialog dialog(PreferenceFragment screen, String key) {
        // Works only for keys of DialogPreferences, and the dialog exists only after the
        // preference was clicked.
        return ((DialogPreference) screen.findPreference(key)).getDialog();
    }

    /** Opens a text preference, types and presses OK; returns the toast shown, or null. */
    static String enter(PreferenceFragment screen, String key, String text) {
        // Cleared first, so a null result means this entry raised no toast.
        ShadowToast.reset();
        click(screen, key);
        Dialog dialog = dialog(screen, key);
        // The app's own layouts use R.id.edit, standard edit-text preferences use
        // android.R.id.edit; the first found is typed into.
        EditText edit = (EditText) dialog.findViewById(R.id.edit);
        (edit != null ? edit : (EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.run(Duration.ZERO);
        // A rejected value can leave the dialog open, so it is cancelled to let the next call
        // start with no dialog showing.
        if (dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            StartApp.run(Duration.ZERO);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The registration states the app posts. */
    public static class StateLog {
        /**
         * Kept in posting order, which lets a test check that the cleared state came before the
         * successful one.
         */
        final java.util.List<LinphoneCore.RegistrationState> states = new java.util.ArrayList<>();

        @Subscribe
        public void onState(LinphoneCore.RegistrationState state) {
            states.add(state);
        }
    }

    /** Runs the app until the condition holds, for at most 5 s. */
    private static void until(java.util.function.BooleanSupplier condition) {
        // Wall-clock deadline of 5 s in 20 ms steps; unlike the door test's helper this one does
        // not assert, so callers assert after it.
        long end = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            StartApp.run(Duration.ofMillis(20));
        }
    }

    private static View find(View view, Class<?> type) {
        // Depth-first search that checks the view itself before its children and returns the first
        // instance of the type, or null when none matches.
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void mainSettingsStoreValuesAndShowThemOnReopen() {
        mActivity = StartApp.launch();
        SettingsPrefs settings = App.get().getSettings();
        PreferenceFragment screen = openSettings(null);

        // Not an ICU device: the ICU-only entries are gone, launch at boot stays.
        assertNull(screen.findPreference("external_notification_category"));
        // Removed preferences give null from findPreference, while a kept one still has a list
        // position.
        assertNull(screen.findPreference("door_button_category"));
        assertNull(screen.findPreference("setting_push_to_talk_enabled"));
        assertTrue(position(screen, "setting_launch_at_system_start") >= 0);
        // The developer entry is removed from the directory.
        assertNull(screen("SETTINGS").findPreference("setting_dev_menu"));

        // A key containing a space is refused with the wrong-format toast and nothing is stored;
        // "key1" is accepted with no toast.
        String wrongFormat = mActivity.getString(R.string.wrong_format);
        assertEquals(wrongFormat, enter(screen, "setting_hip_access_key", "key 1"));
        assertEquals("", settings.getHipAccessKey());
        assertNull(enter(screen, "setting_hip_access_key", "key1"));
        assertEquals("key1", settings.getHipAccessKey());
        // An empty registration name is refused; "hall2" is stored as given.
        assertEquals(wrongFormat, enter(screen, "setting_icu_reg_name", ""));
        assertNull(enter(screen, "setting_icu_reg_name", "hall2"));
        assertEquals("hall2", settings.getSettingIcuRegName());
        // The password typed in the dialog is stored so that isSettingPasswordCorrect accepts it.
        assertNull(enter(screen, "setting_password", "1234"));
        assertTrue(settings.isSettingPasswordCorrect("1234"));

        // Text preferences made in code: without attributes any text is taken, a number field
        // stores no text, and an unset key keeps the XML default.
        EditTextSummaryPatternPreference plain = new EditTextSummaryPatternPreference(mActivity);
        // Preferences created in code get keys and are added to the shown screen so enter and
        // click can reach them like XML ones.
        plain.setKey("code_plain");
        screen.getPreferenceScreen().addPreference(plain);
        IntEditTextSummaryPatternPreference number = new IntEditTextSummaryPatternPreference(mActivity);
        number.setKey("code_number");
        screen.getPreferenceScreen().addPreference(number);
        EditTextSummaryPatternPreference dtmf = new EditTextSummaryPatternPreference(mActivity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.defaultValue, "00*").build());
        dtmf.setKey("code_dtmf");
        screen.getPreferenceScreen().addPreference(dtmf);
        // Running the app lets the added preferences attach and the one with a defaultValue
        // attribute read "00*".
        StartApp.run(Duration.ZERO);
        assertEquals("00*", dtmf.getText());
        assertNull(enter(screen, "code_plain", "any text"));
        assertEquals("any text", plain.getText());
        // Non-numeric text in the number field is dropped, so no entry with this key is written at
        // all.
        enter(screen, "code_number", "abc");
        assertFalse(settings.getSettings().contains("code_number"));

        // After one tap auto snapshot reads as off.
        click(screen, "setting_auto_snapshot");
        assertFalse(settings.isAutoSnapshotEnabled());
        // Choosing entry 0 of the timeout list switches video deactivation off.
        click(screen, "video_deactivation_timeout");
        AlertDialog list = (AlertDialog) dialog(screen, "video_deactivation_timeout");
        list.getListView().performItemClick(null, 0, 0);
        StartApp.run(Duration.ZERO);
        assertFalse(settings.isSettingVideoDeactivationEnabled());

        // The SIP proxy and My2n switches exclude each other.
        click(screen, "setting_sip_proxy_enabled");
        // Enabling the SIP proxy disables the My2n category, so tapping the My2n switch afterwards
        // leaves it off.
        assertTrue(settings.isSipProxyEnabled());
        assertFalse(screen.findPreference("setting_category_my2n").isEnabled());
        click(screen, "setting_my2n_video_enabled");
        assertFalse(settings.isMy2nProxyEnabled());

        // Away to the devices and back: the screen shows the stored values.
        mActivity.findViewById(R.id.navigation_item_1).performClick();
        StartApp.run(Duration.ZERO);
        // The password set earlier in this test now guards the screen, so it must be given.
        screen = openSettings("1234");
        assertEquals("hall2", screen.findPreference("setting_icu_reg_name").getSummary());
        // The rows are rebuilt from the adapter, so their switches show the stored states after
        // reopening.
        assertFalse(((Switch) row(screen, "setting_auto_snapshot").findViewById(android.R.id.switch_widget)).isChecked());
        assertTrue(((Switch) row(screen, "setting_sip_proxy_enabled").findViewById(android.R.id.switch_widget)).isChecked());
        // The summary shows the first entry of the timeout array, the one picked above.
        assertEquals(mActivity.getResources().getStringArray(R.array.video_deactivation_timeout_in_minute)[0],
                screen.findPreference("video_deactivation_timeout").getSummary());
        click(screen, "setting_hip_access_key");
        // Reopening the key dialog shows the stored key in its field.
        assertEquals("key1", ((EditText) dialog(screen, "setting_hip_access_key").findViewById(R.id.edit)).getText().toString());
    }

    @Test
    public void passwordSetBeforeTheScreenSurvivesItsDialog() {
        mActivity = StartApp.launch();
        // The password is stored before the screen opens; cancelling the password preference's
        // dialog must leave it unchanged.
        App.get().getSettings().setSettingPassword("1234");
        PreferenceFragment screen = openSettings("1234");
        click(screen, "setting_password");
        ((AlertDialog) dialog(screen, "setting_password")).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StartApp.run(Duration.ZERO);
        assertTrue(App.get().getSettings().isSettingPasswordCorrect("1234"));
    }

    @Test
    public void proxyAccountRegistersOnOkAndRenews() {
        mActivity = StartApp.launch();
        PreferenceFragment settings = openSettings(null);
        // The proxy is enabled, then its sub-screen, tagged PROXY_SETTINGS, is opened.
        click(settings, "setting_sip_proxy_enabled");
        click(settings, "setting_sip_proxy_settings");
        PreferenceFragment proxy = screen("PROXY_SETTINGS");
        String wrongFormat = mActivity.getString(R.string.wrong_format);
        // An empty host, a host with a space and port 70000, above the TCP maximum of 65535, are
        // refused; "pbx.example" and 5070 are accepted.
        assertEquals(wrongFormat, enter(proxy, "setting_sip_proxy", ""));
        assertEquals(wrongFormat, enter(proxy, "setting_sip_proxy", "pbx example"));
        assertNull(enter(proxy, "setting_sip_proxy", "pbx.example"));
        assertEquals(wrongFormat, enter(proxy, "setting_proxy_port", "70000"));
        assertNull(enter(proxy, "setting_proxy_port", "5070"));
        assertNull(enter(proxy, "setting_proxy_username", "alice"));
        assertNull(enter(proxy, "setting_proxy_password", "secret"));
        click(proxy, "setting_proxy_transport");
        ((AlertDialog) dialog(proxy, "setting_proxy_transport")).getListView().performItemClick(null, 1, 1);
        // Picking index 1 of the transport list stores index 1 of the transport value array.
        StartApp.run(Duration.ZERO);
        String transport = mActivity.getResources().getStringArray(R.array.proxy_trasport_type_value)[1];
        assertEquals(transport, App.get().getSettings().getProxyTransport());

        ((Toolbar) mActivity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_ok, 0);
        // The state icon's drawable level is 2 once the account is registered; until polls for it
        // because registration completes asynchronously.
        ImageView icon = (ImageView) mActivity.findViewById(R.id.proxy_state_icon);
        until(() -> icon.getDrawable().getLevel() == 2);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(2, icon.getDrawable().getLevel());
        assertTrue(App.get().getCallManager().getSipProxy().isRegistered());
        // The identity of the first proxy config, read from its private mIdentity field, must end
        // with the chosen transport parameter.
        LinphoneProxyConfig registered = App.get().getCallManager().getLinphoneCore().getProxyConfigList()[0];
        assertTrue(((String) ReflectionHelpers.getField(registered, "mIdentity")).endsWith("transport=" + transport));

        // Without the password, back leaves the account unregistered.
        settings = openSettings(null);
        // An empty proxy password is accepted by the dialog.
        click(settings, "setting_sip_proxy_settings");
        assertNull(enter(proxy, "setting_proxy_password", ""));
        // Going back with no password leaves the account unregistered, shown by level 0.
        mActivity.onBackPressed();
        until(() -> icon.getDrawable().getLevel() == 0);
        assertEquals(0, icon.getDrawable().getLevel());
        assertFalse(App.get().getCallManager().getSipProxy().isRegistered());

        // ProxyRegistrationService renews every 150 s and after a network change.
        App.get().getSettings().setSetting(SettingsPrefs.SETTING_PROXY_PASSWORD, "secret");
        // With the password restored, advancing the main looper 151 s passes the 150 s renewal
        // interval, so the account registers again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(151));
        until(() -> icon.getDrawable().getLevel() == 2);
        assertEquals(2, icon.getDrawable().getLevel());
        // The log is registered on the bus before the broadcast so it catches every state that
        // follows; the first must be cleared, and success comes later.
        StateLog log = new StateLog();
        App.get().getBusProvider().register(log);
        mActivity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        until(() -> log.states.contains(LinphoneCore.RegistrationState.RegistrationOk));
        assertEquals(LinphoneCore.RegistrationState.RegistrationCleared, log.states.get(0));
        assertEquals(2, icon.getDrawable().getLevel());
    }

    private DialogFragment fileDialog(PreferenceFragment screen, String key) {
        // The file chooser is shown as a child fragment of the preference screen, tagged "file".
        click(screen, key);
        return (DialogFragment) screen.getChildFragmentManager().findFragmentByTag("file");
    }

    @Test
    public void configurationExportsAndImportsBack() throws Exception {
        mActivity = StartApp.launch();
        SettingsPrefs settings = App.get().getSettings();
        PreferenceFragment screen = openSettings(null);
        // Values are changed before the export, and the registration sequence is read so its value
        // after the import can be compared.
        settings.setSettingVolume(42);
        ListPreference timeout = (ListPreference) screen.findPreference("call_recorder_init_timeout");
        timeout.setValue("5000");
        int sequence = settings.getIcuRegSequence();

        // OK on the export dialog writes the file into the chooser's current folder, read back
        // through its private mFolderLayout.
        DialogFragment export = fileDialog(screen, "setting_export_conf_file");
        ((AlertDialog) export.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.run(Duration.ZERO);
        File file = new File(((FolderLayout) ReflectionHelpers.getField(export, "mFolderLayout")).getCurrentDir(),
                "hipmo_configuration.xml");
        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The exported XML holds the volume value but neither the registration sequence key nor
        // the session id key.
        assertTrue(xml.contains("<int name=\"setting_volume\" value=\"42\" />"));
        assertFalse(xml.contains(SettingsPrefs.ICU_REG_SEQUENCE));
        assertFalse(xml.contains(SettingsPrefs.SETTING_ICU_REG_SESSION_ID));

        // Changing the values after the export makes a successful import visible.
        settings.setSettingVolume(7);
        timeout.setValue("20000");
        DialogFragment imp = fileDialog(screen, "setting_import_conf_file");
        ((AlertDialog) imp.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.run(Duration.ZERO);
        // The import restores volume 42, while the sequence ends one above its earlier value; the
        // list view row and the timeout summary show the restored values.
        assertEquals(42, settings.getSettingVolume());
        assertEquals(sequence + 1, settings.getIcuRegSequence());
        assertEquals(42, ((SeekBar) row(screen, "setting_volume").findViewById(android.R.id.progress)).getProgress());
        assertEquals(mActivity.getResources().getStringArray(R.array.recorder_init_timeout)[0], timeout.getSummary());

        // A broken file, then a missing one: reported, nothing changed.
        Files.write(file.toPath(), xml.replace("value=\"42\"", "value=\"7\"").substring(0, xml.length() / 2).getBytes("UTF-8"));
        // First pass: a half-length copy whose volume was changed to 7. It is deleted at the end
        // of that pass, so the second pass imports a missing file. Each pass must toast "Could not
        // import" and leave volume 42.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            imp = fileDialog(screen, "setting_import_conf_file");
            ((AlertDialog) imp.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            StartApp.run(Duration.ZERO);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not import"));
            assertEquals(42, settings.getSettingVolume());
            file.delete();
        }
    }

    @Test
    public void tonesRecordImportAndPlay() throws Exception {
        mActivity = StartApp.launch();
        PreferenceFragment screen = openSettings(null);

        // The ringtone picker's answer is stored and shown.
        click(screen, "setting_ringtone_uri");
        // The tap starts the system ringtone picker for a result.
        Intent picker = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The picker covers the app, which comes back with the result.
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, mActivity, "performPause");
        // The private lifecycle methods are called in the order a covering activity causes: pause
        // and stop, the result delivered, then restart and resume.
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, mActivity, "performStop",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "picker"));
        shadowOf(mActivity).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, mActivity, "performRestart",
                ClassParameter.from(boolean.class, true));
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, mActivity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "picker"));
        StartApp.run(Duration.ZERO);
        // The picked URI is stored, and the summary shows its last path segment, "7".
        assertEquals(tone, App.get().getSettings().getRingtoneUri());
        assertEquals("7", screen.findPreference("setting_ringtone_uri").getSummary());

        // Record about a second, play it, keep it.
        click(screen, "recorder_record_tone");
        // While recording, the record button is disabled; StartApp.run lets about one second of
        // real time pass before stop and play.
        Dialog recorder = dialog(screen, "recorder_record_tone");
        recorder.findViewById(R.id.recorder_dialog_record_button).performClick();
        assertFalse(recorder.findViewById(R.id.recorder_dialog_record_button).isEnabled());
        StartApp.run(Duration.ofMillis(1000));
        recorder.findViewById(R.id.recorder_dialog_stop_button).performClick();
        recorder.findViewById(R.id.recorder_dialog_play_button).performClick();
        StartApp.run(Duration.ofMillis(300));
        // The time text ends with the total length, one second.
        assertTrue(((TextView) recorder.findViewById(R.id.recorder_time_text_view)).getText().toString().endsWith("/ 00:01"));
        ((AlertDialog) recorder).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.run(Duration.ZERO);
        File recorded = new File(App.get().getRecordToneResolver()
                .getValidRecordPathByToneWithNoDefault(CallRecorderSelectedTone.RECORDED, false));
        // The kept file must exceed the 44-byte WAV header plus 44100 bytes.
        assertTrue(recorded.length() > 44 + 44100);
        // Pressing OK moves the recording out of the temporary path, which no longer exists
        // afterwards.
        assertFalse(new File(App.get().getRecordToneResolver().getTemporaryTonePath()).exists());

        // A recording stops by itself after 15 s.
        click(screen, "recorder_record_tone");
        recorder = dialog(screen, "recorder_record_tone");
        recorder.findViewById(R.id.recorder_dialog_record_button).performClick();
        // After 15 s on the main looper the recording has ended on its own and the record button
        // is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(recorder.findViewById(R.id.recorder_dialog_record_button).isEnabled());
        ((AlertDialog) recorder).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Run after cancelling so the dialog is closed before the next preference is clicked.
        StartApp.run(Duration.ZERO);

        // Import from a folder: a text file is refused, a WAV is cropped and kept.
        File folder = new File((String) ReflectionHelpers.getStaticField(FileSystemDialogPreference.class, "DEFAULT_FILE_SYSTEM_PATH"));
        // The chooser starts in the folder held by FileSystemDialogPreference's private
        // DEFAULT_FILE_SYSTEM_PATH, so both files are placed there.
        folder.mkdirs();
        Files.write(new File(folder, "notes.txt").toPath(), "hello".getBytes());
        Files.copy(recorded.toPath(), new File(folder, "door.wav").toPath());
        // The text file goes first, so its check that no imported path is stored cannot be
        // affected by the WAV import.
        for (String name : new String[] {"notes.txt", "door.wav"}) {
            ShadowToast.reset();
            click(screen, "recorder_import_tone");
            Dialog importer = dialog(screen, "recorder_import_tone");
            // The FolderLayout's child at index 1 is the list of files, whose adapter items are
            // file names.
            ListView files = (ListView) ((FolderLayout) importer.findViewById(R.id.localfolders)).getChildAt(1);
            for (int i = 0; i < files.getAdapter().getCount(); i++) {
                if (name.equals(files.getAdapter().getItem(i))) {
                    files.performItemClick(null, i, i);
                }
            }
            ((AlertDialog) importer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            StartApp.run(Duration.ZERO);
            // The refusal toast names the file's absolute path and nothing is stored.
            if (name.endsWith(".txt")) {
                assertEquals(mActivity.getString(R.string.file_must_be_wav, new File(folder, name).getAbsoluteFile()),
                        ShadowToast.getTextOfLatestToast());
                assertNull(App.get().getSettings().getCallRecorderImportedFilePath());
            }
        }
        // The kept file has the recorded file's length, so nothing was cut from this short
        // recording, and the summary shows its name.
        String imported = App.get().getSettings().getCallRecorderImportedFilePath();
        assertEquals(recorded.length(), new File(imported).length());
        assertEquals("door.wav", screen.findPreference("recorder_import_tone").getSummary());

        // Play the current tone (the imported one), and stop it with a second tap.
        App.get().getSettings().setCallRecorderSelectedTone(CallRecorderSelectedTone.IMPORTED_FILE.ordinal());
        // The first tap starts playback through the screen's private mMediaManager player, and a
        // second tap stops it.
        click(screen, "recorder_play_actual_tone");
        Object player = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "mMediaManager"), "mAudioPlayer");
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(player, "isPlaying"));
        click(screen, "recorder_play_actual_tone");
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(player, "isPlaying"));
        // Played again: the first media player is released.
        MediaPlayer first = ReflectionHelpers.getField(player, "mPlayer");
        // A third tap plays again, and the MediaPlayer used before reaches END, the state after
        // release.
        click(screen, "recorder_play_actual_tone");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // A phone with no default ringtone keeps the picked one, and a first start there seeds none.
        android.provider.Settings.System.putString(mActivity.getContentResolver(), android.provider.Settings.System.RINGTONE, null);
        // Clearing the system's default ringtone does not change the tone already picked.
        assertEquals(tone, App.get().getSettings().getRingtoneUri());
        // With the stored key removed, a new SettingsPrefs seeds no ringtone because the system
        // has none.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().remove("setting_ringtone_uri").commit();
        assertNull(new SettingsPrefs(mActivity).getRingtoneUri());
    }
}
