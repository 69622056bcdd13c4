/*
 * Wraps a Linphone core for a client that handles one SIP call at a time and keeps this object as
 * the core's listener. init must run first. After that the owner keeps calling iterate so that the
 * core delivers its callbacks. callState is the hub: an active GSM call or extra SIP calls may
 * consume an event first, and otherwise the call and state are stored and the state drives ring
 * tones, audio mode, volume, recording and a CallLog row, with bus events posted for the UI.
 * Per-call flags are shared by callState, the public getters and the recorder callbacks, which
 * answer or hang up through this class.
 */
package cz.ixnenia.android.hipmo.app.linphone;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.Toast;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.MainActivity;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.database.DatabaseHelper;
import cz.ixnenia.android.hipmo.app.database.model.CallLog;
import cz.ixnenia.android.hipmo.app.database.model.Device;
import cz.ixnenia.android.hipmo.app.interfaces.IMoveScreenShotListener;
import cz.ixnenia.android.hipmo.app.linphone.recorder.CallRecorder;
import cz.ixnenia.android.hipmo.app.linphone.recorder.ICallRecorderListener;
import cz.ixnenia.android.hipmo.app.otto.ActivityChange;
import cz.ixnenia.android.hipmo.app.otto.CallStateChange;
import cz.ixnenia.android.hipmo.app.otto.MoveCallLogSnapshot;
import cz.ixnenia.android.hipmo.app.service.RingBackToneService;
import cz.ixnenia.android.hipmo.app.service.RingerService;
import cz.ixnenia.android.hipmo.app.service.SpeakerService;
import cz.ixnenia.android.utils.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.LinphoneInfoMessage;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.SubscriptionState;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

/**
 * Implements both listener interfaces, so the core and the CallRecorder call back into the same
 * object. Most of the boolean fields are per-call state that callState sets when a call starts and
 * clears when it ends.
 */
public class CallManager implements ICallRecorderListener, LinphoneCoreListener {
    /**
     * Set only in init. It is used for toasts and to build the services, so any callback that
     * shows a toast needs init to have run.
     */
    private Context mContext;

    /**
     * Null until init. Almost every method dereferences it, so calling them before init throws a
     * NullPointerException.
     */
    private LinphoneCore mLinphoneCore;
    private AudioManager mAudioManager;

    /**
     * Last state that got past the GSM and extra-call filters in callState. It is not cleared when
     * a call ends.
     */
    private LinphoneCall.State mState;
    private SipProxy mSipProxy;

    /**
     * True from the incoming-call case until the end handling clears it. It selects between the
     * incoming and outgoing branches of the later states.
     */
    private boolean mIsIncomingCall = false;
    /**
     * Set on connect and reset only when the next call starts. The end handling uses it to keep
     * the connect time as the row's start time.
     */
    private boolean mAlreadyConnectedCall = false;
    /**
     * Reset at the start of each call and set by callStatsUpdated once video bandwidth is seen. It
     * is copied into hasVideoRecord of a missed incoming call.
     */
    private boolean mLastCallVideoStreamEnabled;
    private boolean mIsIncomingEarlyMedia;
    /**
     * Set only for incoming calls. At the end it decides whether stopRecordingCall runs and
     * whether recorder state can mark the call as missed.
     */
    private boolean mShouldUseRecorder = false;
    /**
     * Guards the once-per-call part of the end handling, because more than one end state can reach
     * it for the same call.
     */
    private boolean mIsCallFinished;
    private boolean mIsCallFinishing;
    private boolean mDialPadCall;
    /**
     * False only while an incoming call is ringing; connect, outgoing start and terminateAllCalls
     * set it to true. With a zero call duration, false makes the end handling log the call as
     * missed.
     */
    private boolean mCallReceive;

    private CallRecorder mCallRecorder;

    /**
     * Created when a call starts, saved on connect and saved again at the end. applyIpToHostHack
     * may update it from a background thread.
     */
    private CallLog mLastCallLog;
    /**
     * Remote SIP URI captured when the call starts. applyIpToHostHack reads it after mCurrentCall
     * has been cleared.
     */
    private String mCurrentCallNumber;

    /**
     * Both lists reject entries that are equal to an existing one. They are walked in the end
     * handling and in the stats and recorder callbacks.
     */
    private List<IMoveScreenShotListener> mMoveScreenShotListeners = new ArrayList<>();
    private List<ICallStatsListener> mCallStatsListeners = new ArrayList<>();
    private RingBackToneService mRingBackToneService;
    private RingerService mRingToneService;
    private SpeakerService mLoudSpeakerService;
    private LinphoneCall mCurrentCall;
    /**
     * Playback gain saved by the outgoing branch of case 5 just before it silences playback with
     * -1000. Connect, error and end restore it; if it was never saved, it is restored as 0.
     */
    private float mPlaybackGain = 0;
    private boolean mIsGSMCallActive = false;
    /**
     * Outgoing calls start with false. States 4 and 5 set it, the 3-second check hangs up while it
     * is still false, and the end handling uses it to choose between the ended and generic-error
     * toasts.
     */
    private boolean mIsCalleeReachable = false;
    private boolean mCallStarted = false;
    /**
     * Stops a second final toast: displayStatus or the error case sets it when a declined, busy or
     * error toast has already been shown.
     */
    private boolean mFinalMessageAlreadyShown = false;

    /**
     * Compared with stats.getDownloadBandwidth() in the units the core reports. A video stream
     * above this value counts as received.
     */
    private static final float MIN_VIDEO_DOWNLOAD_BANDWIDTH = 50.f;

    public CallManager() {

    }

    /**
     * Returns false without adding when an equal listener is already present, so a listener
     * registered twice still gets one callback per event.
     */
    public boolean registerMoveScreenShotListener(IMoveScreenShotListener listener) {
        for (IMoveScreenShotListener singleListener: mMoveScreenShotListeners) {
            if (listener.equals(singleListener)) {
                return false;
            }
        }
        mMoveScreenShotListeners.add(listener);
        return true;
    }

    /**
     * List.remove drops one element that is equal to the listener. Passing a listener that was
     * never registered does nothing.
     */
    public void unregisterMoveScreenShotListener(IMoveScreenShotListener listener) {
        mMoveScreenShotListeners.remove(listener);
    }

    public boolean registerCallStatsListener(ICallStatsListener listener) {
        for (ICallStatsListener singleListener: mCallStatsListeners) {
            if (listener.equals(singleListener)) {
                return false;
            }
        }
        mCallStatsListeners.add(listener);
        return true;
    }

    public void unregisterCallStatsListener(ICallStatsListener listener) {
        mCallStatsListeners.remove(listener);
    }

    /**
     * Stays true after the call ends and is reset only when the next call starts, so callers can
     * query it once the call is over.
     */
    public boolean hasLastCallVideoStreamEnabled() {
        return mLastCallVideoStreamEnabled;
    }

    /**
     * Order matters. The core is created with this object as its listener, SipProxy needs the
     * core, and reloadContact needs a core to set the contact on. The recorder and the three sound
     * services are created last, but callState dereferences them, so core callbacks must not be
     * processed until init returns.
     */
    public void init(Context context) throws LinphoneCoreException, IOException {
        mContext = context;

        Log.d("CallManager: init core");
        LinphoneCoreFactory coreFactory = new LinphoneCoreFactory(context);
        mLinphoneCore = coreFactory.createDefaultInstance(this);

        Log.d("CallManager: sipproxy");
        mSipProxy = new SipProxy(mLinphoneCore);
        mSipProxy.reloadRegistration();

        mAudioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));

        reloadContact();
        mCallRecorder = new CallRecorder(mContext);
        mCallRecorder.registerListener(this);
        mRingBackToneService = new RingBackToneService(mContext);
        mRingToneService = new RingerService(mContext);
        mLoudSpeakerService = new SpeakerService(mContext);
    }

    public CallRecorder getCallRecorder() {
        return mCallRecorder;
    }

    public LinphoneCall.State getState() {
        return mState;
    }

    /**
     * Passes the configured registration name as both the display name and the user name. It goes
     * through App.get().getCallManager(), so it acts on the instance the App holds, and that
     * instance needs an initialised core.
     */
    public void reloadContact() {
        String name = App.get().getSettings().getSettingIcuRegName();
        App.get().getCallManager().setPrimaryContact(name, name);
    }

    /**
     * Writes only the core configuration key. acceptCall and callState decide about early media
     * from the app settings instead.
     */
    public void setEarlyMediaEnabled(boolean isEnabled) {
        mLinphoneCore.getConfig().setBool("sip", "incoming_calls_early_media", isEnabled);
    }

    public boolean isIncomingCall() {
        return mIsIncomingCall;
    }

    public void sendDtmf(char dtmf){
        mLinphoneCore.sendDtmf(dtmf);
    }

    /**
     * Sends the digits on a new thread, one at a time, with a 250 ms pause after each, so "123"
     * takes about 750 ms. An interrupt is only printed and the loop goes on to the next digit.
     */
    public void sendDtmf(final char[] dtmf){
        new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < dtmf.length; i++) {
                    sendDtmf(dtmf[i]);
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public void setPrimaryContact(String displayName, String userName) {
        mLinphoneCore.setPrimaryContact(displayName, userName);
    }

    public void destroy() {
        mLinphoneCore.destroy();
    }

    public SipProxy getSipProxy() {
        return mSipProxy;
    }

    public LinphoneCore getLinphoneCore() {
        return mLinphoneCore;
    }

    public SpeakerService getSpeakerService() {
        return mLoudSpeakerService;
    }

    /**
     * Setting mCallReceive disables the zero-duration missed-call branch in the end handling for
     * this call. With userDeclined, the recorder is marked CALL_ALREADY_HANDLED so it does not
     * handle the call itself.
     */
    public void terminateAllCalls(boolean userDeclined) {
        Log.d("Terminate all calls");
        mCallReceive = true;
        if (userDeclined) {
            mCallRecorder.setState(CallRecorder.CallRecorderState.CALL_ALREADY_HANDLED);
        }
        mLinphoneCore.terminateAllCalls();
    }

    public boolean isInComingInvitePending() {
        return mLinphoneCore.isInComingInvitePending();
    }

    /**
     * True only when the core is in a call that is not still a pending incoming invite.
     */
    public boolean isIncalling() {
        return mLinphoneCore.isIncall() && !mLinphoneCore.isInComingInvitePending();
    }

    /**
     * Acts on the core's current call, not on mCurrentCall, and does nothing when there is none.
     * When early media and the SIP proxy are both enabled, callState has already accepted early
     * media with video and a record file, so a plain accept is used. Otherwise the same parameters
     * are set here. Errors are only logged, and the caller is not told.
     */
    public void acceptCall(boolean useAccepted) {
        if(mLinphoneCore.getCurrentCall() != null){
            try {
                if (useAccepted) {
                    mCallRecorder.setState(CallRecorder.CallRecorderState.CALL_ALREADY_HANDLED);
                }
                if (App.get().getSettings().isEarlyMediaEnabled() && App.get().getSettings().isSipProxyEnabled()) {
                    mLinphoneCore.acceptCall(mLinphoneCore.getCurrentCall());
                } else {
                    LinphoneCallParams params = mLinphoneCore.createDefaultCallParameters();
                    params.setVideoEnabled(true);
                    params.setRecordFile(mCallRecorder.getRecordPath(CallRecorder.INCOMING_CALL_RECORD_FILE_NAME));
                    mLinphoneCore.acceptCallWithParams(mLinphoneCore.getCurrentCall(), params);
                }
            } catch (LinphoneCoreException e) {
                Log.e("Error accept call_terminate:", e);
                e.printStackTrace();
            }
        }
    }

    public void mute(boolean enable) {
        mLinphoneCore.muteMic(enable);
    }

    public boolean isMute() {
        return mLinphoneCore.isMicMuted();
    }

    public LinphoneCall getCurrentCall() {
        return mCurrentCall;
    }

    /**
     * Null between calls, because the end handling clears mCurrentCall.
     */
    public String getCurrentSip() {
        return mCurrentCall == null ? null : mCurrentCall.getRemoteAddress().asStringUriOnly();
    }

    public String getCurrentSipUserName() {
        return mCurrentCall == null ? null : mCurrentCall.getRemoteAddress().getUserName();
    }

    /**
     * Clears mDialPadCall before the invite, so the outgoing start case logs fromDialPad as false.
     * It returns false only when one of the core calls throws LinphoneCoreException. The call
     * outcome arrives later through callState.
     */
    public boolean call(String uri) {
        boolean ok = true;
        try {
            mDialPadCall = false;
            LinphoneCallParams params = mLinphoneCore.createDefaultCallParameters();
            params.setVideoEnabled(true);
            params.setRecordFile(mCallRecorder.getRecordPath(CallRecorder.OUTGOING_CALL_RECORD_FILE_NAME));
            mLinphoneCore.inviteAddressWithParams(mLinphoneCore.interpretUrl(uri), params);
        } catch (LinphoneCoreException core) {
            core.printStackTrace();
            ok = false;
        }
        return ok;
    }

    public void setVolume(int percent) {
        // Maps a percentage to a gain fraction, for example 75 gives 0.75 and 0 or below gives 0.
        // There is no upper clamp, so 150 gives 1.5.
        float gain = percent > 0 ? (float) percent / 100 : 0;
        Log.d("Speaker gain: " + gain);
        mLinphoneCore.setPlaybackGain(gain);
    }

    public void setMicVolume(int percent) {
        float gain;
        if (percent <= 0) {
            Log.d("Mic muted");
            // -1000 is the value this class uses as mute; the early-media branch of callState sets
            // the same value.
            gain = -1000;
        } else {
            // Centres 50 percent on a gain of 0, with one unit per 10 percent: 100 gives 5.0, 20
            // gives -3.0 and 55 gives 0.5.
            gain = (float) (percent - 50) / 10;
            Log.d("Mic gain: " + gain);
        }
        mLinphoneCore.setMicrophoneGain(gain);
    }

    public void enableSpeaker(boolean e) {
        mLinphoneCore.enableSpeaker(e);
    }

    public void setVideoWindow(AndroidVideoWindowImpl androidVideoWindow) {
        mLinphoneCore.setVideoWindow(androidVideoWindow);
    }

    public void setPreviewWindow(AndroidVideoWindowImpl androidVideoWindow) {
        mLinphoneCore.setPreviewWindow(androidVideoWindow);
    }

    /**
     * Must be called repeatedly by the owner. The core runs its listener callbacks, including
     * callState, from inside this call, on the caller's thread.
     */
    public void iterate() {
        mLinphoneCore.iterate();
    }

    @Override
    public void authInfoRequested(LinphoneCore core, String realm, String username, String domain) {
        Log.d("CallManager: authInfoRequested " + realm + " / " + username + " / " + domain);
    }

    @Override
    public void callStatsUpdated(LinphoneCore core, LinphoneCall call, LinphoneCallStats stats) {
        try {
            Log.d("CallManager: callStatsUpdated duration>" + call.getDuration() + " BandWidth: " + stats.getDownloadBandwidth() + " Media Type: " + stats.getMediaType());
            if (stats.getDownloadBandwidth() > MIN_VIDEO_DOWNLOAD_BANDWIDTH && stats.getMediaType() == LinphoneCallStats.MediaType.Video) {
                mLastCallVideoStreamEnabled = true;
                Log.d("Video stream should be enabled now!");
                for (ICallStatsListener updateVideoListener : mCallStatsListeners) {
                    updateVideoListener.enableCallVideo(true);
                    updateVideoListener.takeEarlyMediaSnapshot();
                }
            }
        } catch (Exception ex) {
            Log.e("Update stats callback failed:");
            ex.printStackTrace();
        }
    }

    @Override
    public void newSubscriptionRequest(LinphoneCore core, LinphoneFriend friend, String url) {
        Log.d("CallManager: newSubscriptionRequest");
    }

    @Override
    public void notifyPresenceReceived(LinphoneCore core, LinphoneFriend friend) {
        Log.d("CallManager: notifyPresenceReceived");
    }

    @Override
    public void dtmfReceived(LinphoneCore core, LinphoneCall call, int dtmf) {
        Log.d("CallManager: dtmfReceived");
    }

    @Override
    public void notifyReceived(LinphoneCore core, LinphoneCall linphoneCall, LinphoneAddress from, byte[] event) {
        Log.d("CallManager: notifyReceived");
    }

    @Override
    public void transferState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state) {
        Log.d("CallManager: transferState");
    }

    @Override
    public void infoReceived(LinphoneCore core, LinphoneCall call, LinphoneInfoMessage info) {
        Log.d("CallManager: infoReceived");
    }

    @Override
    public void subscriptionStateChanged(LinphoneCore core, LinphoneEvent event, SubscriptionState state) {
        Log.d("CallManager: subscriptionStateChanged");
    }

    @Override
    public void publishStateChanged(LinphoneCore core, LinphoneEvent event, PublishState state) {
        Log.d("CallManager: publishStateChanged");
    }

    @Override
    public void show(LinphoneCore core) {
        Log.d("CallManager: show");
    }

    @Override
    public void displayStatus(LinphoneCore core, String status) {
        Log.d("CallManager: displayStatus: " + status);
        // Matches the exact status text from the core. Setting the flag makes the error and end
        // handling skip their own toast, so a busy callee produces only the busy toast.
        if (status.equals("Call declined.")) {
            mFinalMessageAlreadyShown = true;
            Toast.makeText(mContext, R.string.call_declined, Toast.LENGTH_LONG).show();
        } else if (status.equals("User is busy.")) {
            mFinalMessageAlreadyShown = true;
            Toast.makeText(mContext, R.string.call_outgoing_busy, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void displayMessage(LinphoneCore core, String message) {
        Log.d("CallManager: displayMessage");
    }

    @Override
    public void displayWarning(LinphoneCore core, String warning) {
        Log.d("CallManager: displayWarning");
    }

    @Override
    public void fileTransferProgressIndication(LinphoneCore linphoneCore, LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, int progress) {
        Log.d("CallManager: fileTransferProgressIndication");
    }

    @Override
    public void fileTransferRecv(LinphoneCore core, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size) {
        Log.d("CallManager: fileTransferRecv");
    }

    @Override
    public int fileTransferSend(LinphoneCore core, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size) {
        Log.d("CallManager: fileTransferSend");
        return 0;
    }

    @Override
    public void globalState(LinphoneCore core, LinphoneCore.GlobalState state, String message) {
        Log.d("CallManager: globalState: " + message);
    }

    @Override
    public void registrationState(LinphoneCore core, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
        Log.d("CallManager: registrationState " + message + " " + state + " expire: " + cfg.getExpires());
        // When the alternative proxy mode is on, the stored flag is always false. Otherwise it is
        // true only for RegistrationOk. The raw state object is posted on the bus in both cases.
        boolean isRegistered = state.equals(LinphoneCore.RegistrationState.RegistrationOk);
        if (App.get().getSettings().isMy2nProxyEnabled()) {
            App.get().getSettings().setRegisteredToProxy(false);
        } else {
            App.get().getSettings().setRegisteredToProxy(isRegistered);
        }
        App.get().getBusProvider().post(state);
    }

    @Override
    public void configuringStatus(LinphoneCore core, LinphoneCore.RemoteProvisioningState state, String message) {
        Log.d("CallManager: configuringStatus");
    }

    @Override
    public void messageReceived(LinphoneCore core, LinphoneChatRoom room, LinphoneChatMessage message) {
        Log.d("CallManager: messageReceived");
    }

    /**
     * Writes a MISSED row with start and end set to the current time, built from the call's From
     * address. It looks up the local device for the device name, using an empty string when none
     * is found, and raises the missed-call counter.
     */
    private void addBusyMissingCall(LinphoneCall call) {
        CallLog missingCall = new CallLog();
        missingCall.type = CallLog.CallType.MISSED.ordinal();
        missingCall.timeStampStart = System.currentTimeMillis();
        missingCall.timeStampEnd = System.currentTimeMillis();
        missingCall.remoteIp = call.getCallLog().getFrom().getDomain();
        missingCall.remoteNameSip = call.getCallLog().getFrom().getUserName();
        missingCall.remoteName = call.getCallLog().getFrom().getDisplayName();

        Device localDevice = DatabaseHelper.findDeviceByCallLog(missingCall);
        missingCall.localDeviceName = localDevice != null ? localDevice.getDisplayName() : "";

        Log.dc("Missing call " + missingCall.localDeviceName);
        missingCall.save();
        App.get().getSettings().addMissingCallCount();
    }

    /**
     * Returning true means the event is consumed and callState does nothing more with it. Entry 0
     * of the core's list is left alone.
     */
    private boolean resolveOtherCalls(LinphoneCore linphoneCore, LinphoneCall linphoneCall, LinphoneCall.State state) {
        boolean result = true;
        LinphoneCall[] calls = linphoneCore.getCalls();
        if (calls.length > 1) {
            // log other inits as missing too
            for (int i = 1; i < calls.length; i++) {
                addBusyMissingCall(linphoneCall);
                linphoneCore.terminateCall(calls[i]);
            }
        } else if ((state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.CallReleased) && calls.length >= 1) {
            // an ending call still listed by the core is treated as handled
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns true when an active GSM call takes over the event. SIP calls the core still lists
     * are ended as declined, which marks the recorder as already handled. Once no SIP calls
     * remain, the ended call's CallEnd is consumed too and only CallReleased writes the missed-call
     * row, so one row is written per call rather than one per state.
     */
    private boolean resolveGSMCalls(LinphoneCore linphoneCore, LinphoneCall linphoneCall, LinphoneCall.State state) {
        boolean result = true;
        if (mIsGSMCallActive) {
            LinphoneCall[] sipCalls = linphoneCore.getCalls();
            if (sipCalls.length > 0) {
                // This runs on every event while SIP calls remain, including the end events of
                // those calls, and each time it marks the recorder as already handled.
                terminateAllCalls(true);
            } else {
                if (state == LinphoneCall.State.CallReleased) {
                    addBusyMissingCall(linphoneCall);
                } else if (state != LinphoneCall.State.CallEnd) {
                    // Any other state with no SIP calls left falls through to normal handling in
                    // callState.
                    result = false;
                }
            }
        } else
            result = false;

        return result;
    }

    public boolean isGSMCallActive() {
        return mIsGSMCallActive;
    }

    /**
     * Set from outside this class. While it is true, resolveGSMCalls takes over SIP call events as
     * described above.
     */
    public void setGSMCallActive(boolean gsmCallActive) {
        mIsGSMCallActive = gsmCallActive;
    }

    @Override
    public void callState(LinphoneCore linphoneCore, LinphoneCall linphoneCall, LinphoneCall.State state, String message) {
        // Short-circuit order: the GSM check runs first, and resolveOtherCalls is asked only when
        // the GSM check does not consume the event.
        if (!resolveGSMCalls(linphoneCore, linphoneCall, state) && !resolveOtherCalls(linphoneCore, linphoneCall, state)) {
            Log.d("CallManager: callState: " + message + " / " + state.value());
            // mCurrentCall is updated before the state switch, so getCurrentSip in the start cases
            // returns this call's URI. The local camera is turned off on each handled event.
            mCurrentCall = linphoneCall;
            mState = state;
            mCallRecorder.setCurrentCall(linphoneCall);
            mCurrentCall.enableCamera(false);
            try {
                // For a pending incoming invite, it takes a wake lock and either tells a running
                // MainActivity to switch or starts it. Every other state is posted on the bus as
                // it is. Exceptions here are only logged, so the switch below still runs.
                if (linphoneCore.isInComingInvitePending() && state == LinphoneCall.State.IncomingReceived) {
                    Log.d("CallManager: callState incomingcall ");
                    App.get().acquireWakeLock();
                    if (MainActivity.IS_STARTED) {
                        App.get().getBusProvider().post(new ActivityChange(true, false));
                    } else {
                        MainActivity.startActivity(mContext, true);
                    }
                } else {
                    App.get().getBusProvider().post(state);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("Unexpected exception");
            }
            // Switches on the numeric state value. Only the listed values have handling, and every
            // other state just updates mCurrentCall and mState above.
            switch (state.value()) {
                case 1: // in comming call
                    mFinalMessageAlreadyShown = false;
                    mCallStarted = true;
                    mIsCalleeReachable = true;
                    mIsCallFinished = false;
                    mIsCallFinishing = false;
                    mDialPadCall = false;
                    mAlreadyConnectedCall = false;
                    mCallReceive = false; // means in calling
                    mCurrentCallNumber = getCurrentSip();
                    mLastCallLog = new CallLog();
                    mLastCallLog.type = CallLog.CallType.INCOMING.ordinal();
                    mLastCallLog.remoteIp = linphoneCall.getCallLog().getFrom().getDomain();
                    mLastCallLog.remoteNameSip = linphoneCall.getCallLog().getFrom().getUserName();
                    mLastCallLog.remoteName = linphoneCall.getCallLog().getFrom().getDisplayName();
                    mLastCallLog.fromDialPad = mDialPadCall; // false

                    //EARLY MEDIA LOGIC
                    if(App.get().getSettings().isEarlyMediaEnabled() && (App.get().getSettings().isMy2nProxyEnabled() || App.get().getSettings().isSipProxyEnabled())) {
                        Log.d("CallManager: try accept earlyMedia ");
                        LinphoneCallParams params = mLinphoneCore.createDefaultCallParameters();
                        params.setVideoEnabled(true);
                        params.setRecordFile(mCallRecorder.getRecordPath(CallRecorder.INCOMING_CALL_RECORD_FILE_NAME));
                        boolean result = linphoneCore.acceptEarlyMediaWithParams(linphoneCall, params);
                        Log.d("CallManager: earlyMedia result "+result);
                        mLinphoneCore.setMicrophoneGain(-1000);
                    }

                    mRingToneService.startRinging();
                    App.get().getBackgroundAudioService().moveToRingingState();

                    Log.d("Current call remote " + linphoneCall.getRemoteAddress().asStringUriOnly());

                    mIsIncomingCall = true;
                    // Only incoming calls turn on the recorder logic that the end handling checks.
                    mShouldUseRecorder = true;
                    mLastCallVideoStreamEnabled = false;

                    App.get().getBusProvider().post(new CallStateChange(true, mIsIncomingCall));
                    mCallRecorder.prepareRecordingCall();
                    App.get().acquireWakeLock();
                    setVolume(App.get().getSettings().getSettingVolume());
                    break;

                case 2:// called state. - outgoing call
                    mFinalMessageAlreadyShown = false;
                    mCallStarted = true;
                    mIsCalleeReachable = false;
                    mIsCallFinished = false;
                    mIsCallFinishing = false;
                    mCallReceive = true;
                    mAlreadyConnectedCall = false;

                    mCurrentCallNumber = getCurrentSip();
                    mLastCallLog = new CallLog();
                    mLastCallLog.type = CallLog.CallType.OUTGOING.ordinal();
                    // Outgoing rows take the remote side from the To address, while incoming rows
                    // use From.
                    mLastCallLog.remoteIp = linphoneCall.getCallLog().getTo().getDomain();
                    mLastCallLog.remoteNameSip = linphoneCall.getCallLog().getTo().getUserName();
                    mLastCallLog.remoteName = linphoneCall.getCallLog().getTo().getDisplayName();
                    mLastCallLog.fromDialPad = mDialPadCall;
                    mIsIncomingCall = false;
                    mDialPadCall = false;
                    mLastCallVideoStreamEnabled = false;

                    mRingBackToneService.playRingBackTone();
                    App.get().getBackgroundAudioService().moveToRingingState();
                    Log.d("Current call remote " + linphoneCall.getRemoteAddress().asStringUriOnly());
                    App.get().getBusProvider().post(new CallStateChange(true, mIsIncomingCall));
                    setMicVolume(App.get().getSettings().getSettingMicVolume());
                    setVolume(App.get().getSettings().getSettingVolume());

                    App.get().acquireWakeLock();

                    // hang up if the callee of this call has not shown any sign of life within 3 s
                    Handler reachableTestHandler = new Handler();
                    reachableTestHandler.postDelayed(new Runnable() {
                        public void run() {
                            // The identity check skips the hang-up if a newer call has replaced
                            // mCurrentCall within the 3 seconds, or if the end handling has
                            // already cleared it to null.
                            if (!mIsCalleeReachable && linphoneCall == mCurrentCall) {
                                Log.d("Callee is unreachable");
                                terminateAllCalls(false);
                            } else {
                                Log.d("Callee is reachable");
                            }
                        }
                    }, 3000);
                    break;

                case 5:
                    // For outgoing calls only: marks the callee reachable, saves the current
                    // playback gain and silences playback until connect, error or end restores it.
                    if (!mIsIncomingCall) {
                        mIsCalleeReachable = true;
                        mPlaybackGain = mLinphoneCore.getPlaybackGain();
                        mLinphoneCore.setPlaybackGain(-1000);
                    }
                    break;

                case 4:
                    if (!mIsIncomingCall) {
                        Toast.makeText(mContext, R.string.ringing, Toast.LENGTH_LONG).show();
                        mIsCalleeReachable = true;
                    }
                    break;

                case 16:

                    // Read through isIncomingEarlyMediaActivated. Connect and end clear it.
                    mIsIncomingEarlyMedia = true;
                    mRingBackToneService.stopRingBackTone();
                    break;

                case 7:
                    // Incoming calls start recording 500 ms later on this thread's looper. The
                    // ring-back tone is stopped for both directions.
                    if(mIsIncomingCall)
                    {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                mCallRecorder.startRecordingCall();
                            }
                        }, 500);
                    }
                    mRingBackToneService.stopRingBackTone();
                    break;
                case 6: // connected

                    // Connect: queues an unregister packet, stops ringing, switches background
                    // audio to the call state and puts the audio mode into communication.
                    App.get().getIcuPacketQueueManager().addIcuUnregisterPacket();

                    mRingToneService.stopRinging();
                    App.get().getBackgroundAudioService().setToCallState();
                    App.get().getCallManager().setMicVolume(App.get().getSettings().getSettingMicVolume());
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                    // Scales the voice-call stream by the volume setting. For example, a maximum
                    // of 7 with a setting of 80 gives 5.6, which the cast truncates to 5.
                    float volume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) / 100.0f * App.get().getSettings().getSettingVolume();
                    mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (int)volume, 0);

                    mCallReceive = true;
                    mAlreadyConnectedCall = true;
                    mIsIncomingEarlyMedia = false;
                    long curTime = System.currentTimeMillis();
                    // Start and end are both set to the connect time and saved, so the row exists
                    // during the call. The end handling keeps this start time and overwrites the
                    // end time.
                    mLastCallLog.timeStampStart = curTime;
                    mLastCallLog.timeStampEnd = curTime;
                    mLastCallLog.save();
                    setMicVolume(App.get().getSettings().getSettingMicVolume());
                    App.get().getCallDurationService().startCounting();
                    App.get().getBusProvider().post(new CallStateChange(true, mIsIncomingCall));
                    // Restores the gain saved by the outgoing branch of case 5, undoing the -1000
                    // set there.
                    mLinphoneCore.setPlaybackGain(mPlaybackGain);
                    break;

                case 12:
                    // Error state: marks the call as finishing, shows the generic error toast
                    // unless a final message was already shown, and turns the loudspeaker off.
                    mIsCallFinishing = true;
                    mRingBackToneService.stopRingBackTone();
                    if (!mFinalMessageAlreadyShown) {
                        Toast.makeText(mContext, R.string.call_generic_error, Toast.LENGTH_LONG).show();
                        mFinalMessageAlreadyShown = true;
                    }
                    Log.e("Linphone Error Message: "+message);

                    mLoudSpeakerService.enableLoudSpeaker(false);
                    mLinphoneCore.setPlaybackGain(mPlaybackGain);
                    break;

                case 13:
                case 18:
                    // One timestamp is used for both the missed start and the end time of this
                    // event.
                    long timeStamp = System.currentTimeMillis();
                    Log.d("CallManager: missing call: " + mCallReceive + " / " + mIsIncomingCall + " / " + message);
                    mRingToneService.stopRinging();
                    mRingBackToneService.stopRingBackTone();
                    App.get().getBackgroundAudioService().recoverFromRingingState();
                    App.get().getCallDurationService().stopCounting();

                    mIsCallFinishing = true;
                    // Recording stop, missed-call classification, the recorder reset and the final
                    // toast run once per call. The device lookup, save, listener calls, pruning
                    // and bus event below run on every end event that reaches here.
                    if (!mIsCallFinished) {
                        mIsCallFinished = true;
                        boolean isRecorded = false;
                        if (mShouldUseRecorder) {
                            isRecorded = mCallRecorder.stopRecordingCall(mLastCallLog.getId());
                        }
                        // An unanswered incoming call has mCallReceive false and duration 0, so it
                        // becomes missed. Outgoing calls never set mShouldUseRecorder and have
                        // mCallReceive true, so they stay OUTGOING. An incoming call the recorder
                        // recorded, or left in the announcement or initialized state, is also
                        // logged as missed.
                        if ((!mCallReceive && linphoneCall.getDuration() == 0) || (mShouldUseRecorder &&
                                (isRecorded || (mCallRecorder.getState() == CallRecorder.CallRecorderState.RECORDING_ANNOUCEMENT)
                                        || (mCallRecorder.getState() == CallRecorder.CallRecorderState.INITIALIZED)))) {
                            mLastCallLog.type = CallLog.CallType.MISSED.ordinal();
                            mLastCallLog.timeStampStart = timeStamp;
                            if (mIsIncomingCall) {
                                App.get().getSettings().addMissingCallCount();
                                mLastCallLog.hasVideoRecord = mLastCallVideoStreamEnabled;
                            }
                        }
                        // Reset after the classification above has read the recorder state, so the
                        // next call starts from INITIALIZED.
                        mCallRecorder.setState(CallRecorder.CallRecorderState.INITIALIZED);
                        if (!mFinalMessageAlreadyShown) {
                            if (mIsCalleeReachable) {
                                Toast.makeText(mContext, R.string.call_ended, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mContext, R.string.call_generic_error, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (App.get().getSettings().isMy2nProxyEnabled()) {
                            // Only in the alternative proxy mode. It may later replace the saved
                            // remoteIp with a host name from a background thread.
                            applyIpToHostHack();
                        }
                    }
                    Log.d("CallManager: search " + mLastCallLog.getSipUri());

                    Device device = DatabaseHelper.findDeviceByCallLog(mLastCallLog);
                    mLastCallLog.localDeviceName = device != null ? device.getDisplayName() : "";
                    // Calls that never connected end up with start equal to end, which is zero
                    // length. Connected calls keep their connect time as the start.
                    if (!mAlreadyConnectedCall) {
                        mLastCallLog.timeStampStart = timeStamp;
                    }
					mLastCallLog.timeStampEnd = timeStamp;
                    // The id returned by save is used for the snapshot events below.
                    Long lastCallId = mLastCallLog.save();
                    for (ICallStatsListener callStatsListener : mCallStatsListeners) {
                        callStatsListener.onEndOfCall(mLastCallLog);
                    }
                    Log.d("Delete old data");
                    // Old call-log data is pruned after every finished call, down to the call-log
                    // limit.
                    DatabaseHelper.deleteCallLogAfter(mContext, Settings.CALL_LOG_COUNT_LIMIT);

                    // Each screenshot listener gets its own MoveCallLogSnapshot carrying the saved
                    // row id.
                    if (App.get().getSettings().isAutoSnapshotEnabled()) {
                        for (IMoveScreenShotListener moveScreenShotListener : mMoveScreenShotListeners) {
                            MoveCallLogSnapshot moveCallLogScreenShot = new MoveCallLogSnapshot(lastCallId);
                            moveScreenShotListener.onMoveCallLogSnapshot(moveCallLogScreenShot);
                        }
                    }

                    App.get().getBusProvider().post(new CallStateChange(false, mIsIncomingCall));

                    // Per-call flags are cleared last. Clearing mCurrentCall makes getCurrentSip and
                    // getCurrentSipUserName return null until the next call.
                    mIsIncomingCall = false;
                    mShouldUseRecorder = false;
                    mIsIncomingEarlyMedia = false;
                    mCallStarted = false;
                    mCurrentCall = null;
                    // Speaker off and playback gain restored on every end event, whether or not
                    // the once-per-call block ran.
                    mLoudSpeakerService.enableLoudSpeaker(false);
                    mLinphoneCore.setPlaybackGain(mPlaybackGain);
                    break;
            }
        }
    }

    /**
     * Runs the host lookup off the calling thread on a one-shot HandlerThread. quitSafely after
     * post still lets the task already in the queue run before the looper stops.
     */
    private void applyIpToHostHack() {
        Runnable taskToBack = new Runnable() {
            public void run() {
                // The part after '@' of the start-time URI is compared with each resolved IP of
                // the configured SIP proxy. For "sip:user@host" the compared part is "host".
                int atAt = mCurrentCallNumber.indexOf('@');
                if (atAt >= 0) {
                    String callerProxyAddress = mCurrentCallNumber.substring(atAt + 1);
                    try {
                        InetAddress[] addresses = InetAddress.getAllByName(App.get().getSettings().getSipProxySettings().getSipProxy());
                        for (InetAddress oneAddress: addresses) {
                            String hostAddress = oneAddress.getHostAddress();
                            if (hostAddress.equals(callerProxyAddress)) {
                                // On a match, the row's remoteIp is replaced by the resolved host
                                // name and saved again. Any lookup failure leaves the row
                                // unchanged.
                                mLastCallLog.remoteIp = oneAddress.getHostName();
                                mLastCallLog.save();
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        };

        HandlerThread ipToHostHackThread = new HandlerThread("IpToHostHackThread");
        ipToHostHackThread.start();
        Handler ipToHostHackHandler = new Handler(ipToHostHackThread.getLooper());
        ipToHostHackHandler.post(taskToBack);
        ipToHostHackThread.quitSafely();
    }

    @Override
    public void callEncryptionChanged(LinphoneCore linphoneCore, LinphoneCall linphoneCall, boolean encrypted, String authenticationToken) {
        Log.d("CallManager: callEncryptionChanged");
    }

    @Override
    public void notifyReceived(LinphoneCore linphoneCore, LinphoneEvent linphoneEvent, String eventName, LinphoneContent linphoneContent) {
        Log.d("CallManager: notifyReceived");
    }

    @Override
    public void isComposingReceived(LinphoneCore linphoneCore, LinphoneChatRoom linphoneChatRoom) {
        Log.d("CallManager: isComposingReceived");
    }

    @Override
    public void ecCalibrationStatus(LinphoneCore linphoneCore, LinphoneCore.EcCalibratorStatus ecCalibratorStatus, int delayMs, Object data) {
        Log.d("CallManager: ecCalibrationStatus");
    }

    @Override
    public void uploadProgressIndication(LinphoneCore linphoneCore, int offset, int total) {
        Log.d("CallManager: uploadProgressIndication");
    }

    @Override
    public void uploadStateChanged(LinphoneCore linphoneCore, LinphoneCore.LogCollectionUploadState logCollectionUploadState, String info) {
        Log.d("CallManager: uploadStateChanged");
    }

    public boolean isIncomingEarlyMediaActivated() {
        return mIsIncomingEarlyMedia;
    }

    public boolean isCallFinished() {
        // True from the first end event until the next call starts.
        return mIsCallFinished;
    }

    public boolean isCallConnected() {
        // Stays true after the call ends; only the next call's start resets it.
        return mAlreadyConnectedCall;
    }

    public boolean isCallFinishing() {
        return mIsCallFinishing;
    }

    public boolean isCallStarted() {
        // Set when a call starts and cleared by the end handling.
        return mCallStarted;
    }

    @Override
    public void onRecorderStartRequest() {
        // The recorder answers the call itself, so false leaves the recorder's state unchanged.
        acceptCall(false);
    }

    @Override
    public void onRecorderStopRequest() {
        // false does not mark the recorder as handled, so the end handling still uses the recorder
        // state to decide whether the call was missed.
        terminateAllCalls(false);
    }

    @Override
    public void onUserSoundPlaybackStart() {
        // Asks every stats listener to mute the microphone while the recorder plays its sound.
        for (ICallStatsListener updateVideoListener : mCallStatsListeners) {
            updateVideoListener.muteMicrophone(true);
        }
    }

    @Override
    public void onUserSoundPlaybackStop() {
    }

    @Override
    public void onToneSoundPlaybackStart() {

    }

    @Override
    public void onToneSoundPlaybackStop() {

    }

    @Override
    public void onCallRecordStart() {
        // Feedback when the recorder reports that recording started or stopped.
        Toast.makeText(mContext, R.string.recording, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCallRecordStop() {
        Toast.makeText(mContext, R.string.recording_finished, Toast.LENGTH_SHORT).show();
    }
}
