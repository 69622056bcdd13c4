/*
 * Central store of app-wide constants (service endpoints, timeouts, limits, multicast addresses,
 * storage names, schema versions) plus a few helpers built on them. Three static fields are
 * mutable: init copies the device's Android ID and the device_type string resource into them, so
 * it must run before anything reads ANDROID_ID, which stays null until then. getMulticastSdp fills
 * one of the SDP templates for a multicast stream. Every file-name helper formats through
 * THUMBS_FILE_NAME_FORMAT, so each name it returns starts with "thumb_".
 */
package cz.ixnenia.android.hipmo.app.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings.Secure;

import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.player.ActiveMedia;

public class Settings {
    public static final String MY2N_API_CONFIGURATION_URL = "https://cloud.example/middleware/api/hipmo/proxy";
    public static final String MY2N_API_BASE = "https://cloud.example/middleware/api/hipmo";
    public static final String MY2N_API_CONTACTS_URL = MY2N_API_BASE + "/network";
    public static final String MY2N_API_UPDATE_CHECK_URL = MY2N_API_BASE + "/hash";
    /**
     * Evaluates to 720.
     */
    public static final int MY2N_API_CONTACT_DOWNLOAD_INTERVAL = 12 * 60 ;
    public static final long MY2N_CONNECT_TIMEOUT = 5L;

    public static final int SETTING_HELIOS_REGISTRATION_EXPIRE_TIME_IN_MS = 60000;
    public static final int MIN_TO_MS = 60 * 1000;
    /**
     * 5 * MIN_TO_MS, that is 300000 ms.
     */
    public static final long MAX_ICU_REGISTER_REGISTRATION_RESEND_TIMEOUT = 5 * MIN_TO_MS;

    public static final int CALL_LOG_COUNT_LIMIT = 30;
    public static final int DIALPAD_MAX_LENGTH = 13;
    public static final String DEFAULT_DTMF_CODE = "00*";

    public static final int RECORDED_CALL_MAX_LENGTH_IN_MS = 15000;

    public static final String HIP_MULTICAST_STATUS_IP_ADDRESS = "235.255.255.241";
    public static final int HIP_MULTICAST_STATUS_PORT = 8004;
    public static final String HIP_MULTICAST_AUDIO_RTP = "rtp://235.255.255.245:8006?sources=";
    /**
     * Templates take positional arguments: %1$s multicast group, %2$s video port, %3$s audio port,
     * %4$s the unicast source address for the source-filter line. Each result is a data: URI whose
     * body is SDP with CRLF line endings; video uses RTP/AVP payload 26 and audio payload 0.
     */
    public static final String HIP_MULTICAST_VIDEO_SDP_FORMAT = "data:text/plain:charset=utf-8,v=0\r\n" +
            "o=- 0 0 IN IP4 %1$s\r\n" +
            "c=IN IP4 %1$s\r\n" +
            "m=video %2$s RTP/AVP 26\r\n" +
            "a=source-filter: incl IN IP4 %1$s %4$s";

    public static final String HIP_MULTICAST_AUDIO_SDP_FORMAT = "data:text/plain:charset=utf-8,v=0\r\n" +
            "o=- 0 0 IN IP4 %1$s\r\n" +
            "c=IN IP4 %1$s\r\n" +
            "m=audio %3$s RTP/AVP 0\r\n" +
            "a=source-filter: incl IN IP4 %1$s %4$s";

    /**
     * Combined stream: the video description, then the origin and connection lines repeated before
     * the audio m= line, so both media share the same group and source filter.
     */
    public static final String HIP_MULTICAST_VIDEO_AUDIO_SDP_FORMAT = "data:text/plain:charset=utf-8,v=0\r\n" +
            "o=- 0 0 IN IP4 %1$s\r\n" +
            "c=IN IP4 %1$s\r\n" +
            "m=video %2$s RTP/AVP 26\r\n" +
            "a=source-filter: incl IN IP4 %1$s %4$s\r\n" +
            "o=- 0 0 IN IP4 %1$s\r\n" +
            "c=IN IP4 %1$s\r\n" +
            "m=audio %3$s RTP/AVP 0\r\n" +
            "a=source-filter: incl IN IP4 %1$s %4$s";

    public static final String PROXY_MY2N_DISPLAY_NAME = "Intercom cloud";
    public static final String PROXY_MY2N_TRANSPORT = "udp";
    public static final String PROXY_MY2N_PORT = "5060";

    //multicast IP/port
    public static final String ICU_MULTICAST_IP_ADDRESS = "235.255.255.240";
    public static final int ICU_MULTICAST_PORT = 8002;
    public static final String ICU_MODEL_NAME = "ICU";

    public static final int UNICAST_FPS = 10;

    public static final long MS_IN_MINUTE = 60000;
    /**
     * 24 * 60 * 60 * 1000.
     */
    public static final long MS_IN_DAY = 86400000;

    public static final int DB_VERSION = 5;
    public static final int SETTINGS_VERSION = 1;

    public static final String CALL_RECORDS_DIR_NAME = "records";
    public static final String THUMBS_DIR_NAME = "thumbs";
    public static final String THUMBS_FILE_NAME_FORMAT = "thumb_%1$s.%2$s";



    public static final String TONES_DIR_NAME = "tones";
    public static final String FILE_CONFIGURATION_XML = "hipmo_configuration.xml";

    public static String ANDROID_ID = null;
    public static String OP_SYSTEM = "android";
    /**
     * Default kept until init overwrites it from the device_type string resource.
     */
    public static String DEVICE_TYPE = "idt";

    public static void init(Context context){
        ANDROID_ID = Secure.getString(context.getContentResolver(),
                Secure.ANDROID_ID);
        DEVICE_TYPE = context.getString(R.string.device_type);
    }

    public static boolean isICU(){
        // Matches when Build.DEVICE equals "ICU" ignoring case, so "icu" or "Icu" both return
        // true.
        return Build.DEVICE.toLowerCase().equals(ICU_MODEL_NAME.toLowerCase());
    }

    /**
     * VIDEO and AUDIO get single-media SDP, and any other value gets the combined template. All
     * four arguments are always passed in the same order, and String.format ignores the ones a
     * template does not reference, so audio-only output never contains videoPort.
     */
    public static String getMulticastSdp(ActiveMedia activeMedia, String multicastIp, int videoPort, int audioPort, String sourceIp){
        String sdp = null;
        switch(activeMedia){
            case VIDEO:
                sdp = String.format(Settings.HIP_MULTICAST_VIDEO_SDP_FORMAT, multicastIp, videoPort, audioPort, sourceIp);
                break;
            case AUDIO:
                sdp = String.format(Settings.HIP_MULTICAST_AUDIO_SDP_FORMAT, multicastIp, videoPort, audioPort, sourceIp);
                break;
            default:
                sdp = String.format(Settings.HIP_MULTICAST_VIDEO_AUDIO_SDP_FORMAT, multicastIp, videoPort, audioPort, sourceIp);
                break;
        }
        return sdp;
    }

    public static String getThumbFileName(String number, String ext) {
        return String.format(THUMBS_FILE_NAME_FORMAT, number, ext);
    }
    /**
     * Appends the current time in ms to make names distinct, e.g. number "123" and ext "jpg" give
     * "thumb_123_<millis>.jpg"; two calls in the same millisecond yield the same name.
     */
    public static String getSnapShotFileName(String number, String ext) {
         long millis = System.currentTimeMillis();
         String filename = number + "_" + millis;
        return String.format(THUMBS_FILE_NAME_FORMAT, filename, ext);
    }

    /**
     * Fixed name "thumb_big_snapshot.<ext>", so each call with the same extension targets the same
     * file.
     */
    public static String getBigSnapShotFileName(String ext) {
        String filename = "big_snapshot";
        return String.format(THUMBS_FILE_NAME_FORMAT, filename, ext);
    }


    /**
     * id is concatenated, so a null id produces "thumb_call_log_snapshot_null.<ext>".
     */
    public static String getCallLogSnapShotFileName(Long id, String ext) {
        String filename = "call_log_snapshot_" + id;
        return String.format(THUMBS_FILE_NAME_FORMAT, filename, ext);
    }
}
