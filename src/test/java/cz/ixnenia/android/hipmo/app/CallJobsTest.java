package cz.ixnenia.android.hipmo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.query.Select;

import cz.ixnenia.android.hipmo.app.database.model.CallLog;
import cz.ixnenia.android.hipmo.app.fragment.CallVideoFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCoreImpl;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The call jobs, each followed from its start through the launched app and the SIP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    static final String DOOR = "sip:door@127.0.0.1";

    /** The media the app asked the host's media player to open. */
    final List<DataSource> played = new ArrayList<>();

    /** The host's part: the media player can play the files it is given, and install-time permissions are granted. */
    @Before
    public void host() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
    }

    static LinphoneCoreImpl core() {
        return (LinphoneCoreImpl) App.get().getCallManager().getLinphoneCore();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Fragment shown(MainActivity activity) {
        for (String tag : new String[] {"VIDEO_CALL", "DEVICES", "DIAL_PAD", "CALL_LOG"}) {
            Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
            if (f != null && f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    static List<CallLog> callLog() {
        return new Select().from(CallLog.class).orderBy("Id").execute();
    }

    @Test
    public void incomingCallRingsIsAnsweredAndLogged() {
        MainActivity activity = StartApp.launch();
        core().remote(DOOR, "call");
        idle(200);

        Fragment video = shown(activity);
        assertTrue(String.valueOf(video), video instanceof CallVideoFragment);
        View view = video.getView();
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(App.get().getSettings().getRingtoneUri(), played.get(0).toUri());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnCall).getVisibility());

        view.findViewById(R.id.btnCall).performClick();
        idle(1500);
        assertTrue(App.get().getCallManager().isCallConnected());
        assertTrue(!shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        view.findViewById(R.id.btnTerminate).performClick();
        idle(200);
        List<CallLog> rows = callLog();
        assertEquals(1, rows.size());
        assertEquals(CallLog.CallType.INCOMING.ordinal(), rows.get(0).type);
        assertEquals("door", rows.get(0).remoteNameSip);
    }
}
