/*
 * Checks MainActivity's navigation as a user drives it. Each test launches the app with StartApp
 * and asserts the tag of the shown fragment and the toolbar title. Taps go through real views and
 * dialogs, and DevicesJobsTest.idle runs pending main-looper work after each step so the next
 * assert sees its result. The tests cover the drawer and its screens, the help bubble and back
 * with nothing recorded. They also cover the settings password guarding add mode and settings
 * entries, the end-of-life dialog's choice persisting into a new activity, and the developer
 * console following the developer-mode preference.
 */
package cz.ixnenia.android.hipmo.app;

import static cz.ixnenia.android.hipmo.app.DevicesJobsTest.clickAdd;
import static cz.ixnenia.android.hipmo.app.DevicesJobsTest.clickPreference;
import static cz.ixnenia.android.hipmo.app.DevicesJobsTest.devices;
import static cz.ixnenia.android.hipmo.app.DevicesJobsTest.idle;
import static cz.ixnenia.android.hipmo.app.DevicesJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.os.Message;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cz.ixnenia.android.hipmo.app.core.SettingsPrefs;
import cz.ixnenia.android.utils.Log;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, the drawer, the settings password, the end-of-life dialog and the developer console,
 * driven through the launched MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    /**
     * Reads the text of the toolbar title view, which the tests compare with the string resource
     * of each section.
     */
    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void startAndDrawer() {
        MainActivity activity = StartApp.launch();
        assertEquals("DEVICES", shown(activity));
        assertEquals(activity.getString(R.string.title_section1), title(activity));

        // Each pair is a drawer item id and its title resource, and screens[i] is the fragment tag
        // expected after items[i]; the last pair returns to DEVICES so the steps after the loop
        // start from the devices screen.
        int[][] items = {
                {R.id.navigation_item_2, R.string.title_section2},
                {R.id.navigation_item_3, R.string.title_section3},
                {R.id.navigation_item_6, R.string.title_section6},
                {R.id.navigation_item_1, R.string.title_section1}};
        String[] screens = {"CALL_LOG", "DIAL_PAD", "SETTINGS", "DEVICES"};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i][0]).performClick();
            idle();
            assertEquals(screens[i], shown(activity));
            assertEquals(activity.getString(items[i][1]), title(activity));
        }

        // The My2n item, on the first open (the settings directory has a list too) and later.
        my2nItemShowsMy2nSwitch(activity);
        // The second call checks the same item once the settings fragments already exist, not just
        // on their first creation.
        my2nItemShowsMy2nSwitch(activity);

        // Help: a bubble over the add button; the next touch only removes it.
        activity.findViewById(R.id.navigation_item_7).performClick();
        idle();
        // The application shadow keeps the most recently shown PopupWindow, which here is the help
        // bubble.
        PopupWindow bubble = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(bubble.isShowing());
        assertEquals(activity.getString(R.string.help_device_add),
                ((TextView) bubble.getContentView().findViewById(R.id.text)).getText().toString());
        // obtain(0, 0, 0, 1, 1, 0) builds a touch with action 0, ACTION_DOWN, at (1, 1);
        // dispatchTouchEvent must report it handled and the bubble must be dismissed.
        assertTrue(activity.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1, 1, 0)));
        assertFalse(bubble.isShowing());
        assertEquals("DEVICES", shown(activity));

        // Back with no screen recorded, after all were hidden, shows the one devices screen again.
        activity.hideAllFragmentShow();
        // With every fragment hidden and no screen recorded, back has to bring the devices screen
        // back itself.
        activity.onBackPressed();
        idle();
        assertEquals("DEVICES", shown(activity));
        // Counting fragments tagged DEVICES shows that back reused the existing fragment: a second
        // one would make the count 2.
        int devicesScreens = 0;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            devicesScreens += "DEVICES".equals(f.getTag()) ? 1 : 0;
        }
        assertEquals(1, devicesScreens);
    }

    /** The My2n drawer item opens settings with the My2n switch in view. */
    private static void my2nItemShowsMy2nSwitch(MainActivity activity) {
        activity.findViewById(R.id.navigation_item_5).performClick();
        // idleFor advances the main looper a full second rather than only running due tasks, so
        // work posted with a delay runs before the list position is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("SETTINGS_SETTINGS", shown(activity));
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("SETTINGS_SETTINGS");
        ListView list = settings.getView().findViewById(android.R.id.list);
        // The row index is found by comparing list items with the preference object by identity.
        int row = 0;
        while (list.getItemAtPosition(row) != settings.findPreference("setting_my2n_video_enabled")) {
            row++;
        }
        // The row must lie between the first and last visible positions, that is, the list was
        // scrolled so the My2n switch is on screen.
        assertTrue(row + " in view", list.getFirstVisiblePosition() <= row && row <= list.getLastVisiblePosition());
        // Back to the devices screen, so the second call starts from the same state as the first.
        activity.findViewById(R.id.navigation_item_1).performClick();
        idle();
    }

    /** Types into the password dialog and presses OK. */
    private static void password(MainActivity activity, String text) {
        // The password dialog is found by its fragment tag; the shadow's getView returns the view
        // set on the alert, which is the EditText typed into.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("passwdDialog");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) shadowOf(alert).getView()).setText(text);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void passwordLock() {
        MainActivity activity = StartApp.launch();
        // Stored after launch, so the next guarded action asks for it.
        App.get().getSettings().setSettingPassword("1234");

        // A wrong password shows the incorrect-password toast and leaves add mode off; the right
        // one turns it on.
        clickAdd(activity);
        password(activity, "12345");
        assertEquals(activity.getString(R.string.incorrect_passwd), ShadowToast.getTextOfLatestToast());
        assertFalse(devices(activity).isAddModeActive());
        clickAdd(activity);
        password(activity, "1234");
        assertTrue(devices(activity).isAddModeActive());

        activity.findViewById(R.id.navigation_item_6).performClick();
        idle();
        PreferenceFragment directory = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("SETTINGS");
        // Cleared so the toast checked below can only come from this attempt.
        ShadowToast.reset();
        clickPreference(directory, "setting_settings");
        // An empty entry is treated as wrong and the directory stays shown.
        password(activity, "");
        assertEquals(activity.getString(R.string.incorrect_passwd), ShadowToast.getTextOfLatestToast());
        assertEquals("SETTINGS", shown(activity));
        // The DND entry is guarded by the same password and opens DND_MODE once it is given.
        clickPreference(directory, "setting_dnd");
        password(activity, "1234");
        assertEquals("DND_MODE", shown(activity));
    }

    @Test
    public void endOfLifeDialog() {
        MainActivity activity = StartApp.launch();
        // The dialog is shown at launch under the tag end_of_life.
        DialogFragment eol = (DialogFragment) activity.getFragmentManager().findFragmentByTag("end_of_life");
        AlertDialog dialog = (AlertDialog) eol.getDialog();
        assertTrue(dialog.isShowing());
        CheckBox doNotShow = dialog.findViewById(R.id.eol_donotshowagain);
        assertFalse(doNotShow.isChecked());
        // Ticking the box and pressing OK closes the dialog and stores false for showing it again.
        doNotShow.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(App.get().getSettings().isEndOfLifeDialogShowEnagled());

        // A fresh start of the screen no longer shows it.
        activity.finish();
        idle();
        // setup runs the new activity through create, start and resume, the path on which the
        // dialog would be added.
        MainActivity again = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNull(again.getFragmentManager().findFragmentByTag("end_of_life"));
    }

    @Test
    public void developerConsole() throws InterruptedException {
        MainActivity activity = StartApp.launch();
        View console = activity.findViewById(R.id.console);
        ListView log = activity.findViewById(R.id.debug_listview);
        assertEquals(View.GONE, console.getVisibility());

        // Developer mode switched on, as its setting does.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(SettingsPrefs.DEVELOPER_MODE_ENABLED, true).commit();
        // commit writes synchronously, and idle lets the activity react to the changed preference
        // and show the console button.
        idle();
        assertEquals(View.VISIBLE, console.getVisibility());
        assertEquals(View.GONE, log.getVisibility());
        // The screen goes off and on: the button still follows the mode.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Snapshot of live threads, compared after the pause and resume to detect threads left
        // running.
        java.util.Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        // Pause and resume through Instrumentation stand for the screen going off and on.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        idle();
        assertEquals(View.VISIBLE, console.getVisibility());

        // The first tap opens the log list; Log.dc then adds a line that the list should show.
        console.performClick();
        Log.dc("console line");
        // Advancing the looper 1.1 s lets the delayed callbacks that update the log run before its
        // visibility and contents are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, log.getVisibility());
        // One polling loop after the resume, and the pause's overlay check left no thread behind.
        int polls = 0;
        // Walks the main queue's pending messages through the private mMessages and next fields
        // and counts those whose callback is the activity's mDebuggerUpdateCallback; exactly 1
        // means the resume did not start a second polling chain.
        for (Message m = ReflectionHelpers.getField(android.os.Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            polls += m.getCallback() == ReflectionHelpers.getField(activity, "mDebuggerUpdateCallback") ? 1 : 0;
        }
        assertEquals(1, polls);
        // StartApp.liveThreads checks threads with the given name that were not in the snapshot
        // taken before the pause.
        assertEquals(0, StartApp.liveThreads("OKOK", earlier));
        boolean found = false;
        // Any entry of the log list containing the logged text passes.
        for (int i = 0; i < log.getCount(); i++) {
            found |= String.valueOf(log.getItemAtPosition(i)).contains("console line");
        }
        assertTrue(found);
        // A second tap hides the log list again.
        console.performClick();
        idle();
        assertEquals(View.GONE, log.getVisibility());
    }
}
