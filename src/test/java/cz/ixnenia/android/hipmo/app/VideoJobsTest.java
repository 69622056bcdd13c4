/*
 * Drives the door screen's live video end to end under Robolectric. The app is launched and the
 * door device's screen is opened. Each video surface the screen shows is then handed a
 * bitmap-backed holder through show, so the frames the app draws can be counted and sampled. The
 * test walks from unicast video, through a SIP call, to multicast video, checking reader threads,
 * audio state and listener cleanup along the way. Per-test setup and teardown go through one
 * DoorDeviceCallJobsTest instance, whose host runs before each test and stopDoor after it.
 */
package cz.ixnenia.android.hipmo.app;

import static cz.ixnenia.android.hipmo.app.CallJobsTest.click;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.core;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.find;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.prefs;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.shown;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.videoScreen;
import static cz.ixnenia.android.hipmo.app.DoorDeviceCallJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cz.ixnenia.android.hipmo.app.core.SettingsPrefs;
import cz.ixnenia.android.hipmo.app.fragment.CallVideoFragment;
import cz.ixnenia.android.hipmo.app.player.VideoStreamPlayer;

import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Live video of a LAN door device (the door-device stand-in; the native decoder stand-in). */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {

    /**
     * The door fixture: host and stopDoor bracket each test, and openDoorScreen opens the video
     * screen used below.
     */
    final DoorDeviceCallJobsTest door = new DoorDeviceCallJobsTest();

    @Before
    public void host() {
        door.host();
    }

    @After
    public void stopDoor() {
        door.stopDoor();
    }

    /** The host's display behind a surface view: it keeps what is drawn into it. */
    static class Display implements SurfaceHolder {
        /**
         * Every lockCanvas returns a new Canvas over this one bitmap, so each drawn frame
         * overwrites the same pixels and the test samples the latest one.
         */
        final Bitmap screen;
        /**
         * Counts posted frames. It is volatile so that a count raised on another thread is seen by
         * the test thread polling it in until.
         */
        volatile int frames;

        Display(SurfaceView view) {
            // Sized from the view's current layout, so the view must already be laid out; a zero
            // width or height makes createBitmap throw.
            screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        }

        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return new Canvas(screen); }
        @Override public Canvas lockCanvas(Rect dirty) { return new Canvas(screen); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { frames++; }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, screen.getWidth(), screen.getHeight()); }
        /**
         * There is no real Surface behind this holder, so callers asking for one get null.
         */
        @Override public Surface getSurface() { return null; }
    }

    /**
     * The system's part that Robolectric leaves out: a shown surface view gets its surface, and
     * whoever listens on its holder (other than a GLSurfaceView itself) is told of it.
     */
    static Display show(SurfaceView view) {
        Display display = new Display(view);
        // The callback list is copied first, so callbacks that register or unregister during
        // surfaceCreated do not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            if (callback != view) {
                callback.surfaceCreated(display);
                // surfaceChanged follows surfaceCreated, as on a device, with the view's own size
                // so the listener draws over the whole bitmap.
                callback.surfaceChanged(display, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
        return display;
    }

    @Test
    public void liveVideoUnicastCallAndMulticast() throws Exception {
        // Threads alive before launch are kept so that liveThreads later counts only the threads
        // this test started.
        java.util.Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        MainActivity activity = StartApp.launch();
        CallVideoFragment video = door.openDoorScreen(activity);
        SurfaceView unicast = (SurfaceView) find(video, R.id.unicastVideoSurface);
        assertEquals(View.VISIBLE, unicast.getVisibility());
        Display display = show(unicast);
        // Waits until at least one frame has been posted and the loading overlay is gone.
        until(() -> display.frames > 0 && find(video, R.id.progressBarLayout).getVisibility() == View.GONE);
        // Samples the middle pixel. In ARGB packing, bits 16 to 23 are red and bits 0 to 7 are
        // blue. Both are compared as doubles with a delta of 8, so a red of 0x27 passes and 0x29
        // fails.
        int centre = display.screen.getPixel(display.screen.getWidth() / 2, display.screen.getHeight() / 2);
        assertEquals(0x20, (centre >> 16 & 0xFF), 8);
        assertEquals(0xA0, (centre & 0xFF), 8);

        // Back to the tile and again: the old stream's reader ends with its thread.
        click(activity.findViewById(R.id.navigation_item_1));
        click(CallJobsTest.row(shown(activity), "Front door"));
        // Frames are counted from here; more than two new ones show that the reopened screen draws
        // into the same display again.
        int frames = display.frames;
        until(() -> display.frames > frames + 2);
        // Exactly one Unicaster thread started by this test may still be alive after up to 1 s of
        // joining each, so the first reader has ended.
        assertEquals(1, StartApp.liveThreads("Unicaster", earlier));

        // A call to the app is raised through core(); the test waits for the pending invite before
        // answering it with btnCall.
        core().remote("sip:54-0001-0001@127.0.0.1", "call");
        until(() -> App.get().getCallManager().isInComingInvitePending());
        click(find(video, R.id.btnCall));
        until(() -> App.get().getCallManager().isCallConnected());
        SurfaceView callVideo = (SurfaceView) find(video, R.id.videoSurfaceGL);
        assertEquals(View.VISIBLE, callVideo.getVisibility());
        show(callVideo);
        // Once the GL call surface is shown, the core's video window must be of exactly this
        // class.
        assertSame(AndroidVideoWindowImpl.class, core().getVideoWindow().getClass());
        click(find(video, R.id.btnTerminate));

        // The setting is changed away from the video screen, as the settings screen does.
        click(activity.findViewById(R.id.navigation_item_1));
        // apply updates the in-memory preferences at once, so reopening the row already reads
        // multicast as enabled.
        prefs().edit().putString(SettingsPrefs.SETTING_VIDEO_MULTICAST_ENABLED, "1").apply();
        click(CallJobsTest.row(shown(activity), "Front door"));
        CallVideoFragment multicast = videoScreen(activity);
        SurfaceView surface = (SurfaceView) find(multicast, R.id.muticastVideoSurface);
        assertEquals(View.VISIBLE, surface.getVisibility());
        // The overlay is up before show and must be gone after it, which ties its hiding to the
        // surface reaching the player.
        assertEquals(View.VISIBLE, find(multicast, R.id.progressBarLayout).getVisibility());
        show(surface);
        until(() -> find(multicast, R.id.progressBarLayout).getVisibility() == View.GONE);

        // The stream's audio is heard only while listening.
        VideoStreamPlayer player = ReflectionHelpers.getField(multicast, "mVideoStreamPlayer");
        // The flag is read by reflection: audio starts disabled, and btnListen clears it.
        assertTrue((Boolean) ReflectionHelpers.getField(player, "mAudioDisabled"));
        click(find(multicast, R.id.btnListen));
        assertFalse((Boolean) ReflectionHelpers.getField(player, "mAudioDisabled"));

        // Leaving stops the stream on a thread that ends after it.
        click(activity.findViewById(R.id.navigation_item_1));
        // An empty earlier set counts every closeVideoStreamer thread. Each one is joined for up
        // to 1 s, so zero means every stop finished within that time.
        assertEquals(0, StartApp.liveThreads("closeVideoStreamer", java.util.Collections.emptySet()));

        // The screen is closed for good: the call manager lets go of the video screen.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy are driven in lifecycle order, so the fragment's teardown runs
        // as it does when the activity closes.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
        // The listener list is read by reflection; the multicast fragment must no longer be in it
        // after destroy.
        assertFalse(((List<?>) ReflectionHelpers.getField(App.get().getCallManager(), "mCallStatsListeners")).contains(multicast));
    }
}
