/*
 * Checks how HeliosDeviceUpdate and IcuDeviceUpdate store device packets, calling each update's
 * run() directly on the test thread. A first status creates the device row and the test renames
 * it. Then a repeated or lower seq in the same session is ignored, a higher seq replaces the
 * stored data, and a new session replaces it even with a lower seq. The one row per device is kept
 * throughout, and so is the user's display name. ICU registrations follow the same seq and session
 * rules.
 */
package cz.ixnenia.android.hipmo.app.service;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.activeandroid.query.Select;

import cz.ixnenia.android.hipmo.app.database.model.HeliosDevice;
import cz.ixnenia.android.hipmo.app.database.model.IcuDevice;
import cz.ixnenia.android.hipmo.app.net.multicast.model.HeliosPacket;
import cz.ixnenia.android.hipmo.app.net.multicast.model.IcuPacket;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The device-update rules: within a session only a newer seq is stored, a new session (the device
 * restarted) always is, and the user's name for a device survives updates.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUpdateTest {

    /**
     * get() returns the service instance without running its lifecycle; it only serves as the
     * handlers' owner.
     */
    private final UdpMulticastService service = Robolectric.buildService(UdpMulticastService.class).get();

    /**
     * The serial number is fixed, so every status describes the same device and only session, seq
     * and description vary.
     */
    private static HeliosPacket status(String session, int seq, String description) {
        HeliosPacket packet = new HeliosPacket();
        packet.message = "hip-status";
        packet.serialNumber = "54-1";
        packet.session = session;
        packet.seq = seq;
        packet.description = description;
        return packet;
    }

    /**
     * The serial number is fixed; the IP goes into both the SIP address and the address argument,
     * so the stored ipAddress shows which packet won.
     */
    private static IcuPacket register(String session, int seq, String ip) {
        return new IcuPacket("hip/1.0", "SN-2", seq, session, "kitchen", "sip:kitchen@" + ip, ip, new String[]{}, 60, "x", "android");
    }

    @Test
    public void updateRules() {
        UdpMulticastService.ServiceHandler handler = new UdpMulticastService.ServiceHandler(Looper.getMainLooper(), service);
        new HeliosDeviceUpdate(handler, status("s1", 5, "Door")).run();
        HeliosDevice device = new Select().from(HeliosDevice.class).executeSingle();
        device.displayName = "Gate";
        device.save();

        // Seq 5 equals the stored seq and seq 4 is lower, both in session s1, so neither packet
        // changes the stored description.
        new HeliosDeviceUpdate(handler, status("s1", 5, "Old")).run();
        new HeliosDeviceUpdate(handler, status("s1", 4, "Old")).run();
        device = new Select().from(HeliosDevice.class).executeSingle();
        assertEquals("Door", device.description);

        new HeliosDeviceUpdate(handler, status("s1", 6, "Door 2")).run();
        // Seq 1 is lower than the stored 6, but session s2 differs from s1, so the packet is
        // stored. The row is updated in place, not duplicated, its seq drops to 1, and the name
        // "Gate" survives.
        new HeliosDeviceUpdate(handler, status("s2", 1, "Door 3")).run();
        List<HeliosDevice> devices = new Select().from(HeliosDevice.class).execute();
        assertEquals(1, devices.size());
        assertEquals("Door 3", devices.get(0).description);
        assertEquals(1, devices.get(0).seq);
        assertEquals("Gate", devices.get(0).getDisplayName());

        UdpMulticastService.ServiceHandlerIcu icuHandler = new UdpMulticastService.ServiceHandlerIcu(Looper.getMainLooper(), service);
        new IcuDeviceUpdate(icuHandler, register("s1", 5, "127.0.0.2")).run();
        // Seq 4 is below the stored 5 in session s1, so the address stays 127.0.0.2.
        new IcuDeviceUpdate(icuHandler, register("s1", 4, "127.0.0.3")).run();
        assertEquals("127.0.0.2", new Select().from(IcuDevice.class).<IcuDevice>executeSingle().ipAddress);
        new IcuDeviceUpdate(icuHandler, register("s2", 1, "127.0.0.4")).run();
        List<IcuDevice> icus = new Select().from(IcuDevice.class).execute();
        assertEquals(1, icus.size());
        assertEquals("127.0.0.4", icus.get(0).ipAddress);
    }
}
