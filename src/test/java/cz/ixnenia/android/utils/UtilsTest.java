/*
 * Exercises utility classes one by one: input validators, writing and cropping a WAV file, the
 * packet auth key, the log cache, connectivity status and DNS lookup. The tests share no state;
 * each WAV test file comes from a temporary folder that JUnit creates before every test and
 * deletes after it.
 */
package cz.ixnenia.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import cz.ixnenia.android.hipmo.app.net.multicast.HeliosDatagramPacket;
import cz.ixnenia.android.utils.net.dns.DnsResolver;
import cz.ixnenia.android.utils.regex.DomainValidator;
import cz.ixnenia.android.utils.regex.IPAddressValidator;
import cz.ixnenia.android.utils.regex.PortValidator;
import cz.ixnenia.android.utils.regex.SipValidator;
import cz.ixnenia.android.utils.wav.WavFile;
import cz.ixnenia.android.utils.wav.WavUtil;

import java.io.File;
import java.nio.charset.Charset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void validatorsAcceptAndReject() {
        IPAddressValidator ip = new IPAddressValidator();
        assertTrue(ip.validate("192.168.1.1"));
        // 256 is outside the 0–255 octet range, and "1.2.3" has only three parts.
        assertFalse(ip.validate("256.1.1.1"));
        assertFalse(ip.validate("1.2.3"));

        DomainValidator domain = new DomainValidator();
        assertTrue(domain.validate("sip.example.com"));
        // The domain validator also accepts a dotted IPv4 address, and it rejects the empty string
        // and names containing a space.
        assertTrue(domain.validate("192.168.1.1"));
        assertFalse(domain.validate("bad host"));
        assertFalse(domain.validate(""));

        PortValidator port = new PortValidator();
        assertTrue(port.validate("5060"));
        assertTrue(port.validate("65535"));
        // Valid ports run from 1 to 65535, and only digits are allowed.
        assertFalse(port.validate("0"));
        assertFalse(port.validate("65536"));
        assertFalse(port.validate("50a"));

        SipValidator sip = new SipValidator();
        assertTrue(sip.validate("sip:101@10.0.0.2"));
        assertTrue(sip.validate("sip:door@pbx.example.com:5061"));
        // The "sip:" scheme is required, and so is a user part before the "@".
        assertFalse(sip.validate("101@10.0.0.2"));
        assertFalse(sip.validate("sip:@host"));
    }

    @Test
    public void wavIsWrittenAndCropped() throws Exception {
        File source = folder.newFile("tone.wav");
        WavFile out = WavFile.newWavFile(source, 1, 8000, 16, 8000);
        double[] samples = new double[8000];
        for (int i = 0; i < samples.length; i++) {
            // Halving the sine keeps the samples within ±0.5, well inside the 16-bit range.
            samples[i] = Math.sin(i / 10.0) / 2;
        }
        out.writeFrames(samples, samples.length);
        out.close();

        File cropped = folder.newFile("cropped.wav");
        // Cropping to 250 leaves 2000 of the 8000 frames, which matches 250 ms at 8000 Hz (8000 ×
        // 250 / 1000 = 2000).
        assertTrue(WavUtil.cropWavFile(source, cropped, 250));

        WavFile read = WavFile.openWavFile(cropped);
        assertEquals(2000, read.getNumFrames());
        assertEquals(8000, read.getSampleRate());
        double[] first = new double[10];
        read.readFrames(first, 10);
        // Frame 5 of the cropped file matches frame 5 of the source, so the crop keeps the start
        // of the file. The 1e-3 tolerance covers 16-bit rounding.
        assertEquals(samples[5], first[5], 1e-3);
        read.close();
        // An empty file is not a valid WAV file, so cropping it returns false.
        assertFalse(WavUtil.cropWavFile(folder.newFile("not.wav"), cropped, 250));
    }

    @Test
    public void authHashIsTheOneThatSignsPackets() {
        String text = "hip/1.0\r\nmessage:hip-status\r\n";
        // The key is the Base64 SHA-1 of the packet text followed by Auth.getBase64SHA1 of the
        // password, hashed in the default charset. The packet check accepts the text with "auth:"
        // and this key appended.
        String expected = BaseEncoding.base64().encode(Hashing.sha1()
                .hashString(text + Auth.getBase64SHA1("secret"), Charset.defaultCharset()).asBytes());
        assertEquals(expected, HeliosDatagramPacket.generateAuthKey(text, "secret"));
        assertTrue(HeliosDatagramPacket.isAuthenticateCorrect(text + "auth:" + expected, "secret"));
    }

    @Test
    public void logCacheFillsOnceEnabled() {
        // The cache is disabled and cleared first, so entries left by other tests cannot affect
        // the counts.
        Log.enableCache(false);
        Log.CACHE.clear();
        Log.d("before");
        assertTrue(Log.CACHE.isEmpty());
        Log.enableCache(true);
        Log.d("after");
        Log.e("failed", new RuntimeException());
        // Once caching is enabled, d and e each add one entry, and the earlier "before" line is
        // not added.
        assertEquals(2, Log.CACHE.size());
        assertTrue(Log.CACHE.get(0).contains("after"));
    }

    @Test
    public void connectivityStatusFollowsTheNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow ConnectivityManager starts with an active, connected network.
        assertTrue(Inet.getConnectivityStatus(context) > 0);
        assertTrue(NetworkManager.getInstance().isNetworkConnected(context));

        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Inet.Connection.TYPE_NOT_CONNECTED, Inet.getConnectivityStatus(context));
        assertFalse(NetworkManager.getInstance().isNetworkConnected(context));
    }

    @Test
    public void dnsLookupReportsEachHost() {
        DnsResolver resolver = new DnsResolver();
        // An unresolvable name yields "" and sets isUnknownHost; the next successful lookup clears
        // it, so the flag describes the most recent lookup only.
        assertEquals("", resolver.getAddressByHost("no-such-host.invalid"));
        assertTrue(resolver.isUnknownHost());
        assertEquals("127.0.0.1", resolver.getAddressByHost("127.0.0.1"));
        assertFalse(resolver.isUnknownHost());
    }
}
