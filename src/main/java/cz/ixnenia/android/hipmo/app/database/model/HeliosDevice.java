/*
 * Stores one device announced by a HeliosPacket in the HeliosDevices table. copyFrom refreshes the
 * packet fields, sets localDeviceName from the description and moves the expiry timestamp forward.
 * serialNumber is unique with REPLACE, so there is one row per serial number. Several SIP URIs are
 * stored comma-joined in sipUri and split back by getSips, while getSip builds the call address
 * from ipAddress. DatabaseHelper.findDeviceByCallLog looks rows up by ipAddress.
 */
package cz.ixnenia.android.hipmo.app.database.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.net.multicast.model.HeliosPacket;

@Table(name = "HeliosDevices")
public class HeliosDevice extends Device {

    public static final String COLUMN_SERIAL_NUMBER = "SerialNumber";
    public static final String COLUMN_SOFTWARE_VERSION = "SoftwareVersion";
    public static final String COLUMN_VARIANT = "Variant";
    public static final String COLUMN_SESSION = "Session";
    public static final String COLUMN_DESCRIPTION = "Description";
    public static final String COLUMN_AUDIO_PORT = "AudioPort";
    public static final String COLUMN_VIDEO_PORT = "VideoPort";
    public static final String COLUMN_MULTICAST_ADDRESS = "MulticastAddress";
    public static final String COLUMN_AUDIO_CODEC = "AudioCodec";
    public static final String COLUMN_VIDEO_CODEC = "VideoCodec";
    public static final String COLUMN_VIDEO_FRAME_RATE = "videoFrameRate";
    public static final String COLUMN_VIDEO_RESOLUTION = "VideoResolution";
    public static final String COLUMN_CAMERA = "Camera";
    public static final String COLUMN_PRIVATE_CALL = "PrivateCall";
    public static final String COLUMN_AUTH = "Auth";
    public static final String COLUMN_SEQUENCE = "Sequence";
    public static final String COLUMN_MESSAGE = "Message";
    public static final String COLUMN_IP = "ipAddress";
    public static final String COLUMN_HTTP_PORT = "HttpPort";
    public static final String COLUMN_HTTPS_PORT = "HttpsPort";
    public static final String STREAMED_AUDIO_ENABLED = "StreamedAudioEnabled";
    public static final String STREAMED_VIDEO_ENABLED = "StreamedVideoEnabled";

    @Column(name = COLUMN_MESSAGE)
    public String message;

    @Column(name = COLUMN_SEQUENCE)
    public int seq;

    @Column(name = COLUMN_SESSION)
    public String session;

    @Column(name = COLUMN_SOFTWARE_VERSION)
    public String swVersion;

    /**
     * When a row is inserted with a serial number that is already stored, SQLite's REPLACE deletes
     * the old row and inserts the new one, so at most one row exists per serial number.
     */
    @Column(name = COLUMN_SERIAL_NUMBER, onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String serialNumber;

    @Column(name = COLUMN_VARIANT)
    public String variant;

    @Column(name = COLUMN_DESCRIPTION)
    public String description;

    @Column(name = COLUMN_HTTP_PORT)
    public int httpPort;

    @Column(name = COLUMN_HTTPS_PORT)
    public int httpsPort;

    @Column(name = COLUMN_MULTICAST_ADDRESS)
    public String mcastAddr;

    @Column(name = COLUMN_VIDEO_CODEC)
    public String videoCodec;

    @Column(name = COLUMN_VIDEO_PORT)
    public int videoPort;

    @Column(name = COLUMN_VIDEO_RESOLUTION)
    public String videoResolution;

    @Column(name = COLUMN_VIDEO_FRAME_RATE)
    public int videoFramerate;

    @Column(name = COLUMN_AUDIO_CODEC)
    public String audioCodec;

    @Column(name = COLUMN_AUDIO_PORT)
    public int audioPort;

    @Column(name = COLUMN_CAMERA)
    public int camera;

    @Column(name = COLUMN_PRIVATE_CALL)
    public int privateCall;

    @Column(name = COLUMN_AUTH)
    public String auth;

    /**
     * Indexed, and searched with LIKE by findDeviceByCallLog.
     */
    @Column(index = true, name = COLUMN_IP)
    public String ipAddress;

    @Column(name = STREAMED_AUDIO_ENABLED)
    public boolean streamedAudioEnabled;

    @Column(name = STREAMED_VIDEO_ENABLED)
    public boolean streamedVideoEnabled;

    /**
     * Only sets fields, and nothing is written until save is called. The expiry is the current
     * time plus the configured Helios registration expire time. At 1,000,000 ms with a setting of
     * 60,000, the timestamp becomes 1,060,000, after which getSelectLike skips the row unless a
     * newer packet refreshes it.
     */
    public void copyFrom(HeliosPacket packet) {
        message = packet.message;
        seq = packet.seq;
        session = packet.session;
        swVersion = packet.swVersion;
        serialNumber = packet.serialNumber;
        variant = packet.variant;
        description = packet.description;
        localDeviceName = description;
        httpPort = packet.httpPort;
        httpsPort = packet.httpsPort;
        mcastAddr = packet.mcastAddr;
        videoCodec = packet.videoCodec;
        videoPort = packet.videoPort;
        videoResolution = packet.videoResolution;
        videoFramerate = packet.videoFramerate;
        audioCodec = packet.audioCodec;
        audioPort = packet.audioPort;
        camera = packet.camera;
        privateCall = packet.privateCall;
        auth = packet.auth;
        ipAddress = packet.ipAddress;
        timestamp = System.currentTimeMillis() + App.get().getSettings().getSettingHeliosRegExpireTime();
        // sipUri is replaced only when the packet carries URIs, and otherwise the stored value is
        // kept. Nulls are skipped, so sip:a, null, sip:b is stored as sip:a,sip:b.
        if (packet.sipUri != null)
            sipUri = Joiner.on(",").skipNulls().join(packet.sipUri);

        // A stream counts as enabled only with a codec and a positive port, so port 0 disables it
        // even when a codec is set.
        streamedAudioEnabled = packet.audioCodec != null && packet.audioPort > 0;
        streamedVideoEnabled = packet.videoCodec != null && packet.videoPort > 0;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.HELIOS;
    }

    @Override
    public boolean isDeviceAdd() {
        return this.deviceAdd;
    }

    @Override
    public void setDeviceAdd(boolean isAdd) {
        this.deviceAdd = isAdd;
    }

    @Override
    public boolean isDeviceVisible() {
        return this.deviceVisible;
    }

    @Override
    public void setDeviceVisible(boolean visible) {
        this.deviceVisible = visible;
    }


    @Override
    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    public boolean isProxyDevice() {
        return false;
    }

    @Override
    public String getSip() {
        return "sip:" + ipAddress;
    }

    @Override
    public String getSipForCall() {
        return getSip();
    }



    /**
     * Splits on commas, trims the pieces and drops empty ones, so "sip:a , ,sip:b" gives sip:a and
     * sip:b. A null sipUri returns null, not an empty array.
     */
    @Override
    public String[] getSips() {
        return sipUri == null ? null :
                Iterables.toArray(
                    Splitter.on(",")
                        .trimResults()
                        .omitEmptyStrings()
                        .split(sipUri),
                String.class);
    }


    /**
     * Any positive privateCall value counts as being in a private call, while zero or a negative
     * value does not.
     */
    @Override
    public boolean isInPrivateCall() {
        return privateCall > 0;
    }

    @Override
    public boolean isStreamedAudioEnabled() {
        return streamedAudioEnabled;
    }

    @Override
    public boolean isStreamedVideoEnabled() {
        return streamedVideoEnabled;
    }

    public String getSerialNumber() {
        return serialNumber;
    }



    @Override
    public boolean hasLock() {
        return true;
    }

    /**
     * A multi-line dump of the packet-derived fields. Inherited Device fields such as sipUri and
     * timestamp are not included.
     */
    @Override
    public String toString() {
        return "HeliosDevice{\n" +
                "message='" + message + '\'' +
                "\n, seq=" + seq +
                "\n, session='" + session + '\'' +
                "\n, swVersion='" + swVersion + '\'' +
                "\n, serialNumber='" + serialNumber + '\'' +
                "\n, variant='" + variant + '\'' +
                "\n, description='" + description + '\'' +
                "\n, httpPort=" + httpPort +
                "\n, httpsPort=" + httpsPort +
                "\n, mcastAddr='" + mcastAddr + '\'' +
                "\n, videoCodec='" + videoCodec + '\'' +
                "\n, videoPort=" + videoPort +
                "\n, videoResolution='" + videoResolution + '\'' +
                "\n, videoFramerate=" + videoFramerate +
                "\n, audioCodec='" + audioCodec + '\'' +
                "\n, audioPort=" + audioPort +
                "\n, camera=" + camera +
                "\n, privateCall=" + privateCall +
                "\n, auth='" + auth + '\'' +
                "\n, ipAddress='" + ipAddress + '\'' +
                "\n, streamedAudioEnabled=" + streamedAudioEnabled +
                "\n, streamedVideoEnabled=" + streamedVideoEnabled +
                "\n}";
    }
}
