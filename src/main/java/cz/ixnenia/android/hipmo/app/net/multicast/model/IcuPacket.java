/*
 * Describes the registration packet this app sends as an intercom unit, and holds received ones
 * for comparison. The no-argument and two-argument constructors read the app settings, the
 * Linphone core's UDP signalling port and the local IP address, so App and its call manager must
 * already be set up. The full constructor takes most values from the caller instead. auth stays
 * null until setAuthKey is called, and isPacketCheckOk fails until then.
 */
package cz.ixnenia.android.hipmo.app.net.multicast.model;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.database.model.IcuDevice;
import cz.ixnenia.android.hipmo.app.net.multicast.HeliosDatagramPacket;
import cz.ixnenia.android.utils.Inet;
import cz.ixnenia.android.utils.Log;

import java.util.Arrays;

import org.linphone.core.LinphoneCore;

public class IcuPacket implements Packet {
    private static final String CORRECT_MESSAGE = "icu-register";

    /**
     * Starts as "icu-register", and no constructor here changes it; isPacketCheckOk compares it to
     * the same text.
     */
    public String request = CORRECT_MESSAGE;

    public String header;
    public String serialNumber;
    public int seq;
    public String session;
    public String name;
    public String sipUri;
    public String ipAddress;
    public String[] watchList;
    public long expireTime;
    public String auth;
    public String system;
    public String deviceType;

    /**
     * Leaves system null and request at its default value.
     */
    public IcuPacket(String header, String serialNumber, int seq, String session, String name, String sipUri, String ipAddress, String[] watchList, long expireTime, String auth, String deviceType) {
        this.header = header;
        this.serialNumber = serialNumber;
        this.seq = seq;
        this.session = session;
        this.name = name;
        this.sipUri = sipUri;
        this.ipAddress = ipAddress;
        this.watchList = watchList;
        this.expireTime = expireTime;
        this.auth = auth;
        this.deviceType = deviceType;
    }

    /**
     * The transport ports are read first because sipUri needs the UDP port. watchList and auth are
     * left null.
     */
    public IcuPacket() {
        LinphoneCore.Transports transports = App.get().getCallManager().getLinphoneCore().getSignalingTransportPorts();
        this.header = HeliosDatagramPacket.DEFAULT_HIP_HEADER;
        this.session = App.get().getSettings().getIcuRegSessionId();
        this.serialNumber = Settings.ANDROID_ID;
        this.seq = App.get().getSettings().getIcuRegSequence();
        this.name = App.get().getSettings().getSettingIcuRegName();
        this.ipAddress = Inet.getIPAddress(true);
        this.sipUri = "sip:" + name + "@" + ipAddress + ":" + transports.udp;
        this.watchList = null;
        this.expireTime = App.get().getSettings().getSettingIcuRegExpireTime();
        this.system = Settings.OP_SYSTEM;
        this.deviceType = Settings.DEVICE_TYPE;
    }

    /**
     * Same as the no-argument constructor except for the caller's name and expiry; the int expiry
     * is widened to long.
     */
    public IcuPacket(String customName, int expireTime) {
        LinphoneCore.Transports transports = App.get().getCallManager().getLinphoneCore().getSignalingTransportPorts();
        this.header = HeliosDatagramPacket.DEFAULT_HIP_HEADER;
        this.session = App.get().getSettings().getIcuRegSessionId();
        this.serialNumber = Settings.ANDROID_ID;
        this.seq = App.get().getSettings().getIcuRegSequence();
        this.name = customName;
        this.ipAddress = Inet.getIPAddress(true);
        this.sipUri = "sip:" + name + "@" + ipAddress + ":" + transports.udp;
        this.watchList = null;
        this.expireTime = expireTime;
        this.system = Settings.OP_SYSTEM;
        this.deviceType = Settings.DEVICE_TYPE;
    }

    @Override
    public String toString() {
        // Labels request as apiRequest and leaves out header, system and deviceType; a null
        // watchList prints as "null".
        return "IcuPacket{" +
                "apiRequest='" + request + '\'' +
                ", serialNumber=" + serialNumber +
                ", seq=" + seq +
                ", session='" + session + '\'' +
                ", name='" + name + '\'' +
                ", sipUri='" + sipUri + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", watchList=" + Arrays.toString(watchList) +
                ", expireTime=" + expireTime +
                ", auth='" + auth + '\'' +
                '}';
    }

    public boolean isNewerPacket(IcuDevice icuDevice) {
        // Newer only within the same session, compared ignoring case, and only with a strictly
        // larger seq.
        return session.equalsIgnoreCase(icuDevice.session) && seq > icuDevice.seq;
    }

    public boolean isSameSession(IcuDevice icuDevice) {
        return session.equalsIgnoreCase(icuDevice.session);
    }

    /**
     * Requires a non-null auth; a null request throws.
     */
    public boolean isPacketCheckOk() {
        // Logs header, not the request value that is checked; the comparison trims and ignores
        // case, so " ICU-REGISTER " passes.
        Log.d(auth + " / " + header);
        return auth != null && request.trim().equalsIgnoreCase(CORRECT_MESSAGE);
    }

    @Override
    public void setAuthKey(String authKey) {
        // Lets senders set the key through the Packet interface without knowing the concrete type.
        auth = authKey;
    }
}
