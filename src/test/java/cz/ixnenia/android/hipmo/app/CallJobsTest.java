/*
 * Drives whole call flows through the running app. Each test starts it with StartApp.launch, makes
 * the far side call, ring, answer or hang up through LinphoneCoreImpl.remote, and taps the
 * on-screen controls. It then checks the shown screen, the core's state, media players, vibration,
 * toasts and stored call-log rows. Posted main-looper work runs as idle(...) moves the looper
 * clock, so every step is followed by an idle long enough for the work it triggers. host() clears
 * the shared played and players lists and hooks Robolectric's media player before each test. Tests
 * that place outgoing calls call registerProxy first, since it asserts the registration.
 */
package cz.ixnenia.android.hipmo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.activeandroid.query.Select;

import cz.ixnenia.android.hipmo.app.core.SettingsPrefs;
import cz.ixnenia.android.hipmo.app.database.model.CallLog;
import cz.ixnenia.android.hipmo.app.database.model.ProxyDevice;
import cz.ixnenia.android.hipmo.app.fragment.CallVideoFragment;
import cz.ixnenia.android.hipmo.app.fragment.DevicesFragment;
import cz.ixnenia.android.hipmo.app.widget.CheckableImageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCallImpl;
import org.linphone.core.LinphoneCoreImpl;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The call jobs, each followed from its start through the launched app and the SIP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    /**
     * Remote address used for the door in most tests. Its user part "door" is what the log stores
     * as the remote name, and saveDoor gives the stored device this same address.
     */
    static final String DOOR = "sip:door@127.0.0.1";

    /** The media the app asked the host's media player to open, and the players it made. */
    static final List<DataSource> played = new ArrayList<>();
    /**
     * Every MediaPlayer constructed during the test, in creation order, so the last element is the
     * newest player; the ring-back checks read its state.
     */
    static final List<MediaPlayer> players = new ArrayList<>();

    /**
     * The host's part: every test is a new app process (so no device is left from an earlier
     * call screen), its media player plays what it is given, and install-time permissions hold.
     */
    @Before
    public void host() {
        // The field is static, so without this reset a value set by an earlier test in the same
        // JVM would still be present.
        CallVideoFragment.sBackupDevice = null;
        played.clear();
        players.clear();
        // Called for each data source handed to a player. It records the source so tests can check
        // which tone or ringtone was opened, and it answers for any source, so no file has to be
        // registered in advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Every medium reports a 2000 ms duration and a 0 ms preparation delay, so preparing
            // completes at once.
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        // Collects each player as it is constructed, including ones the app later releases, so
        // tests can read the state of players they have no other handle on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * The call manager's core cast to LinphoneCoreImpl, which offers remote(address, action) for
     * the far side and the gain, mute and current-call getters the tests check.
     */
    static LinphoneCoreImpl core() {
        return (LinphoneCoreImpl) App.get().getCallManager().getLinphoneCore();
    }

    static void idle(long ms) {
        // Advances the main looper clock by ms and runs everything that falls due in that span,
        // delayed runnables included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A tap: the click, then the frame after it (a second tap in the same frame is dropped). */
    static void click(View view) {
        assertTrue(view.performClick());
        idle(20);
    }

    static void longClick(View view) {
        // Long press followed by one frame; used for the dial pad's clearing delete and the open
        // button's code popup.
        assertTrue(view.performLongClick());
        idle(20);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The SIP proxy account as the proxy settings screen stores it; the registrar is the stand-in. */
    static void registerProxy() {
        // The account fields go in one apply and the enable flag in a second edit, so whatever
        // reacts to the enable flag finds username, password and proxy host already stored.
        prefs().edit().putString(SettingsPrefs.SETTING_PROXY_USERNAME, "indoor")
                .putString(SettingsPrefs.SETTING_PROXY_PASSWORD, "secret")
                .putString(SettingsPrefs.SETTING_SIP_PROXY, "localhost").apply();
        prefs().edit().putBoolean(SettingsPrefs.SETTING_SIP_PROXY_ENABLE, true).apply();
        // 200 ms of looper time lets the registration happen before the assertion below reads it.
        idle(200);
        assertTrue(App.get().getCallManager().getSipProxy().isRegistered());
    }

    static ProxyDevice saveDoor() {
        // Address DOOR, first open code "12#" and second code "3": openDoorWithDtmf shows the open
        // button sending "12#" and the popup's second entry appending "3".
        ProxyDevice door = new ProxyDevice().set("Door", DOOR, "12#", "3", "4", "5", true);
        // Marked visible before saving so it is listed as a tile on the devices screen that the
        // tile tests tap.
        door.setDeviceVisible(true);
        door.save();
        return door;
    }

    static Fragment shown(MainActivity activity) {
        // Tags are tried in this order and the first visible fragment wins; null means none of
        // these four screens is showing.
        for (String tag : new String[] {"VIDEO_CALL", "DEVICES", "DIAL_PAD", "CALL_LOG"}) {
            Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
            if (f != null && f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    static CallVideoFragment videoScreen(MainActivity activity) {
        Fragment video = shown(activity);
        // The failure message is whatever is shown instead, or "null", so a failing test says
        // which screen appeared.
        assertTrue(String.valueOf(video), video instanceof CallVideoFragment);
        return (CallVideoFragment) video;
    }

    static View find(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /** The row of a list whose first line reads text. */
    static View row(Fragment fragment, String text) {
        RecyclerView list = (RecyclerView) find(fragment, R.id.recycler_view);
        // Only rows currently laid out are children, so a row scrolled out of the list is not
        // found here.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView line = list.getChildAt(i).findViewById(R.id.textView1);
            // Rows without textView1 are skipped; contentEquals compares the CharSequence
            // directly.
            if (line != null && text.contentEquals(line.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + text);
    }

    static List<CallLog> callLog() {
        // Ordered by Id, so get(0) is the oldest row stored in this test.
        return new Select().from(CallLog.class).orderBy("Id").execute();
    }

    static boolean vibrating() {
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Waits (real time, at most 3 s) for the digits that a DTMF thread sends. */
    static String dtmf(LinphoneCallImpl call, int count) throws InterruptedException {
        // 60 polls of 50 ms make up the 3 s limit. The sent digits are returned even when fewer
        // than count arrived, so the caller's assertEquals shows what was actually sent.
        for (int i = 0; i < 60 && call.getSentDtmf().length() < count; i++) {
            Thread.sleep(50);
        }
        return call.getSentDtmf();
    }

    @Test
    public void incomingCallRingsIsAnsweredAndLogged() {
        MainActivity activity = StartApp.launch();
        // The door calls in. 200 ms later the call screen is up, the phone vibrates and the
        // ringtone from the settings has been opened.
        core().remote(DOOR, "call");
        idle(200);

        CallVideoFragment video = videoScreen(activity);
        assertTrue(vibrating());
        assertTrue(played.contains(DataSource.toDataSource(activity, App.get().getSettings().getRingtoneUri())));
        assertEquals(View.VISIBLE, find(video, R.id.btnCall).getVisibility());

        // Answering stops the vibration. Terminating then writes exactly one INCOMING row named
        // after DOOR's user part and leaves the missed count at 0.
        click(find(video, R.id.btnCall));
        idle(200);
        assertTrue(App.get().getCallManager().isCallConnected());
        assertFalse(vibrating());

        click(find(video, R.id.btnTerminate));
        idle(200);
        List<CallLog> rows = callLog();
        assertEquals(1, rows.size());
        assertEquals(CallLog.CallType.INCOMING.ordinal(), rows.get(0).type);
        assertEquals("door", rows.get(0).remoteNameSip);
        assertEquals(0, App.get().getSettings().getMissingCallCount());
    }

    @Test
    public void unansweredIncomingCallIsMissedAndCounted() {
        MainActivity activity = StartApp.launch();
        // The caller hangs up while the phone still rings, so the call ends unanswered and the
        // vibration stops.
        core().remote(DOOR, "call");
        idle(200);
        core().remote(DOOR, "hangup");
        idle(200);

        assertFalse(vibrating());
        assertEquals(CallLog.CallType.MISSED.ordinal(), callLog().get(0).type);
        // The call-log navigation item carries the missed-call badge; one missed call makes it
        // visible with the text 1.
        TextView count = activity.findViewById(R.id.navigation_item_2).findViewById(R.id.info);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void outgoingCallFromDeviceTile() {
        ProxyDevice door = saveDoor();
        MainActivity activity = StartApp.launch();
        // Outgoing calls need the registered proxy, so it is set up after launch and before the
        // tile is tapped.
        registerProxy();
        idle(200);

        // Tapping the tile opens the call screen; the ring-back only plays after btnCall is
        // pressed there.
        click(row(shown(activity), "Door"));
        idle(200);
        CallVideoFragment video = videoScreen(activity);
        click(find(video, R.id.btnCall));
        idle(200);
        // The ring-back is the WAV written under the files directory at start, and the newest
        // player is the one playing it.
        assertTrue(played.contains(DataSource.toDataSource(activity.getFilesDir() + "/tones/ringback.wav")));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(players.size() - 1)).getState());

        // A ring from the door shows the ringing toast.
        core().remote(DOOR, "ring");
        idle(100);
        assertEquals(string(R.string.ringing), toast());
        core().remote(DOOR, "answer");
        idle(100);
        // The ring-back tone's player is stopped and released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
        click(find(video, R.id.btnTerminate));
        idle(200);

        // The row keeps the tile's name "Door", not the SIP user, as localDeviceName.
        CallLog row = callLog().get(0);
        assertEquals(CallLog.CallType.OUTGOING.ordinal(), row.type);
        assertEquals("Door", row.localDeviceName);
    }

    @Test
    public void dialPadDigitsAndCallsThenCallLogCallsBack() {
        MainActivity activity = StartApp.launch();
        // Navigation item 3 opens the dial pad.
        click(activity.findViewById(R.id.navigation_item_3));
        idle(200);
        Fragment pad = shown(activity);
        TextView number = (TextView) find(pad, R.id.editTextNumber);
        // Before registration a digit is refused: the number stays empty and the error text is
        // shown.
        click(find(pad, R.id.number_1));
        assertEquals("", number.getText().toString());
        assertEquals(View.VISIBLE, find(pad, R.id.errorTextView).getVisibility());

        registerProxy();
        // Once registered each digit appends: 1, 2, 3 and * give "123*". A tap on delete drops the
        // last character and a long press clears the rest.
        for (int id : new int[] {R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_star}) {
            click(find(pad, id));
        }
        assertEquals("123*", number.getText().toString());
        click(find(pad, R.id.delete));
        assertEquals("123", number.getText().toString());
        longClick(find(pad, R.id.delete));
        assertEquals("", number.getText().toString());
        // A stored device whose address only holds the digit is not the one dialed.
        new ProxyDevice().set("Gate", "sip:1500@localhost", "", "", "", "", true).save();
        click(find(pad, R.id.number_5));
        // Dialing "5" with proxy host "localhost" reaches sip:5@localhost:5060, the standard SIP
        // port added. The 2 s idle lets the call be placed.
        click(find(pad, R.id.call));
        idle(2000);

        videoScreen(activity);
        LinphoneCallImpl call = (LinphoneCallImpl) core().getCurrentCall();
        assertEquals("sip:5@localhost:5060", call.getRemoteAddress().asStringUriOnly());
        // The far side answers as sip:5@localhost, then terminateAllCalls(true) ends the call from
        // this side; the first log row is OUTGOING.
        core().remote("sip:5@localhost", "answer");
        idle(100);
        App.get().getCallManager().terminateAllCalls(true);
        idle(200);
        CallLog first = callLog().get(0);
        assertEquals(CallLog.CallType.OUTGOING.ordinal(), first.type);

        click(activity.findViewById(R.id.navigation_item_2));
        idle(200);
        // The call-back button on the row for "5" dials that number again, as the current call's
        // user name shows.
        click(row(shown(activity), "5").findViewById(R.id.callFromCallRecord));
        idle(2000);
        assertEquals("5", core().getCurrentCall().getRemoteAddress().getUserName());
    }

    @Test
    public void inCallControls() {
        saveDoor();
        // Speaker volume 60 and microphone volume 70 are stored before launch, so the call starts
        // with them.
        prefs().edit().putInt(SettingsPrefs.SETTING_VOLUME, 60).putInt(SettingsPrefs.SETTING_MIC_VOLUME, 70).apply();
        MainActivity activity = StartApp.launch();
        core().remote(DOOR, "call");
        idle(200);
        CallVideoFragment video = videoScreen(activity);
        // The stored 60 shows up as a playback gain of 0.6, that is 60 / 100.
        assertEquals(0.6f, core().getPlaybackGain(), 0.001f);
        // A headset-hook key press answers the ringing call; once connected, the microphone gain
        // reads 2.0 for the stored 70.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        idle(200);
        assertTrue(App.get().getCallManager().isCallConnected());
        assertEquals(2.0f, core().getMicrophoneGain(), 0.001f);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The voice-call stream is set to 60 % of its maximum with integer division: a maximum of
        // 5 gives 5 * 60 / 100 = 3.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 60 / 100,
                audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        CheckableImageView mute = (CheckableImageView) find(video, R.id.btnMute);
        assertEquals(View.VISIBLE, mute.getVisibility());
        // One tap mutes the core's microphone and checks the button.
        click(mute);
        assertTrue(core().isMicMuted());
        assertTrue(mute.isChecked());

        boolean speaker = audio.isSpeakerphoneOn();
        // The speaker button opens a popup, and picking speaker1 flips speakerphone from whatever
        // it was before.
        click(find(video, R.id.btnSpeaker));
        PopupWindow popup = popup();
        assertNotNull(popup);
        click(popup.getContentView().findViewById(R.id.speaker1));
        assertEquals(!speaker, audio.isSpeakerphoneOn());

        // About 2.76 s of looper time have passed since answering (200 + 3 × 20 + 2500 ms), and
        // the call clock reads 00:02.
        idle(2500);
        assertEquals("00:02", ((TextView) find(video, R.id.state)).getText().toString());

        // A second headset-hook press hangs up, and the answered call is logged as INCOMING.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        idle(200);
        assertFalse(App.get().getCallManager().isIncalling());
        assertEquals(CallLog.CallType.INCOMING.ordinal(), callLog().get(0).type);
    }

    @Test
    public void openDoorWithDtmf() throws Exception {
        saveDoor();
        MainActivity activity = StartApp.launch();
        registerProxy();
        click(row(shown(activity), "Door"));
        idle(200);
        CallVideoFragment video = videoScreen(activity);

        // Open is pressed while the outgoing call is still unanswered. After the answer and 2.1 s,
        // the first code "12#" has been sent.
        click(find(video, R.id.btnOpen));
        idle(200);
        LinphoneCallImpl call = (LinphoneCallImpl) core().getCurrentCall();
        core().remote(DOOR, "answer");
        idle(2100);
        assertEquals("12#", dtmf(call, 3));

        // A long press offers the codes in a popup. Choosing open2 appends the second code "3" and
        // closes the popup.
        longClick(find(video, R.id.btnOpen));
        PopupWindow popup = popup();
        click(popup.getContentView().findViewById(R.id.open2));
        assertEquals("12#3", dtmf(call, 4));
        assertFalse(popup.isShowing());
    }

    @Test
    public void videoScreenDeactivatesToDevices() {
        saveDoor();
        MainActivity activity = StartApp.launch();
        registerProxy();
        click(row(shown(activity), "Door"));
        idle(200);
        videoScreen(activity);
        // The call screen is left unanswered and untouched for two minutes and 100 ms; by then the
        // devices screen is back.
        idle(2 * 60 * 1000 + 100);
        assertTrue(shown(activity) instanceof DevicesFragment);
    }

    @Test
    public void missedCallSnapshotMovesToItsEntry() {
        MainActivity activity = StartApp.launch();
        registerProxy();
        // With the proxy registered, the door rings for 3 s before hanging up. The missed row then
        // has hasVideoRecord set, and the JPEG is named after that row's id.
        core().remote(DOOR, "call");
        idle(3000);
        core().remote(DOOR, "hangup");
        idle(200);

        CallLog row = callLog().get(0);
        assertEquals(CallLog.CallType.MISSED.ordinal(), row.type);
        assertTrue(row.hasVideoRecord);
        assertTrue(new File(activity.getFilesDir(), "thumbs/thumb_call_log_snapshot_" + row.getId() + ".jpeg").isFile());
    }

    @Test
    public void snapshotDuringCallShowsToastPopUp() {
        MainActivity activity = StartApp.launch();
        core().remote(DOOR, "call");
        idle(200);
        CallVideoFragment video = videoScreen(activity);
        // The call is answered so the GL video surface is visible before the snapshot menu item is
        // clicked; 1.6 s later the popup says the screenshot was saved.
        click(find(video, R.id.btnCall));
        idle(200);
        assertEquals(View.VISIBLE, find(video, R.id.videoSurfaceGL).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_snapshot);
        idle(1600);

        PopupWindow popup = popup();
        assertNotNull(popup);
        assertEquals(string(R.string.screenshot_saved),
                ((TextView) popup.getContentView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void answeringMachineRecordsUnansweredCall() {
        // With the recorder on, the app answers by itself. After 10.2 s of ringing the call is
        // connected, by 12.2 s the recording toast shows, at 26.7 s the call still runs and by
        // 27.7 s it has ended.
        prefs().edit().putBoolean(SettingsPrefs.CALL_RECORDER_ENABLE, true).apply();
        MainActivity activity = StartApp.launch();
        core().remote(DOOR, "call");
        idle(10200);
        assertTrue(App.get().getCallManager().isCallConnected());
        idle(2000);
        assertEquals(string(R.string.recording), toast());
        idle(14500);
        assertTrue(App.get().getCallManager().isIncalling());
        idle(1000);

        assertFalse(App.get().getCallManager().isIncalling());
        CallLog row = callLog().get(0);
        assertEquals(CallLog.CallType.MISSED.ordinal(), row.type);
        // The machine-answered call is still logged as MISSED, and its record file name starts
        // with the row id.
        assertTrue(new File(activity.getFilesDir(), "records/" + row.getId() + "_incoming_call_record.mkv").isFile());
    }
}
