// Stand-in for the Linphone SIP engine's core, the one implementation of LinphoneCore. It has no
// network and no media: calls and registrations are state machines. Every listener callback is
// queued and delivered by iterate(), on the thread that calls it. The far end of a call is played
// by remote(sipUri, what); the registrar is played from the added proxy config and auth infos.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.LinphoneCall.State;

public class LinphoneCoreImpl implements LinphoneCore {

    /** Download rate reported for the audio stream: 8000 samples/s of 8-bit G.711/G.722 payload. */
    private static final float AUDIO_KBPS = 64f;
    /** Download rate reported for the far end's camera stream. */
    private static final float VIDEO_KBPS = 512f;

    private final LinphoneCoreListener mListener;
    private final ConcurrentLinkedQueue<Runnable> mEvents = new ConcurrentLinkedQueue<>();
    private final List<LinphoneCallImpl> mCalls = new CopyOnWriteArrayList<>();
    private final List<LinphoneProxyConfig> mProxyConfigs = new ArrayList<>();
    private final List<LinphoneAuthInfo> mAuthInfos = new ArrayList<>();
    private final LpConfig mConfig = new LpConfig();
    private final PayloadType[] mAudioCodecs = {
            new PayloadType("opus", 48000, 2),
            new PayloadType("speex", 16000, 1),
            new PayloadType("speex", 8000, 1),
            new PayloadType("PCMU", 8000, 1),
            new PayloadType("PCMA", 8000, 1),
            new PayloadType("G722", 8000, 1),
            new PayloadType("GSM", 8000, 1)
    };
    private final PayloadType[] mVideoCodecs = {
            new PayloadType("VP8", 90000, 1),
            new PayloadType("H264", 90000, 1),
            new PayloadType("H263-1998", 90000, 1),
            new PayloadType("H263", 90000, 1),
            new PayloadType("MP4V-ES", 90000, 1)
    };
    private final Transports mTransports = new Transports();
    private boolean mVideoEnabled;
    private volatile boolean mMicMuted;
    private float mPlaybackGain;
    private float mMicrophoneGain;
    private Object mVideoWindow;
    private String mContactDisplayName;
    private String mContactUserName;

    LinphoneCoreImpl(LinphoneCoreListener listener) {
        mListener = listener;
        mTransports.udp = 5060;
        mTransports.tcp = 5060;
    }

    /**
     * Plays the far end for sipUri (a SIP address; a call matches on user and domain). what is:
     * "call" (an incoming call from sipUri: IncomingReceived), "ring" (the callee rings:
     * OutgoingRinging), "early" (the callee sends early media: OutgoingEarlyMedia), "answer" (the
     * callee answers: OutgoingRinging if it has not rung yet, Connected, StreamsRunning), "decline"
     * (displayStatus "Call declined.", CallEnd, CallReleased), "busy" (displayStatus "User is
     * busy.", CallEnd, CallReleased) or "hangup" (CallEnd, CallReleased). The event takes effect
     * at the next iterate(). Returns the call it acts on.
     */
    public LinphoneCall remote(String sipUri, String what) {
        final LinphoneAddress address = LinphoneAddress.parse(sipUri);
        if (address == null) {
            throw new IllegalArgumentException("Not a SIP address: " + sipUri);
        }
        if (what.equals("call")) {
            final LinphoneCallImpl call = new LinphoneCallImpl(true, address, localAddress(), createDefaultCallParameters());
            post(() -> {
                mCalls.add(call);
                setState(call, State.IncomingReceived, "Incoming call");
            });
            return call;
        }
        final LinphoneCallImpl call = findCall(address);
        if (call == null) {
            throw new IllegalStateException("No call with " + sipUri);
        }
        switch (what) {
            case "ring":
                post(() -> {
                    if (call.mState == State.OutgoingInit || call.mState == State.OutgoingProgress) {
                        setState(call, State.OutgoingRinging, "Remote ringing");
                    }
                });
                break;
            case "early":
                post(() -> {
                    if (call.mState == State.OutgoingInit || call.mState == State.OutgoingProgress
                            || call.mState == State.OutgoingRinging) {
                        setState(call, State.OutgoingEarlyMedia, "Early media");
                        postStats(call);
                    }
                });
                break;
            case "answer":
                post(() -> {
                    if (call.mState == State.OutgoingInit || call.mState == State.OutgoingProgress) {
                        setState(call, State.OutgoingRinging, "Remote ringing");
                    }
                    if (call.mState == State.OutgoingRinging || call.mState == State.OutgoingEarlyMedia) {
                        connect(call);
                    }
                });
                break;
            case "decline":
            case "busy":
                final String status = what.equals("busy") ? "User is busy." : "Call declined.";
                post(() -> {
                    if (!call.isEnded()) {
                        mListener.displayStatus(this, status);
                        endCall(call, status);
                    }
                });
                break;
            case "hangup":
                post(() -> endCall(call, "Call terminated"));
                break;
            default:
                throw new IllegalArgumentException("Unknown remote event: " + what);
        }
        return call;
    }

    private void post(Runnable event) {
        mEvents.add(event);
    }

    /**
     * Delivers the events queued before this call; events they queue wait for the next call
     * (destroy() from a callback drops the rest).
     */
    @Override
    public void iterate() {
        Runnable event;
        for (int n = mEvents.size(); n > 0 && (event = mEvents.poll()) != null; n--) {
            event.run();
        }
    }

    private void setState(LinphoneCallImpl call, State state, String message) {
        call.mState = state;
        if (state == State.Connected) {
            call.connected();
        } else if (state == State.CallEnd) {
            // As in the engine, an ended call leaves the list of calls before CallEnd is reported.
            call.ended();
            mCalls.remove(call);
        }
        mListener.callState(this, call, state, message);
    }

    private void connect(LinphoneCallImpl call) {
        setState(call, State.Connected, "Connected");
        setState(call, State.StreamsRunning, "Streams running");
        postStats(call);
    }

    private void endCall(LinphoneCallImpl call, String message) {
        if (!call.isEnded()) {
            setState(call, State.CallEnd, message);
            setState(call, State.CallReleased, "Call released");
        }
    }

    /** One stats report per stream once media flows: audio, and video when the call has video. */
    private void postStats(final LinphoneCallImpl call) {
        post(() -> {
            if (!call.isEnded()) {
                mListener.callStatsUpdated(this, call, new LinphoneCallStats(LinphoneCallStats.MediaType.Audio, AUDIO_KBPS));
                if (call.hasVideo()) {
                    mListener.callStatsUpdated(this, call, new LinphoneCallStats(LinphoneCallStats.MediaType.Video, VIDEO_KBPS));
                }
            }
        });
    }

    private LinphoneCallImpl findCall(LinphoneAddress address) {
        LinphoneCallImpl[] calls = mCalls.toArray(new LinphoneCallImpl[0]);
        for (int i = calls.length - 1; i >= 0; i--) {
            LinphoneAddress remote = calls[i].getRemoteAddress();
            if (!calls[i].isEnded() && Objects.equals(remote.getUserName(), address.getUserName())
                    && remote.getDomain().equalsIgnoreCase(address.getDomain())) {
                return calls[i];
            }
        }
        return null;
    }

    private LinphoneAddress localAddress() {
        return new LinphoneAddress(mContactDisplayName, "sip", mContactUserName, "localhost", 0, "");
    }

    /** The first call that has not ended. */
    private LinphoneCallImpl current() {
        for (LinphoneCallImpl call : mCalls) {
            if (!call.isEnded()) {
                return call;
            }
        }
        return null;
    }

    /** No effect: the stand-in needs no Android context. */
    @Override
    public void setContext(Object context) {
    }

    /** No effect: the stand-in sends no SDP. */
    @Override
    public void enableSdp200Ack(boolean enable) {
    }

    /** No effect: the stand-in opens no media ports. */
    @Override
    public void setAudioPort(int port) {
    }

    /** No effect: the stand-in opens no media ports. */
    @Override
    public void setVideoPort(int port) {
    }

    @Override
    public void enableVideo(boolean vcapEnabled, boolean displayEnabled) {
        mVideoEnabled = vcapEnabled || displayEnabled;
    }

    /** No effect: every call's video follows its params. */
    @Override
    public void setVideoPolicy(boolean autoInitiate, boolean autoAccept) {
    }

    /** No effect: the stand-in does not limit the number of calls. */
    @Override
    public void setMaxCalls(int max) {
    }

    /** No effect: the stand-in has no media streams. */
    @Override
    public void enableAudioMulticast(boolean enable) {
    }

    /** No effect: the stand-in has no media streams. */
    @Override
    public void enableVideoMulticast(boolean enable) {
    }

    /** No effect: the stand-in plays no sound. */
    @Override
    public void enableSpeaker(boolean value) {
    }

    @Override
    public void setSignalingTransportPorts(Transports transports) {
        mTransports.udp = transports.udp;
        mTransports.tcp = transports.tcp;
        mTransports.tls = transports.tls;
    }

    @Override
    public Transports getSignalingTransportPorts() {
        Transports transports = new Transports();
        transports.udp = mTransports.udp;
        transports.tcp = mTransports.tcp;
        transports.tls = mTransports.tls;
        return transports;
    }

    /** No effect: the stand-in plays no sound. */
    @Override
    public void setRingback(String path) {
    }

    /** No effect: the stand-in plays no sound. */
    @Override
    public void setRemoteRingbackTone(String file) {
    }

    /** No effect: the stand-in has no video stream. */
    @Override
    public void setPreferredFramerate(float fps) {
    }

    @Override
    public LpConfig getConfig() {
        return mConfig;
    }

    @Override
    public PayloadType[] getAudioCodecs() {
        return mAudioCodecs.clone();
    }

    @Override
    public PayloadType[] getVideoCodecs() {
        return mVideoCodecs.clone();
    }

    @Override
    public void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException {
        pt.mEnabled = enable;
    }

    @Override
    public PayloadType findPayloadType(String mime, int clockRate) {
        for (PayloadType[] codecs : new PayloadType[][] {mAudioCodecs, mVideoCodecs}) {
            for (PayloadType pt : codecs) {
                if (pt.mMime.equalsIgnoreCase(mime) && pt.mClockRate == clockRate) {
                    return pt;
                }
            }
        }
        return null;
    }

    @Override
    public PayloadType findPayloadType(String mime, int clockRate, int channels) {
        for (PayloadType[] codecs : new PayloadType[][] {mAudioCodecs, mVideoCodecs}) {
            for (PayloadType pt : codecs) {
                if (pt.mMime.equalsIgnoreCase(mime) && pt.mClockRate == clockRate && pt.mChannels == channels) {
                    return pt;
                }
            }
        }
        return null;
    }

    /** No effect: the stand-in sends no SIP messages. */
    @Override
    public void setUserAgent(String name, String version) {
    }

    /** Sends the digit in the current call, which keeps it (LinphoneCallImpl.getSentDtmf). */
    @Override
    public void sendDtmf(char number) {
        LinphoneCallImpl call = current();
        if (call != null) {
            call.sendDtmf(number);
        }
    }

    @Override
    public void setPrimaryContact(String displayName, String username) {
        mContactDisplayName = displayName;
        mContactUserName = username;
    }

    /** Drops calls, accounts and pending events without further callbacks. */
    @Override
    public void destroy() {
        mEvents.clear();
        for (LinphoneCallImpl call : mCalls) {
            call.ended();
        }
        mCalls.clear();
        mProxyConfigs.clear();
        mAuthInfos.clear();
    }

    @Override
    public void terminateAllCalls() {
        for (LinphoneCallImpl call : mCalls) {
            terminateCall(call);
        }
    }

    @Override
    public void terminateCall(LinphoneCall call) {
        final LinphoneCallImpl c = (LinphoneCallImpl) call;
        post(() -> endCall(c, "Call terminated"));
    }

    @Override
    public boolean isInComingInvitePending() {
        LinphoneCallImpl call = current();
        return call != null && call.isIncomingPending();
    }

    @Override
    public boolean isIncall() {
        return current() != null;
    }

    @Override
    public LinphoneCall getCurrentCall() {
        return current();
    }

    @Override
    public LinphoneCall[] getCalls() {
        return mCalls.toArray(new LinphoneCall[0]);
    }

    @Override
    public LinphoneCallParams createDefaultCallParameters() {
        return new LinphoneCallParams(mVideoEnabled);
    }

    @Override
    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        acceptCallWithParams(call, null);
    }

    /** Null params keep the call's params (those given with early media, or the defaults). */
    @Override
    public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        final LinphoneCallImpl c = (LinphoneCallImpl) call;
        if (!c.isIncomingPending()) {
            throw new LinphoneCoreException("Cannot accept call in state " + c.mState);
        }
        if (params != null) {
            c.mParams = params;
        }
        post(() -> {
            if (c.isIncomingPending()) {
                connect(c);
            }
        });
    }

    @Override
    public boolean acceptEarlyMediaWithParams(LinphoneCall call, LinphoneCallParams params) {
        final LinphoneCallImpl c = (LinphoneCallImpl) call;
        if (!c.mIncoming || c.mState != State.IncomingReceived) {
            return false;
        }
        c.mParams = params;
        post(() -> {
            if (c.mState == State.IncomingReceived) {
                setState(c, State.CallIncomingEarlyMedia, "Incoming call early media");
                postStats(c);
            }
        });
        return true;
    }

    /**
     * Adds "sip:" when the text has no scheme, and the first account's domain when it has no
     * domain either ("1234" becomes sip:1234@domain).
     */
    @Override
    public LinphoneAddress interpretUrl(String destination) throws LinphoneCoreException {
        String url = destination.trim();
        String lower = url.toLowerCase(java.util.Locale.US);
        if (!lower.startsWith("sip:") && !lower.startsWith("sips:") && url.indexOf('<') < 0) {
            if (url.indexOf('@') < 0 && !mProxyConfigs.isEmpty()) {
                LinphoneAddress identity = LinphoneAddress.parse(mProxyConfigs.get(0).mIdentity);
                if (identity != null) {
                    url = url + "@" + identity.getDomain();
                }
            }
            url = "sip:" + url;
        }
        LinphoneAddress address = LinphoneAddress.parse(url);
        if (address == null) {
            throw new LinphoneCoreException("Cannot interpret [" + destination + "]");
        }
        return address;
    }

    @Override
    public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) throws LinphoneCoreException {
        final LinphoneCallImpl call = new LinphoneCallImpl(false, to, localAddress(), params);
        mCalls.add(call);
        post(() -> {
            setState(call, State.OutgoingInit, "Starting outgoing call");
            setState(call, State.OutgoingProgress, "Outgoing call in progress");
        });
        return call;
    }

    @Override
    public void muteMic(boolean isMuted) {
        mMicMuted = isMuted;
    }

    @Override
    public boolean isMicMuted() {
        return mMicMuted;
    }

    @Override
    public void setPlaybackGain(float gain) {
        mPlaybackGain = gain;
    }

    @Override
    public float getPlaybackGain() {
        return mPlaybackGain;
    }

    /** Kept only: the stand-in has no microphone stream. */
    @Override
    public void setMicrophoneGain(float gain) {
        mMicrophoneGain = gain;
    }

    public float getMicrophoneGain() {
        return mMicrophoneGain;
    }

    /** Kept only: the stand-in renders no video. */
    @Override
    public void setVideoWindow(Object window) {
        mVideoWindow = window;
    }

    public Object getVideoWindow() {
        return mVideoWindow;
    }

    /** No effect: the stand-in renders no video. */
    @Override
    public void setPreviewWindow(Object window) {
    }

    /** The addresses are checked when the config registers: a malformed one fails registration. */
    @Override
    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister)
            throws LinphoneCoreException {
        return new LinphoneProxyConfig(this, identity, proxy, enableRegister);
    }

    @Override
    public void addProxyConfig(LinphoneProxyConfig proxyCfg) throws LinphoneCoreException {
        mProxyConfigs.add(proxyCfg);
        if (proxyCfg.mRegister) {
            register(proxyCfg);
        }
    }

    @Override
    public void removeProxyConfig(LinphoneProxyConfig proxyCfg) {
        if (mProxyConfigs.remove(proxyCfg) && proxyCfg.mRegister) {
            unregister(proxyCfg);
        }
    }

    @Override
    public LinphoneProxyConfig[] getProxyConfigList() {
        return mProxyConfigs.toArray(new LinphoneProxyConfig[0]);
    }

    /** No effect: the stand-in has no network to traverse. */
    @Override
    public void setFirewallPolicy(FirewallPolicy policy) {
    }

    @Override
    public void addAuthInfo(LinphoneAuthInfo info) {
        mAuthInfos.add(info);
    }

    @Override
    public void removeAuthInfo(LinphoneAuthInfo info) {
        mAuthInfos.remove(info);
    }

    /** Called by LinphoneProxyConfig.done() when the register flag was changed. */
    void registerChanged(LinphoneProxyConfig cfg) {
        if (mProxyConfigs.contains(cfg)) {
            if (cfg.mRegister) {
                register(cfg);
            } else {
                unregister(cfg);
            }
        }
    }

    /** RegistrationProgress now; the registrar's answer at the iterate after. */
    private void register(final LinphoneProxyConfig cfg) {
        post(() -> {
            if (mProxyConfigs.contains(cfg) && cfg.mRegister) {
                mListener.registrationState(this, cfg, RegistrationState.RegistrationProgress, "Registration in progress");
                post(() -> {
                    if (mProxyConfigs.contains(cfg) && cfg.mRegister) {
                        answerRegistration(cfg);
                    }
                });
            }
        });
    }

    private void unregister(final LinphoneProxyConfig cfg) {
        post(() -> mListener.registrationState(this, cfg, RegistrationState.RegistrationCleared, "Unregistration done"));
    }

    /**
     * RegistrationOk when the identity (with a user) and the proxy are SIP addresses and an auth
     * info with the identity's user, a password (or ha1) and a null or matching realm and domain is
     * present; otherwise RegistrationFailed, after authInfoRequested when only the auth info lacks.
     */
    private void answerRegistration(LinphoneProxyConfig cfg) {
        LinphoneAddress identity = LinphoneAddress.parse(cfg.mIdentity);
        LinphoneAddress proxy = LinphoneAddress.parse(cfg.mProxy);
        if (identity == null || identity.getUserName() == null || proxy == null) {
            mListener.registrationState(this, cfg, RegistrationState.RegistrationFailed, "Bad identity or proxy address");
            return;
        }
        for (LinphoneAuthInfo info : mAuthInfos) {
            if (identity.getUserName().equals(info.mUsername)
                    && (info.mRealm == null || info.mRealm.equalsIgnoreCase(identity.getDomain()))
                    && (info.mDomain == null || domainOf(info.mDomain).equalsIgnoreCase(identity.getDomain()))
                    && ((info.mPassword != null && !info.mPassword.isEmpty()) || (info.mHa1 != null && !info.mHa1.isEmpty()))) {
                mListener.registrationState(this, cfg, RegistrationState.RegistrationOk, "Registration successful");
                return;
            }
        }
        mListener.authInfoRequested(this, identity.getDomain(), identity.getUserName(), identity.getDomain());
        mListener.registrationState(this, cfg, RegistrationState.RegistrationFailed, "Unauthorized");
    }

    /** An auth info's domain may be a bare domain or a whole SIP address. */
    private static String domainOf(String domain) {
        LinphoneAddress address = LinphoneAddress.parse(domain);
        return address != null ? address.getDomain() : domain;
    }
}
