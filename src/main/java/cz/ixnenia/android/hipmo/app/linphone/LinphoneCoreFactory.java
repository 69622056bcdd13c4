/*
 * Builds a LinphoneCore and configures it in one pass: fixed audio and video ports, video enabled,
 * at most five calls, random SIP signaling ports, SIP timeouts, microphone gain, a fixed codec
 * list and a user agent. The codec step disables every codec first and then enables only the named
 * ones. A codec the core cannot find for the given name and rate is skipped, so it stays disabled
 * and no error is raised. Failures from the library surface as LinphoneCoreException or
 * IOException from createDefaultInstance.
 */
package cz.ixnenia.android.hipmo.app.linphone;

import android.content.Context;

import cz.ixnenia.android.hipmo.app.BuildConfig;
import cz.ixnenia.android.utils.Log;

import java.io.IOException;
import java.util.Random;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.PayloadType;

public class LinphoneCoreFactory {

    public Context mContext;

    public LinphoneCoreFactory(Context context) {
        mContext = context;
    }

    public LinphoneCore createDefaultInstance(LinphoneCoreListener listener) throws LinphoneCoreException, IOException {
        LinphoneCore linphoneCore = org.linphone.core.LinphoneCoreFactory.instance().createLinphoneCore(listener, null, null, null, mContext);
        Log.d("LinphoneCoreFactory: set context");
        linphoneCore.setContext(mContext);
        linphoneCore.enableSdp200Ack(false);

        //UDP
        linphoneCore.setAudioPort(5000);
        // Media ports are fixed: audio on 5000 and video on 5002.
        linphoneCore.setVideoPort(5002);

        linphoneCore.enableVideo(true, true);
        linphoneCore.setVideoPolicy(true, true);

        linphoneCore.setMaxCalls(5);

        linphoneCore.enableAudioMulticast(false);
        linphoneCore.enableVideoMulticast(false);
        linphoneCore.enableSpeaker(false);

        LinphoneCore.Transports transports = new LinphoneCore.Transports();
        //random ports
        transports.tcp = getRandomPort();
        // Each transport gets its own independent draw, so two transports can receive the same
        // port number.
        transports.udp = getRandomPort();
        transports.tls = getRandomPort();

        linphoneCore.setSignalingTransportPorts(transports);
        linphoneCore.setRingback(null);
        linphoneCore.setRemoteRingbackTone(null);
        linphoneCore.setPreferredFramerate(25f);
        // The incoming-call and no-RTP timeouts are set to 60 * 60 = 3600, and the keepalive
        // period to 30 * 1000 = 30000.
        linphoneCore.getConfig().setInt("sip", "inc_timeout", 60 * 60);
        linphoneCore.getConfig().setInt("sip","nortp_timeout", 60 * 60);
        linphoneCore.getConfig().setInt("sip", "keepalive_period", 30 * 1000);
        //new record gain to linphonerc file
        linphoneCore.getConfig().setFloat("sound", "mic_gain", 0.01f);
        // This must run before the enable calls below. If it ran after them, it would switch the
        // chosen codecs off again.
        disableAllCodecs(linphoneCore);
        //audio
        enableDisableAudioCodec(linphoneCore, "G722", 8000, 1, true);
        enableDisableAudioCodec(linphoneCore, "PCMU", 8000, 1, true);
        enableDisableAudioCodec(linphoneCore, "PCMA", 8000, 1, true);

        //video
        enableDisableVideoCodec(linphoneCore, "H264", 90000, true);
        enableDisableVideoCodec(linphoneCore, "H263", 90000, true);
        enableDisableVideoCodec(linphoneCore, "H263-1998", 90000, true);

        // The version part is built as name(code); for example, a VERSION_NAME of 1.2 and a
        // VERSION_CODE of 7 give 1.2(7).
        linphoneCore.setUserAgent("IDT", BuildConfig.VERSION_NAME + "(" + String.valueOf(BuildConfig.VERSION_CODE) + ")");
        return linphoneCore;
    }

    private int getRandomPort(){
        int startRandomPortAt = 40000;
        Random random = new Random();
        // nextInt(20001) returns 0 to 20000, so the port lies between 40000 and 60000 inclusive.
        return startRandomPortAt + random.nextInt(20001);
    }

    private void disableAllCodecs(LinphoneCore linphoneCore) throws LinphoneCoreException {
        for (final PayloadType pt : linphoneCore.getAudioCodecs()) {
            Log.d("Disable audio codec:" + pt.getMime());
            linphoneCore.enablePayloadType(pt, false);
        }
        for (final PayloadType pt : linphoneCore.getVideoCodecs()) {
            Log.d("Disable video codec:" + pt.getMime());
            linphoneCore.enablePayloadType(pt, false);
        }
    }

    private void enableDisableVideoCodec(LinphoneCore linphoneCore, final String codec, final int rate, final boolean isEnable) throws LinphoneCoreException {
        final PayloadType pt = linphoneCore.findPayloadType(codec, rate);
        if (pt != null) {
            linphoneCore.enablePayloadType(pt, isEnable);
        }
    }

    /**
     * A null lookup result leaves the codec in whatever state it already has.
     */
    private void enableDisableAudioCodec(LinphoneCore linphoneCore, final String codec, final int rate, final int channels, final boolean isEnable) throws LinphoneCoreException {
        final PayloadType pt = linphoneCore.findPayloadType(codec, rate, channels);
        if (pt != null) {
            linphoneCore.enablePayloadType(pt, isEnable);
        }
    }

}
