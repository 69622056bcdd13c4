/*
 * Tests HeliosDatagramPacket, which writes and reads text packets made of a header line and
 * key:value lines separated by CRLF, closed by an auth value from generateAuthKey over the text
 * before it and the settings' hip access key. The tests cover a full IcuPacket round trip through
 * a DatagramPacket, refusal of a packet signed with another key or carrying another header,
 * refusal of malformed text, parsing of a signed hip-status HeliosPacket, and closing a
 * MulticastUdpSocket.
 */
package cz.ixnenia.android.hipmo.app.net.multicast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.net.multicast.model.HeliosPacket;
import cz.ixnenia.android.hipmo.app.net.multicast.model.IcuPacket;

import java.net.DatagramPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeliosDatagramPacketTest {

    private final HeliosDatagramPacket parser = new HeliosDatagramPacket();

    /**
     * toPacket signs with the access key from the settings, as the auth check in the round trip
     * confirms.
     */
    private String icuPacket() throws Exception {
        return parser.toPacket(new IcuPacket("hip/1.0", "SN-1", 7, "sess", "phone", "sip:phone@127.0.0.1:5060",
                "127.0.0.1", new String[]{"a", "b"}, 600, null, "android"));
    }

    @Test
    public void icuPacketRoundTrip() throws Exception {
        String text = icuPacket();
        // A 2048-byte buffer leaves room for the whole packet text that stringToPacket copies in.
        DatagramPacket datagram = new DatagramPacket(new byte[2048], 2048);
        HeliosDatagramPacket.stringToPacket(text, datagram);

        IcuPacket read = parser.fromPacket(datagram, IcuPacket.class);

        assertTrue(read.isPacketCheckOk());
        assertEquals("SN-1", read.serialNumber);
        assertEquals(7, read.seq);
        assertEquals("sip:phone@127.0.0.1:5060", read.sipUri);
        assertArrayEquals(new String[]{"a", "b"}, read.watchList);
        assertEquals(600, read.expireTime);
        // The auth covers exactly the text before "auth:".
        assertEquals(HeliosDatagramPacket.generateAuthKey(text.substring(0, text.indexOf("auth:")),
                App.get().getSettings().getHipAccessKey()), read.auth);
    }

    @Test
    public void refusesWrongKeyAndBadHeader() throws Exception {
        String text = icuPacket();
        // Same body, but signed with a different key, so the check against the settings key fails
        // and fromPacket gives null.
        String otherKey = text.substring(0, text.indexOf("auth:")) + "auth:"
                + HeliosDatagramPacket.generateAuthKey(text.substring(0, text.indexOf("auth:")), "other key");
        assertNull(parser.fromPacket(otherKey, IcuPacket.class));
        assertNull(parser.fromPacket(text.replace("hip/1.0", "hip/2.0"), IcuPacket.class));
        // No line separator, or a number field that is not a number.
        assertNull(parser.fromPacket("hip/1.0", IcuPacket.class));
        // The packet is correctly signed, so only the non-numeric seq can cause the null.
        assertNull(parser.fromPacket(signed("hip/1.0\r\nmessage:hip-status\r\nseq:three\r\n"), HeliosPacket.class));
    }

    @Test
    public void socketIsClosedAfterLeave() throws Exception {
        // Port 0; the socket is open straight after construction and leave() closes it.
        MulticastUdpSocket socket = new MulticastUdpSocket("235.255.255.241", 0);
        assertTrue(socket.isSocketOpen());
        socket.leave();
        assertFalse(socket.isSocketOpen());
    }

    /**
     * The auth is computed over the exact text, trailing CRLF included, and is appended as the
     * last line.
     */
    private static String signed(String text) {
        return text + "auth:" + HeliosDatagramPacket.generateAuthKey(text, App.get().getSettings().getHipAccessKey()) + "\r\n";
    }

    @Test
    public void hipStatusPacket() throws Exception {
        // sip-uri holds a comma-separated list that is split into an array, and private-call:1
        // reads as being in a private call.
        String body = "hip/1.0\r\nmessage:hip-status\r\nseq:3\r\nsession:ab\r\nserial-number:54-1\r\n"
                + "description:Front door\r\nhttps-port:4443\r\nsip-uri:sip:a@127.0.0.1,sip:b@127.0.0.1\r\nprivate-call:1\r\n";

        HeliosPacket read = parser.fromPacket(signed(body), HeliosPacket.class);

        assertTrue(read.isPacketCheckOk());
        assertEquals(3, read.seq);
        assertEquals("Front door", read.description);
        assertEquals(4443, read.httpsPort);
        assertArrayEquals(new String[]{"sip:a@127.0.0.1", "sip:b@127.0.0.1"}, read.sipUri);
        assertTrue(read.isInPrivateCall());
        // Another message type still parses to a packet but fails isPacketCheckOk, so the check
        // covers the message type as well as the auth.
        assertFalse(parser.fromPacket(signed(body.replace("hip-status", "hip-other")), HeliosPacket.class).isPacketCheckOk());
    }
}
