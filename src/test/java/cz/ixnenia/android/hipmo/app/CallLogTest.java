/*
 * Checks the call-log screens on rows produced by real calls. start() launches the app for each
 * test, and each test makes the far side call, answer or hang up through LinphoneCoreImpl.remote,
 * lets time pass, then opens the log through navigation item 2. The tests cover list order, type
 * icons and the 30-row limit, the detail screen's playback, export and delete actions, and
 * clear-all. recordedCall turns the answering machine on only for its own call, so later calls in
 * the same test leave no record. Screens are found through shown(), and menu actions run from the
 * activity toolbar.
 */
package cz.ixnenia.android.hipmo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;

import cz.ixnenia.android.hipmo.app.adapter.CallLogAdapter;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.database.model.CallLog;
import cz.ixnenia.android.hipmo.app.fragment.CallLogDetailFragment;
import cz.ixnenia.android.hipmo.app.fragment.CallLogFragment;
import cz.ixnenia.android.hipmo.app.fragment.CallVideoFragment;
import cz.ixnenia.android.hipmo.app.linphone.recorder.CallRecorder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCoreImpl;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The call-log jobs, on rows made by calls through the SIP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

    private static final String DOOR = "sip:door@127.0.0.1";
    private static final String GATE = "sip:gate@127.0.0.1";

    private MainActivity activity;
    /**
     * Set again in start() for every test; the cast gives access to remote(...) for driving the
     * far side.
     */
    private LinphoneCoreImpl core;

    @Before
    public void start() {
        activity = StartApp.launch();
        core = (LinphoneCoreImpl) App.get().getCallManager().getLinphoneCore();
    }

    @Test
    public void listShowsTheLast30CallsWithTypeIconsOpensDetailAndCallsBack() {
        // The caller gives up while it rings: a missed call.
        core.remote(DOOR, "call");
        // Each remote event is followed by 500 ms, so the app has handled it before the next one.
        StartApp.run(Duration.ofMillis(500));
        core.remote(DOOR, "hangup");
        StartApp.run(Duration.ofMillis(500));
        // An answered incoming call.
        core.remote(GATE, "call");
        StartApp.run(Duration.ofMillis(500));
        // Answering on the call screen makes the gate's call incoming rather than missed.
        shown().getView().findViewById(R.id.btnCall).performClick();
        StartApp.run(Duration.ofMillis(500));
        core.remote(GATE, "hangup");
        StartApp.run(Duration.ofMillis(500));

        RecyclerView list = openCallLog();
        // Newest first: the gate's answered call sits above the door's missed one.
        assertEquals(2, list.getAdapter().getItemCount());
        assertRow(list.getChildAt(0), "gate", "incoming", R.drawable.in);
        assertRow(list.getChildAt(1), "door", "missed", R.drawable.missed);

        // Calling back from the door's row makes an outgoing call to it.
        list.getChildAt(1).findViewById(R.id.callFromCallRecord).performClick();
        StartApp.run(Duration.ofSeconds(2));
        assertTrue(shown() instanceof CallVideoFragment);
        // Calling back from a row dials that row's own address.
        assertEquals(DOOR, App.get().getCallManager().getCurrentSip());
        core.remote(DOOR, "answer");
        StartApp.run(Duration.ofMillis(500));
        core.remote(DOOR, "hangup");
        StartApp.run(Duration.ofMillis(500));

        list = openCallLog();
        // Three rows now, with the new outgoing call on top.
        assertEquals(3, list.getAdapter().getItemCount());
        assertRow(list.getChildAt(0), "door", "outgoing", R.drawable.out);

        // Tapping the row opens its detail. The info line starts with the type and a duration
        // under ten seconds, 00:0x.
        list.getChildAt(0).performClick();
        StartApp.run(Duration.ofMillis(500));
        assertTrue(shown() instanceof CallLogDetailFragment);
        assertEquals("door", text(R.id.call_log_name));
        assertTrue(text(R.id.call_log_info).startsWith("outgoing, 00:0"));

        // 28 more missed calls: the list holds the last 30, so the first call is gone.
        for (int i = 0; i < 28; i++) {
            core.remote("sip:door" + i + "@127.0.0.1", "call");
            // Distinct addresses door0 to door27 give each call its own row.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            core.remote("sip:door" + i + "@127.0.0.1", "hangup");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        list = openCallLog();
        // There are 31 calls in all: 1 missed, 1 incoming, 1 outgoing and 28 missed. The newest 30
        // leave the gate's incoming call as the oldest one shown, at position 29.
        assertEquals(30, list.getAdapter().getItemCount());
        assertEquals("gate", ((CallLogAdapter) list.getAdapter()).getItem(29).getLocalDeviceName());
    }

    @Test
    public void detailPlaysExportsAndDeletesTheRecord() throws Exception {
        recordedCall(GATE);
        // recordedCall made the only row, so executeSingle finds it.
        CallLog log = new Select().from(CallLog.class).executeSingle();
        File record = new File(App.get().getCallManager().getCallRecorder()
                .getRecordPath(log.getId(), CallRecorder.INCOMING_CALL_RECORD_FILE_NAME));
        File snapshot = new File(App.get().getFilesDir(), "thumbs/" + Settings.getCallLogSnapShotFileName(log.getId(), "jpeg"));
        // The answering machine leaves both a record file and a snapshot for this row.
        assertTrue(record.isFile() && snapshot.isFile());

        openCallLog().getChildAt(0).findViewById(R.id.playCallRecord).performClick();
        StartApp.run(Duration.ofMillis(500));
        assertTrue(shown() instanceof CallLogDetailFragment);
        assertEquals("gate", text(R.id.call_log_name));
        // Though the machine answered it, the call counts as missed, with duration 00:00.
        assertEquals("missed, 00:00", text(R.id.call_log_info));
        assertTrue(((ImageView) view(R.id.screenshot)).getDrawable() instanceof BitmapDrawable);

        // Playing: the decoder starts (the record is now seen) and at the end the player resets.
        view(R.id.call_log_control_button).performClick();
        StartApp.run(Duration.ofSeconds(1));
        // Playback marks the record seen in the database, and the control button hides while
        // playing.
        assertTrue(new Select().from(CallLog.class).<CallLog>executeSingle().recordSeen);
        assertEquals(View.INVISIBLE, view(R.id.call_log_control_button).getVisibility());
        // Three more seconds run past the end of the roughly 2 s record: the button is back and
        // the time text reads 00:00 / 00:00.
        StartApp.run(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, view(R.id.call_log_control_button).getVisibility());
        assertEquals("00:00 / 00:00", text(R.id.call_log_media_time_text_view));
        // The surface goes while playing (the screen turns): the time tick stops with the player.
        view(R.id.call_log_control_button).performClick();
        StartApp.run(Duration.ofSeconds(1));
        SurfaceView surface = (SurfaceView) view(R.id.call_record_player_surface_view);
        // Iterates over a copy of the callback list, so changes the callbacks make to it during
        // the loop do not disturb the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceDestroyed(surface.getHolder());
        }
        // The private handler and runnable are read by reflection; the tick runnable must no
        // longer be queued.
        assertFalse(((Handler) ReflectionHelpers.getField(shown(), "mUpdateTimeHandler"))
                .hasCallbacks(ReflectionHelpers.getField(shown(), "mUpdateTimeHandlerCallback")));

        // Export to a folder opened in the dialog.
        File folder = new File(Environment.getExternalStorageDirectory(), "export");
        // Created on external storage so the export dialog lists it as export/.
        folder.mkdirs();
        menu(R.id.action_export);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView folders = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < folders.getCount(); i++) {
            // Clicking the export/ entry opens that folder in the dialog before the positive
            // button confirms it.
            if (folders.getItemAtPosition(i).equals("export/")) {
                folders.performItemClick(null, i, i);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.run(Duration.ofMillis(100));
        // Both the record and the snapshot are copied byte for byte under their own names.
        assertArrayEquals(Files.readAllBytes(record.toPath()), Files.readAllBytes(new File(folder, record.getName()).toPath()));
        assertArrayEquals(Files.readAllBytes(snapshot.toPath()), Files.readAllBytes(new File(folder, snapshot.getName()).toPath()));

        menu(R.id.action_delete_video_only);
        // Deleting only the video removes the record file, returns to the list and hides the row's
        // play icon.
        confirm(R.string.question_delete_record_video);
        assertFalse(record.exists());
        assertTrue(shown() instanceof CallLogFragment);
        View row = ((RecyclerView) view(R.id.recycler_view)).getChildAt(0);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.playCallRecord).getVisibility());

        row.performClick();
        StartApp.run(Duration.ofMillis(500));
        // With no record left, the detail menu no longer offers deleting only the video.
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete_video_only).isVisible());
        menu(R.id.action_delete_whole_record);
        // Deleting the whole entry empties the table, and the list shows its empty title.
        confirm(R.string.question_delete_record);
        assertEquals(0, new Select().from(CallLog.class).execute().size());
        assertTrue(shown() instanceof CallLogFragment);
        assertEquals(View.VISIBLE, view(R.id.no_records_title).getVisibility());
    }

    @Test
    public void clearAllRemovesEveryRowAndItsFiles() {
        // A recorded gate call plus a plain missed door call give one record and one snapshot,
        // because recordedCall switched recording off again.
        recordedCall(GATE);
        core.remote(DOOR, "call");
        StartApp.run(Duration.ofMillis(500));
        core.remote(DOOR, "hangup");
        StartApp.run(Duration.ofMillis(500));
        File records = new File(App.get().getFilesDir(), "records");
        File thumbs = new File(App.get().getFilesDir(), "thumbs");
        assertEquals(1, records.list((dir, name) -> name.endsWith("_incoming_call_record.mkv")).length);
        assertEquals(1, thumbs.list((dir, name) -> name.startsWith("thumb_call_log_snapshot_")).length);

        RecyclerView list = openCallLog();
        assertEquals(2, list.getAdapter().getItemCount());
        menu(R.id.action_clear_all);
        // After confirmation the rows, the record files and the snapshots are all gone, and the
        // adapter is empty.
        confirm(R.string.question_delete_records);

        assertEquals(0, new Select().from(CallLog.class).execute().size());
        assertEquals(0, records.list((dir, name) -> name.endsWith("_incoming_call_record.mkv")).length);
        assertEquals(0, thumbs.list((dir, name) -> name.startsWith("thumb_call_log_snapshot_")).length);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(R.id.no_records_title).getVisibility());
    }

    /** An incoming call taken by the answering machine; the caller speaks 2 s, then hangs up. */
    private void recordedCall(String sip) {
        // The recorder is enabled with a 1000 ms init timeout for this call only and switched off
        // again at the end.
        App.get().getSettings().setCallRecorderEnabled(true);
        App.get().getSettings().setCallRecorderInitTimeout(1000);
        core.remote(sip, "call");
        CallRecorder recorder = App.get().getCallManager().getCallRecorder();
        // Polls in 100 ms steps, at most 100 times (10 s of looper time), until the recorder
        // reports RECORDING; then 2 s are recorded.
        for (int i = 0; i < 100 && recorder.getState() != CallRecorder.CallRecorderState.RECORDING; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        core.remote(sip, "hangup");
        StartApp.run(Duration.ofSeconds(1));
        App.get().getSettings().setCallRecorderEnabled(false);
    }

    private RecyclerView openCallLog() {
        // Navigation item 2 is the call log; the list returned is taken from whichever screen is
        // shown after 500 ms.
        activity.findViewById(R.id.navigation_item_2).performClick();
        StartApp.run(Duration.ofMillis(500));
        return (RecyclerView) view(R.id.recycler_view);
    }

    /** The screen now shown in the container. */
    private Fragment shown() {
        // Returns the first fragment in the container that is not hidden, in the fragment
        // manager's list order, or null if there is none.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.container && !fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    private View view(int id) {
        return shown().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Fails first if the item is hidden, so the test only fires actions the toolbar currently
        // offers.
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        toolbar.getMenu().performIdentifierAction(id, 0);
        StartApp.run(Duration.ofMillis(100));
    }

    private void confirm(int question) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message must be the expected question, so a different dialog fails here
        // instead of being confirmed.
        assertEquals(activity.getString(question), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.run(Duration.ofMillis(300));
    }

    private void assertRow(View row, String name, String type, int icon) {
        assertEquals(name, ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        TextView info = row.findViewById(R.id.textView2);
        assertTrue(info.getText().toString().startsWith(type + ", "));
        // The same drawable resource gives the same constant state; index 0 is the left compound
        // drawable.
        assertSame(activity.getResources().getDrawable(icon).getConstantState(), info.getCompoundDrawables()[0].getConstantState());
    }

    /**
     * Depth-first search of the view tree: returns the first view of the type, the root itself
     * included, or null if there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
