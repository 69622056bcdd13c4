/*
 * Checks CallManager's call rules by scripting the far end: core().remote() makes an address call,
 * ring, answer, decline, hang up or report busy, and idle() runs the app for the given
 * milliseconds so it can react. Each test then checks call state, button visibility, toasts and
 * the call log. types() and typeNames() turn each stored log row's type index into its
 * CallLog.CallType name. One string such as "MISSED INCOMING" therefore fixes both the kinds of
 * rows and their order.
 */
package cz.ixnenia.android.hipmo.app;

import static cz.ixnenia.android.hipmo.app.CallJobsTest.DOOR;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.callLog;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.click;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.core;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.find;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.idle;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.prefs;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.registerProxy;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.string;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.toast;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.videoScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cz.ixnenia.android.hipmo.app.core.SettingsPrefs;
import cz.ixnenia.android.hipmo.app.database.model.CallLog;
import cz.ixnenia.android.hipmo.app.fragment.CallVideoFragment;
import cz.ixnenia.android.hipmo.app.linphone.CallManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the call jobs rest on: the state sequence, missed versus answered, the unreachable timer. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {

    /**
     * A second remote address, so calls to and from it can be told apart from those of DOOR.
     */
    static final String GATE = "sip:gate@127.0.0.1";

    @Before
    public void host() {
        // Runs CallJobsTest's setup on a fresh instance, so these tests start from the same state
        // as that class, whose static helpers they use.
        new CallJobsTest().host();
    }

    static int[] types() {
        List<CallLog> rows = callLog();
        int[] types = new int[rows.size()];
        for (int i = 0; i < types.length; i++) {
            // Keeps each row's raw stored type, in the order callLog() returns the rows.
            types[i] = rows.get(i).type;
        }
        return types;
    }

    static String typeNames() {
        StringBuilder names = new StringBuilder();
        for (int type : types()) {
            // The stored type is used as an index into CallType.values(), so it must be a valid
            // ordinal; a value outside 0..length-1 throws ArrayIndexOutOfBoundsException.
            names.append(CallLog.CallType.values()[type]).append(' ');
        }
        return names.toString().trim();
    }

    /** Early media, answer, and a second call while in the first: refused, and logged missed once. */
    @Test
    public void stateSequenceAndASecondCall() {
        MainActivity activity = StartApp.launch();
        registerProxy();
        CallManager calls = App.get().getCallManager();
        core().remote(DOOR, "call");
        idle(200);
        // The state while the call rings with early media on and nobody has answered.
        assertEquals(16, calls.getState().value());
        assertTrue(calls.isIncomingEarlyMediaActivated());
        CallVideoFragment video = videoScreen(activity);
        assertEquals(View.VISIBLE, find(video, R.id.btnCall).getVisibility());

        click(find(video, R.id.btnCall));
        idle(200);
        // After answering, the state is 7 and the call controls take the place of the answer
        // button.
        assertEquals(7, calls.getState().value());
        assertEquals(View.INVISIBLE, find(video, R.id.btnCall).getVisibility());
        assertEquals(View.VISIBLE, find(video, R.id.btnMute).getVisibility());

        // A second caller arrives during the first call: the current call stays with DOOR, and the
        // newcomer is logged as one MISSED row after the INCOMING one and counted once.
        core().remote(GATE, "call");
        idle(200);
        assertTrue(calls.isIncalling());
        assertEquals("sip:door@127.0.0.1", calls.getCurrentSip());
        assertEquals("INCOMING MISSED", typeNames());
        assertEquals(1, App.get().getSettings().getMissingCallCount());

        // Ending the first call adds no row, so the refused second call is not logged again, and
        // the answer button comes back.
        core().remote(DOOR, "hangup");
        idle(200);
        assertFalse(calls.isIncalling());
        assertEquals("INCOMING MISSED", typeNames());
        assertEquals(View.VISIBLE, find(video, R.id.btnCall).getVisibility());
    }

    /** Missed only when nobody took the call; a call declined here, answered, or placed is not. */
    @Test
    public void missedOrAnswered() {
        // With recording enabled, four calls follow, each leaving one log row.
        prefs().edit().putBoolean(SettingsPrefs.CALL_RECORDER_ENABLE, true).apply();
        MainActivity activity = StartApp.launch();
        // Call 1: the door hangs up before anyone answers, the only case logged as MISSED.
        core().remote(DOOR, "call");
        idle(200);
        core().remote(DOOR, "hangup");
        idle(200);

        // Call 2: declined here with the terminate button, logged as INCOMING rather than missed.
        core().remote(DOOR, "call");
        idle(200);
        click(find(videoScreen(activity), R.id.btnTerminate));
        idle(200);

        // Call 3: answered; 11 s of app time show that an answered call is not cut off by a timer.
        core().remote(DOOR, "call");
        idle(200);
        click(find(videoScreen(activity), R.id.btnCall));
        idle(11000);
        assertTrue(App.get().getCallManager().isIncalling());
        core().remote(DOOR, "hangup");
        idle(200);

        // Call 4: placed by the app and declined by the callee, logged as OUTGOING with the
        // declined toast.
        App.get().getCallManager().call(GATE);
        idle(200);
        core().remote(GATE, "decline");
        idle(200);
        assertEquals(string(R.string.call_declined), toast());

        // Rows follow call order, so the single MISSED row is the first call, which matches a
        // missed count of 1.
        assertEquals("MISSED INCOMING INCOMING OUTGOING", typeNames());
        assertEquals(1, App.get().getSettings().getMissingCallCount());
    }

    /** A callee with no sign of life is hung up after 3 s; one that rings is not; nor is the next call. */
    @Test
    public void unreachableCalleeTimer() {
        StartApp.launch();
        CallManager calls = App.get().getCallManager();
        // No reply at all: the call is still up at 2.9 s and is hung up with the generic error
        // toast by 3.1 s.
        calls.call(GATE);
        idle(2900);
        assertTrue(core().isIncall());
        idle(200);
        assertFalse(core().isIncall());
        assertEquals(string(R.string.call_generic_error), toast());

        // Here the callee rings at 1 s, and the call is still up 4 s after it started, so a ring
        // stops the 3 s cutoff.
        calls.call(GATE);
        idle(1000);
        core().remote(GATE, "ring");
        idle(3000);
        assertTrue(core().isIncall());
        calls.terminateAllCalls(true);
        idle(200);

        // An answered call to DOOR ends first. The next call to GATE is still up at 2.8 s, so it
        // gets its own fresh timer. A busy reply then shows the busy toast.
        calls.call(DOOR);
        idle(200);
        core().remote(DOOR, "answer");
        idle(200);
        calls.terminateAllCalls(true);
        idle(200);
        calls.call(GATE);
        idle(2800);
        assertTrue(core().isIncall());
        core().remote(GATE, "busy");
        idle(200);
        assertEquals(string(R.string.call_outgoing_busy), toast());
        // The app placed every call here, the unanswered and busy ones included, so all four rows
        // are OUTGOING.
        assertEquals("OUTGOING OUTGOING OUTGOING OUTGOING", typeNames());
    }
}
