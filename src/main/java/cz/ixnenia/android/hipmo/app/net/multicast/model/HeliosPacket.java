/*
 * Holds the values of a status packet from a Helios device, filled either directly through its
 * public fields or by copyFrom from a stored HeliosDevice. isNewerPacket and isSameSession compare
 * its session and sequence with a stored device, so a caller can decide whether the packet should
 * replace what is stored. isPacketCheckOk and isCorrectAccessKey accept the packet only when auth
 * is set and the message is the expected status text.
 */
package cz.ixnenia.android.hipmo.app.net.multicast.model;

import cz.ixnenia.android.hipmo.app.database.model.HeliosDevice;
import cz.ixnenia.android.utils.Log;

public class HeliosPacket extends BasePacket {

    /**
     * Compared after trimming and ignoring case, so " HIP-STATUS " also matches.
     */
    private static final String CORRECT_MESSAGE = "hip-status";

    public String  message;
    /**
     * Sequence number within one session; isNewerPacket treats a higher number as newer.
     */
    public int seq;
    public String session;
    public String auth;
    /* info data */
    public String swVersion;
    public String serialNumber;
    public String variant;
    public String description;
    public String ipAddress;
    /* server data */
    public int httpPort;
    public int httpsPort;
    public String[] sipUri;
    public String mcastAddr;
    /* video data */
    public String videoCodec;
    public int videoPort;
    public String videoResolution;
    public int videoFramerate;
    /* audio data */
    public String audioCodec;
    public int audioPort;
    /* other data */
    public int camera;
    public int privateCall;

    /**
     * Copies the stored device's values field by field; the inherited header is left unchanged,
     * and sipUri comes from getSips rather than from a field.
     */
    public void copyFrom(HeliosDevice device){
        this.message = device.message;
        this.seq = device.seq;
        this.session = device.session;
        this.swVersion = device.swVersion;
        this.serialNumber = device.serialNumber;
        this.variant = device.variant;
        this.description = device.description;
        this.httpPort = device.httpPort;
        this.httpsPort = device.httpsPort;
        this.mcastAddr = device.mcastAddr;
        this.videoCodec = device.videoCodec;
        this.videoPort = device.videoPort;
        this.videoResolution = device.videoResolution;
        this.videoFramerate = device.videoFramerate;
        this.audioCodec = device.audioCodec;
        this.audioPort = device.audioPort;
        this.camera = device.camera;
        this.privateCall = device.privateCall;
        this.auth = device.auth;
        this.ipAddress = device.ipAddress;
        this.sipUri = device.getSips();
    }

    /**
     * Method for debug. Log packet
     * @return String packet data
     */
    @Override
    public String toString() {
        return "HeliosPacket{" +
                "message='" + message + '\'' +
                ", seq=" + seq +
                ", session='" + session + '\'' +
                ", swVersion='" + swVersion + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", variant='" + variant + '\'' +
                ", description='" + description + '\'' +
                ", httpPort=" + httpPort +
                ", httpsPort=" + httpsPort +
                ", mcastAddr='" + mcastAddr + '\'' +
                ", videoCodec='" + videoCodec + '\'' +
                ", videoPort=" + videoPort +
                ", videoResolution='" + videoResolution + '\'' +
                ", videoFramerate=" + videoFramerate +
                ", audioCodec='" + audioCodec + '\'' +
                ", audioPort=" + audioPort +
                ", camera=" + camera +
                ", privateCall=" + privateCall +
                ", auth='" + auth + '\'' +
                ", ip-address='" + ipAddress + '\'' +
                '}';
    }

    public boolean isNewerPacket(HeliosDevice heliosDevice) {
        // The session must match ignoring case and seq must be strictly greater: with stored
        // session "A1" and seq 5, a packet "a1" with seq 6 is newer but seq 5 is not. A null
        // session in this packet throws NullPointerException.
        return session.equalsIgnoreCase(heliosDevice.session) && seq > heliosDevice.seq;
    }

    public boolean isSameSession(HeliosDevice heliosDevice) {
        return session.equalsIgnoreCase(heliosDevice.session);
    }

    public boolean isPacketCheckOk() {
        Log.d(auth + " / " + message);
        // Passes only with a non-null auth and the expected message; a null message throws
        // NullPointerException.
        return auth != null && message.trim().equalsIgnoreCase(CORRECT_MESSAGE);
    }

    public boolean isCorrectAccessKey() {
        Log.d(auth + " / " + message);
        // Applies exactly the same test as isPacketCheckOk and logs the same line.
        return auth != null && message.trim().equalsIgnoreCase(CORRECT_MESSAGE);
    }

    public boolean isInPrivateCall() {
        // Any positive value counts as being in a private call; zero or a negative value does not.
        return privateCall > 0;
    }
}
