package cz.ixnenia.android.hipmo.app.net.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.StartApp;
import cz.ixnenia.android.hipmo.app.database.model.HeliosDevice;
import cz.ixnenia.android.hipmo.app.net.rest.models.ResultBase;
import cz.ixnenia.android.hipmo.app.net.rest.models.SwitchCtrl;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.RetrofitError;
import retrofit.client.Response;
import standin.DoorDevice;

/**
 * The door open of a call screen: a door device found by its hip-status multicast is asked over
 * HTTPS with digest auth to trigger switch 1.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorOpenRestTest {

    @Test
    public void openDoorOfDiscoveredDevice() throws Exception {
        StartApp.launch();
        App.get().getSettings().setHipAccessKey("door key");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        DoorDevice door = new DoorDevice("54-0001-0001", "Front door", "door key", port,
                HeliosApiManagerFactory.getAuthorizationUser(), HeliosApiManagerFactory.getAuthorizationPassword());
        door.start();
        try {
            HeliosDevice device = null;
            for (int i = 0; i < 100 && device == null; i++) {
                StartApp.run(Duration.ofMillis(100));
                device = new Select().from(HeliosDevice.class).where("SerialNumber=?", "54-0001-0001").executeSingle();
            }
            assertNotNull(device);
            assertEquals("Front door", device.getDisplayName());
            assertEquals(port, device.httpsPort);

            final ResultBase[] answer = new ResultBase[1];
            HeliosApiManagerFactory.create(device).switchCtrl(1, "trigger", new HeliosRestApiCallback<SwitchCtrl>() {
                @Override public void onSucess(SwitchCtrl switchCtrl, Response response) {
                    answer[0] = switchCtrl;
                }

                @Override public void onFailure(Response response, RetrofitError error, ResultBase result) {
                    throw new AssertionError("switch ctrl failed", error);
                }
            });
            for (int i = 0; i < 100 && answer[0] == null; i++) {
                StartApp.run(Duration.ofMillis(100));
            }
            assertTrue(answer[0].success);
            assertEquals(Collections.singletonList("1 trigger"), door.switchEvents());
            assertTrue(door.isSwitchActive(1));
        } finally {
            door.stop();
        }
    }
}
