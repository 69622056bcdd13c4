/*
 * Drives the call screen of a LAN door device, served by a local DoorDevice, and checks the door's
 * outputs through that server. openDoorScreen sets the app's access key, starts the door with the
 * same key and polls until the app has saved the discovered device. It then marks the device added
 * and visible and taps its tile to reach the video fragment. The test taps the open button and
 * then long-presses it, and reads DoorDevice.switchEvents to see which outputs fired. The until
 * helper advances the app in real-time steps of 100 ms, and the door started by a test is stopped
 * after it.
 */
package cz.ixnenia.android.hipmo.app;

import static cz.ixnenia.android.hipmo.app.CallJobsTest.click;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.find;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.longClick;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.popup;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.shown;
import static cz.ixnenia.android.hipmo.app.CallJobsTest.videoScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.activeandroid.query.Select;

import cz.ixnenia.android.hipmo.app.database.model.HeliosDevice;
import cz.ixnenia.android.hipmo.app.fragment.CallVideoFragment;
import cz.ixnenia.android.hipmo.app.net.rest.HeliosApiManagerFactory;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DoorDevice;

/** The call screen of a LAN door device, played by the door-device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DoorDeviceCallJobsTest {

    /**
     * Set by openDoorScreen and read by the test's conditions; it stays null when a test fails
     * before the door starts, which is why stopDoor checks it.
     */
    DoorDevice door;

    @Before
    public void host() {
        // Reuses CallJobsTest's setup, so this class runs with the same host environment as those
        // call tests.
        new CallJobsTest().host();
    }

    @After
    public void stopDoor() {
        if (door != null) {
            door.stop();
        }
    }

    /** Runs the app (real time, at most 10 s) until the condition holds. */
    static void until(BooleanSupplier condition) {
        // At most 100 steps of 100 ms; if the condition still fails after about 10 s, the final
        // assert fails the test instead of looping on.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            StartApp.run(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The app finds the door on the LAN; the user adds it and taps its tile. */
    CallVideoFragment openDoorScreen(MainActivity activity) throws Exception {
        // The key is stored before the door starts, so the app and the door use the same access
        // key.
        App.get().getSettings().setHipAccessKey("door key");
        door = startDoor("54-0001-0001", "door key");
        // Discovery happens inside the app, so the test polls the database until a row with this
        // serial appears.
        until(() -> device() != null);
        HeliosDevice device = device();
        // Until it is marked added and visible and saved, the found device does not appear as a
        // tile on the devices screen.
        device.setDeviceAdd(true);
        device.setDeviceVisible(true);
        device.save();
        // row throws AssertionError while the tile is missing; the catch turns that into false so
        // until keeps polling.
        until(() -> {
            try {
                return CallJobsTest.row(shown(activity), "Front door") != null;
            } catch (AssertionError e) {
                return false;
            }
        });
        click(CallJobsTest.row(shown(activity), "Front door"));
        return videoScreen(activity);
    }

    /** Starts a door device "Front door" on a free port, with the digest credentials the app sends. */
    public static DoorDevice startDoor(String serial, String key) throws Exception {
        int port;
        // Port 0 makes the system pick a free port, which is read and released so the door can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The door checks digest credentials equal to those HeliosApiManagerFactory gives the app,
        // so the app's requests are accepted.
        DoorDevice door = new DoorDevice(serial, "Front door", key, port,
                HeliosApiManagerFactory.getAuthorizationUser(), HeliosApiManagerFactory.getAuthorizationPassword());
        door.start();
        return door;
    }

    static HeliosDevice device() {
        // Matches the serial that openDoorScreen passes to startDoor; executeSingle gives null
        // until the app has saved the row.
        return new Select().from(HeliosDevice.class).where("SerialNumber=?", "54-0001-0001").executeSingle();
    }

    @Test
    public void openTheDoorOverRest() throws Exception {
        MainActivity activity = StartApp.launch();
        CallVideoFragment video = openDoorScreen(activity);

        // A single tap fires output 1 once, and the switch stays active afterwards.
        click(find(video, R.id.btnOpen));
        until(() -> door.switchEvents().size() == 1);
        assertEquals(Arrays.asList("1 trigger"), door.switchEvents());
        assertTrue(door.isSwitchActive(1));

        // A long press opens a popup that lists further outputs; its second entry must be visible
        // and fires output 2, appended after the first event.
        longClick(find(video, R.id.btnOpen));
        until(() -> popup() != null && popup().isShowing());
        View second = popup().getContentView().findViewById(R.id.open2);
        assertEquals(View.VISIBLE, second.getVisibility());
        click(second);
        until(() -> door.switchEvents().size() == 2);
        assertEquals(Arrays.asList("1 trigger", "2 trigger"), door.switchEvents());
    }
}
