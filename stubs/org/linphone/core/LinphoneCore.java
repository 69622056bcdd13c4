// Stand-in for the Linphone SIP engine's LinphoneCore: the core's calls as the app uses them.
// LinphoneCoreImpl is the one implementation.
package org.linphone.core;

public interface LinphoneCore {

    enum RegistrationState {
        RegistrationNone(0),
        RegistrationProgress(1),
        RegistrationOk(2),
        RegistrationCleared(3),
        RegistrationFailed(4);

        private final int mValue;

        RegistrationState(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }

    enum FirewallPolicy {
        NoFirewall(0),
        UseNatAddress(1),
        UseStun(2),
        UseIce(3),
        UseUpnp(4);

        private final int mValue;

        FirewallPolicy(int value) {
            mValue = value;
        }

        public static FirewallPolicy fromInt(int value) {
            for (FirewallPolicy policy : values()) {
                if (policy.mValue == value) {
                    return policy;
                }
            }
            throw new IllegalArgumentException("Unknown firewall policy " + value);
        }
    }

    class Transports {
        public int udp;
        public int tcp;
        public int tls;

        public Transports() {
        }
    }

    /** Only a callback parameter type: the stand-in reports no global state. */
    final class GlobalState {
        /**
         * The library's GlobalState has named state constants such as GlobalOn; this one has none
         * and a private constructor, so no code outside can create a value of it.
         */
        private GlobalState() {
        }
    }

    /** Only a callback parameter type: the stand-in does no remote provisioning. */
    final class RemoteProvisioningState {
        private RemoteProvisioningState() {
        }
    }

    /** Only a callback parameter type: the stand-in does no echo calibration. */
    final class EcCalibratorStatus {
        private EcCalibratorStatus() {
        }
    }

    /** Only a callback parameter type: the stand-in uploads no logs. */
    final class LogCollectionUploadState {
        private LogCollectionUploadState() {
        }
    }

    void setContext(Object context);

    void enableSdp200Ack(boolean enable);

    void setAudioPort(int port);

    void setVideoPort(int port);

    void enableVideo(boolean vcapEnabled, boolean displayEnabled);

    void setVideoPolicy(boolean autoInitiate, boolean autoAccept);

    void setMaxCalls(int max);

    void enableAudioMulticast(boolean enable);

    void enableVideoMulticast(boolean enable);

    void enableSpeaker(boolean value);

    void setSignalingTransportPorts(Transports transports);

    Transports getSignalingTransportPorts();

    void setRingback(String path);

    void setRemoteRingbackTone(String file);

    void setPreferredFramerate(float fps);

    LpConfig getConfig();

    PayloadType[] getAudioCodecs();

    PayloadType[] getVideoCodecs();

    void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException;

    PayloadType findPayloadType(String mime, int clockRate);

    PayloadType findPayloadType(String mime, int clockRate, int channels);

    void setUserAgent(String name, String version);

    void sendDtmf(char number);

    void setPrimaryContact(String displayName, String username);

    void destroy();

    void iterate();

    void terminateAllCalls();

    void terminateCall(LinphoneCall call);

    boolean isInComingInvitePending();

    boolean isIncall();

    LinphoneCall getCurrentCall();

    LinphoneCall[] getCalls();

    LinphoneCallParams createDefaultCallParameters();

    void acceptCall(LinphoneCall call) throws LinphoneCoreException;

    void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException;

    boolean acceptEarlyMediaWithParams(LinphoneCall call, LinphoneCallParams params);

    LinphoneAddress interpretUrl(String destination) throws LinphoneCoreException;

    LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException;

    void muteMic(boolean isMuted);

    boolean isMicMuted();

    void setPlaybackGain(float gain);

    float getPlaybackGain();

    void setMicrophoneGain(float gain);

    void setVideoWindow(Object window);

    void setPreviewWindow(Object window);

    LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) throws LinphoneCoreException;

    void addProxyConfig(LinphoneProxyConfig proxyCfg) throws LinphoneCoreException;

    void removeProxyConfig(LinphoneProxyConfig proxyCfg);

    LinphoneProxyConfig[] getProxyConfigList();

    void setFirewallPolicy(FirewallPolicy policy);

    void addAuthInfo(LinphoneAuthInfo info);

    void removeAuthInfo(LinphoneAuthInfo info);
}
