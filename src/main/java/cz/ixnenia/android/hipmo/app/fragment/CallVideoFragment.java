/*
 * Shows one door device during calls and idle preview: it resolves which device to show, drives
 * the call buttons, the speaker route and the video surfaces, and reacts to call state events.
 * update picks the device from the arguments, a saved backup device, the current SIP address or a
 * newly saved unknown device, then lays out the surfaces for its type and, for HELIOS devices,
 * starts a multicast or unicast stream player depending on settings. Call state and headset events
 * arrive through the app bus and drive callStateChange and the speaker handlers, while button and
 * popup clicks go through CallManager, DtmfService or the HELIOS REST manager. Shared state such
 * as mDevice, mListen, mIsInPrivateCall and mSelectedSpeaker is read by all of these paths, and
 * the hide, stop and deactivation paths stop the streams and end calls.
 */
package cz.ixnenia.android.hipmo.app.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.activeandroid.query.Select;
import com.squareup.otto.Subscribe;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.MainActivity;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.database.DatabaseHelper;
import cz.ixnenia.android.hipmo.app.database.model.CallLog;
import cz.ixnenia.android.hipmo.app.database.model.Device;
import cz.ixnenia.android.hipmo.app.database.model.Device.DeviceType;
import cz.ixnenia.android.hipmo.app.database.model.DialpadDevice;
import cz.ixnenia.android.hipmo.app.database.model.HeliosDevice;
import cz.ixnenia.android.hipmo.app.database.model.IcuDevice;
import cz.ixnenia.android.hipmo.app.database.model.ProxyDevice;
import cz.ixnenia.android.hipmo.app.database.model.UnknownDevice;
import cz.ixnenia.android.hipmo.app.interfaces.IBackPressButtonCallback;
import cz.ixnenia.android.hipmo.app.interfaces.ICallDurationChangeListener;
import cz.ixnenia.android.hipmo.app.interfaces.IMoveScreenShotListener;
import cz.ixnenia.android.hipmo.app.linphone.CallManager;
import cz.ixnenia.android.hipmo.app.linphone.ICallStatsListener;
import cz.ixnenia.android.hipmo.app.net.rest.HeliosApiManagerFactory;
import cz.ixnenia.android.hipmo.app.net.rest.HeliosRestApiCallback;
import cz.ixnenia.android.hipmo.app.net.rest.HeliosRestApiManager;
import cz.ixnenia.android.hipmo.app.net.rest.models.Result;
import cz.ixnenia.android.hipmo.app.net.rest.models.ResultBase;
import cz.ixnenia.android.hipmo.app.net.rest.models.SwitchCaps;
import cz.ixnenia.android.hipmo.app.net.rest.models.SwitchCtrl;
import cz.ixnenia.android.hipmo.app.otto.BluetoothAudioHeadsetStateChange;
import cz.ixnenia.android.hipmo.app.otto.CallDuration;
import cz.ixnenia.android.hipmo.app.otto.CallStateChange;
import cz.ixnenia.android.hipmo.app.otto.ChangeCallState;
import cz.ixnenia.android.hipmo.app.otto.HeadphonesPlugStateChange;
import cz.ixnenia.android.hipmo.app.otto.HomeButtonPressed;
import cz.ixnenia.android.hipmo.app.otto.MoveCallLogSnapshot;
import cz.ixnenia.android.hipmo.app.otto.PrivateCall;
import cz.ixnenia.android.hipmo.app.player.ActiveMedia;
import cz.ixnenia.android.hipmo.app.player.IPlayer;
import cz.ixnenia.android.hipmo.app.player.OnVideoActionListener;
import cz.ixnenia.android.hipmo.app.player.PlayerStatus;
import cz.ixnenia.android.hipmo.app.player.UnicastVideoPlayer;
import cz.ixnenia.android.hipmo.app.player.VideoStreamPlayer;
import cz.ixnenia.android.hipmo.app.service.BluetoothAudioService;
import cz.ixnenia.android.hipmo.app.service.DeactivationService;
import cz.ixnenia.android.hipmo.app.service.DtmfService;
import cz.ixnenia.android.hipmo.app.service.IDeactivable;
import cz.ixnenia.android.hipmo.app.service.SnapshotService;
import cz.ixnenia.android.hipmo.app.widget.CheckableImageView;
import cz.ixnenia.android.hipmo.app.widget.SurfaceViewFixAspect;
import cz.ixnenia.android.utils.Log;
import cz.ixnenia.android.utils.Time;
import cz.ixnenia.android.utils.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.linphone.core.LinphoneCall;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CallVideoFragment extends Fragment implements IBackPressButtonCallback,
    ICallDurationChangeListener, IMoveScreenShotListener, ICallStatsListener, OnVideoActionListener,
    IDeactivable {

  /*
    Key for the device ID.
   */
  public static final String ARG_PARAM_DEVICE_ID = "deviceId";
  /*
   * holds intent key/param for carrying SIP Uri for any fragment.
   */
  public static final String ARG_SIP_URI = "sipURI";
  /*
   * holds intent key/param for carrying Device Type for any fragment.
   */
  public static final String ARG_PARAM_TYPE = "deviceType";
  /*
   * holds intent key/param from CallLog of recent call fragment
   */
  public static final String ARG_FROM_CALL_LOG = "fromCallLog";
  /*
   * holds intent key/param from dial pad
   */
  public static final String ARG_FROM_DIAL_PAD = "fromDialPad";
  /**
   * holds intent key/param for an incoming call
   */
  public static final String ARG_INCOMING_CALL = "incomingCall";
  // last shown device, reused when the view is created again
  public static Device sBackupDevice;
  /**
   * Delay in milliseconds between video checker runs, 5000 meaning one check every 5 seconds.
   */
  private static long VIDEO_CHECKER_TIMEOUT = 5000;
  /**
   * Views bound by ButterKnife.inject in onCreateView; they are null again after ButterKnife.reset
   * in onDestroyView.
   */
  @InjectView(R.id.muticastVideoSurface) SurfaceViewFixAspect mMulticastVideoSurface;
  @InjectView(R.id.unicastVideoSurface) SurfaceViewFixAspect mUnicastVideoSurface;
  @InjectView(R.id.videoSurfaceGL) GLSurfaceView mCallVideoSurfaceGL;
  @InjectView(R.id.btnListen) CheckableImageView mBtnListen;
  @InjectView(R.id.btnTerminate) ImageView mBtnTerminate;
  @InjectView(R.id.btnOpen) ImageButton mBtnOpen;
  @InjectView(R.id.btnSpeaker) ImageButton mBtnSpeaker;
  @InjectView(R.id.btnCall) ImageView mBtnCall;
  @InjectView(R.id.btnMute) CheckableImageView mBtnMute;
  @InjectView(R.id.btnMutePushToTalk) CheckableImageView mBtnMutePushToTalk;
  /**
   * Optional, so reloadTitle can only write to it when the layout defines the state view.
   */
  @Optional @InjectView(R.id.state) TextView mStateText;
  @InjectView(R.id.progressBarLayout) FrameLayout mProgressBarLayout;
  @InjectView(R.id.privateCall) TextView mPrivateCall;
  @InjectView(R.id.placeholder) ImageView mPanak;
  // Device info
  private long mDeviceId;
  /**
   * Title fallback used by getDeviceName when neither the device nor the current SIP gives a name.
   */
  private String mName = "";
  private Device mDevice;
  /**
   * Ordinal of Device.DeviceType for mDevice, or -1 while update has not resolved a type.
   */
  private int mDeviceType;
  /**
   * Whether the user asked to hear the multicast stream audio; listen flips it and
   * playStreamedVideo applies it to the player.
   */
  private boolean mListen = false;
  /**
   * Text shown next to the caller name, such as ringing or the call duration; empty means only the
   * name is shown.
   */
  private String mState = "";
  private LinphoneCall.State mLastCallState;
  private boolean mIsInPrivateCall;
  /**
   * True only for the duration of the update call inside onCreateView, which makes update reuse
   * sBackupDevice instead of parsing the arguments again.
   */
  private boolean mViewCreated = false;
  private boolean mIsIncomingCall;
  /**
   * Set when update dials a HELIOS device reached through a My2n proxy entry; the connected-call
   * branch then starts with the microphone muted.
   */
  private boolean mIsMy2nHeliosDevice = false;
  private Menu mMenu;
  /**
   * Holds whichever popup was shown last, whether the speaker, open or switch popup, so dismissing
   * it only affects the most recent one.
   */
  private PopupWindow mPopupWindow;
  /**
   * Holds the enabled video stream status.
   */
  private boolean mVideoPreviewStarted = false;
  /**
   * Regularly check on whether the enabled video stream started to
   * stream.
   */
  private Handler mVideoCheckerHandler = new Handler();
  /**
   * Repeats every VIDEO_CHECKER_TIMEOUT while streamed video is enabled and the decoder has not
   * reported a start, showing a toast each round; onMediaDecoderStart sets mVideoPreviewStarted,
   * and the next run then stops the loop.
   */
  private Runnable mVideoChecker = new Runnable() {
    @Override public void run() {
      if (!mVideoPreviewStarted && mDevice != null && mDevice
          .isStreamedVideoEnabled()) {
        Toast.makeText(getActivity(), R.string.obtaining_video_stream,
            Toast.LENGTH_SHORT).show();
        startVideoChecker();
      } else {
        stopVideoChecker();
      }
    }
  };
  /**
   * Current audio route; setSelectedSpeaker updates it together with the speaker icon.
   */
  private SelectedSpeaker mSelectedSpeaker;
  /**
   * Maps each route to its group of alternatives; filled once by initSelectedSpeakerModel in the
   * constructor and read by the speaker popup.
   */
  private Map<SelectedSpeaker, SelectedSpeakerResourceGroup> mSelectedSpeakerResourceGroupMapping;
  /**
   * Manager for call stuff.
   */
  private CallManager mCallManager;
  /**
   * Implements snapshot related stuff.
   */
  private SnapshotService mSnapshotService;
  private DtmfService mDtmfService;
  /**
   * Listens back to this fragment through onDeactivation; the listener is registered in the
   * constructor and onShow and removed in onHide.
   */
  private DeactivationService mDeactivationService;
  /**
   * Multicast video stream player.
   */
  private IPlayer mVideoStreamPlayer;
  /**
   * Unicast video stream player.
   */
  private IPlayer mUnicastStreamPlayer;
  /**
   * Helios Rest API Manager.
   */
  private HeliosRestApiManager mHeliosRestApiManager;
  /**
   * Wraps the GL surface; its callbacks hand the rendering window to CallManager.
   */
  private AndroidVideoWindowImpl mWindow;
  private BluetoothAudioService mBluetoothAudioService;

  /**
   * Registers with the app-wide CallManager (until onDestroy) and builds the services and the
   * multicast player as soon as the instance exists, before any view or activity.
   */
  public CallVideoFragment() {

    mCallManager = App
        .get()
        .getCallManager();
    mCallManager
        .registerMoveScreenShotListener(this);

    mCallManager
        .registerCallStatsListener(this);
    mSnapshotService = new SnapshotService();
    mDtmfService = new DtmfService();

    mDeactivationService = new DeactivationService();
    // don't forget set listener due to catching deactivation callback.
    mDeactivationService
        .registerListener(this);

    // player types
    mVideoStreamPlayer = new VideoStreamPlayer(getActivity());
    mVideoStreamPlayer
        .setListener(this);

    mBluetoothAudioService = new BluetoothAudioService();
    // Builds the speaker mapping before any button handler can read it.
    initSelectedSpeakerModel();
  }

  /**
   * Use this factory method to create a new instance of this fragment using
   * the provided parameters.
   *
   * @param deviceId id of the device to show
   * @return A new instance of fragment CallVideoFragment.
   */
  public static CallVideoFragment newInstance(Long deviceId) {

    // When deviceId is null the bundle stays empty; update then finds no known key, reads id 0 and
    // falls back to sBackupDevice.
    CallVideoFragment call = new CallVideoFragment();

    Bundle args = new Bundle();
    if (deviceId != null) {
      args
          .putLong(ARG_PARAM_DEVICE_ID, deviceId);
    }
    call
        .setArguments(args);
    return call;
  }

  /**
   * Creates a new instance with the given extras.
   *
   * @param extras to get the real device
   * @return A new instance of fragment CallVideoFragment.
   */
  public static CallVideoFragment newInstance(Bundle extras) {

    // Null extras leave the arguments unset, so update receives null and skips straight to
    // resolving the device from the current SIP address.
    CallVideoFragment call = new CallVideoFragment();
    if (extras != null) {
      call
          .setArguments(extras);
    }
    return call;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // Views are injected first because every later step, including update, writes to them.
    View view = inflater
        .inflate(R.layout.fragment_call_video, container, false);

    ButterKnife
        .inject(this, view);


    // deactivate service
    view
        .setOnClickListener(new View.OnClickListener() {
          // Touching the background uses the same deactivation rule as update and onShow: reset it
          // normally, stop it while an incoming invite waits for an answer.
          @Override public void onClick(View v) {

            if (!App.get().getCallManager().isInComingInvitePending()) {
              mDeactivationService
                  .resetDeactivation();
            } else {
              mDeactivationService
                  .stopDeactivation();
            }
          }
        });
    // init speaker button
    selectSelectedSpeaker();

    initWindow();

    // The flag is raised only around this update call so its first branch can reuse sBackupDevice
    // when the view is recreated.
    mViewCreated = true;
    update(getArguments());
    mViewCreated = false;
    Log.d("CallVideoFragment create view");
    onShow();
    return view;
  }

  /**
   * CallManager holds the video window only while its rendering surface exists and gets null once
   * the surface is destroyed; preview surface events are ignored.
   */
  private void initWindow() {
    // OpenGLES2 view for video
    mWindow = new AndroidVideoWindowImpl(mCallVideoSurfaceGL, null, new AndroidVideoWindowImpl.VideoWindowListener() {
      @Override
      public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
        mCallManager
            .setVideoWindow(vw);
      }

      @Override
      public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
        mCallManager
            .setVideoWindow(null);
      }

      @Override
      public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {

      }

      @Override
      public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {

      }
    });
  }

  /**
   * Without setHasOptionsMenu, onCreateOptionsMenu never runs and mMenu stays null, which hides
   * nothing in showSnapshotButton.
   */
  @Override public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  /**
   * Toggles from CallManager's current mute state rather than the button's checked state, so the
   * two cannot drift apart; it does nothing in a private call or when push-to-talk is enabled.
   */
  @OnClick(R.id.btnMute)
  public void mute() {
    Log.d("CallVideoFragment on click mute: " + mIsInPrivateCall);

    if (!mIsInPrivateCall && !App.get().getSettings().isReallyPushToTalkEnabled()) {

      boolean muted = !mCallManager
          .isMute();
      mCallManager
          .mute(muted);
      mBtnMute
          .setChecked(muted);
    }
  }


  /**
   * Same guard as mute, so in push-to-talk mode clicks do nothing and the touch listener installed
   * by callStateChange drives muting instead.
   */
  @OnClick(R.id.btnMutePushToTalk)
  public void mutePushToTalk() {
    Log.d("CallVideoFragment on click mute push to talk: " + mIsInPrivateCall);

    if (!mIsInPrivateCall && !App.get().getSettings().isReallyPushToTalkEnabled()) {

      boolean muted = !mCallManager
          .isMute();
      mCallManager
          .mute(muted);
      mBtnMutePushToTalk
          .setChecked(muted);
    }
  }

  /**
   * Left empty; setOpenButtons installs the real open handler over the one bound to this method.
   */
  @OnClick(R.id.btnOpen)
  public void open() {

  }

  /**
   * Toggles listening; audio of the multicast player is disabled while not listening.
   * Does nothing during a private call.
   */
  @OnClick(R.id.btnListen)
  public void listen() {

    // With mListen true the multicast player plays audio; for example a first tap sets mListen
    // true and calls disableAudio(false).
    if (!mIsInPrivateCall) {
      mListen = !mListen;
      mBtnListen.setChecked(mListen);

      if (mVideoStreamPlayer != null) {
        mVideoStreamPlayer
            .disableAudio(!mListen);
      }
    }
  }

  /**
   * Wraps call with delay.
   *
   * @param delay in ms.
   */
  public void callDelayed(long delay) {

    // The handler is bound to the caller's looper; call() runs after the delay and reads mDevice
    // and the call state at that moment, not at scheduling time.
    Handler handler = new Handler();
    handler
        .postDelayed(new Runnable() {
          @Override public void run() {

            call();
          }
        }, delay);
  }

  @OnClick(R.id.btnCall)
  public void call() {
    // A pending incoming invite takes priority and is accepted; otherwise a new call is placed
    // only outside a private call, with a known device and no call already started.
    if (mCallManager.isInComingInvitePending()) {
      mCallManager.acceptCall(true);
    } else if (!mIsInPrivateCall && mDevice != null && !mCallManager.isCallStarted()) {
      String sip = mDevice.getSipForCall();

      Log.d("CallVideoFragment call " + sip);

      // On a missing SIP the rotation lock and overlay that update set for the delayed call are
      // released before the error toast.
      if (sip == null || sip.isEmpty()) {
        lockScreenRotation(false);
        showOverlay(false);

        Toast.makeText(getActivity(), R.string.device_not_found, Toast.LENGTH_LONG)
            .show();
        Log.e("Invalid sip uri: " + sip);
      } else {

        // CallManager.call reports failure through its return value; the same cleanup applies.
        if (!mCallManager.call(sip)) {
          lockScreenRotation(false);
          showOverlay(false);
          Toast.makeText(getActivity(), R.string.call_generic_error, Toast.LENGTH_LONG)
              .show();
        }
      }
    }
  }

  @OnClick(R.id.btnTerminate)
  public void callTerminate() {

    mCallManager
        .terminateAllCalls(true);
  }

  /**
   * UI stuff for video surface view change
   *
   * @param isShowRtpView whether to show the RTP stream surface
   */
  public void changeVideoSurfaceView(boolean isShowRtpView) {

    // Chooses between the RTP surfaces, the GL surface and the placeholder; ICU devices and a null
    // device always get the placeholder.
    if (mDeviceType != DeviceType.ICU
        .ordinal() && mDevice != null) {

      if (isShowRtpView) {
        // The multicast setting decides which of the two RTP surfaces is shown.
        if (App.get().getSettings().isMulticastEnabled()) {
          mMulticastVideoSurface.setVisibility(View.VISIBLE);
        } else {
          mUnicastVideoSurface.setVisibility(View.VISIBLE);
        }
        mCallVideoSurfaceGL.setVisibility(View.INVISIBLE);
        mPanak.setVisibility(View.GONE);
      } else {
        // decide what to show (rtp image or gl view)
        if (mCallManager.hasLastCallVideoStreamEnabled() || mDevice
            .isStreamedVideoEnabled()) {

          mMulticastVideoSurface
              .setVisibility(View.INVISIBLE);
          mUnicastVideoSurface
              .setVisibility(View.INVISIBLE);
          mCallVideoSurfaceGL.setVisibility(View.VISIBLE);
          mPanak.setVisibility(View.GONE);
        } else {
          // send icu unregister packet
          App.get().getIcuPacketQueueManager().addIcuUnregisterPacket();

          mMulticastVideoSurface
              .setVisibility(View.INVISIBLE);
          mUnicastVideoSurface
              .setVisibility(View.INVISIBLE);
          mCallVideoSurfaceGL.setVisibility(View.INVISIBLE);
          mPanak.setVisibility(View.VISIBLE);
        }
      }
    } else {

      mMulticastVideoSurface
          .setVisibility(View.INVISIBLE);
      mUnicastVideoSurface
          .setVisibility(View.INVISIBLE);
      mCallVideoSurfaceGL.setVisibility(View.INVISIBLE);
      mPanak.setVisibility(View.VISIBLE);
    }

  }

  /**
   * Bus subscriber that switches on the numeric LinphoneCall.State value; the last state is stored
   * but nothing in this class reads it.
   */
  @Subscribe
  public void callStateChange(LinphoneCall.State state) {

    mLastCallState = state;
    Log.d("CallVideoFragment receive state change : " + state.toString() + " / " + state.value());


    // Path of the temporary large snapshot under the app's files directory; the ringing branch
    // deletes it and the auto-snapshot branch writes it.
    String tempSnapshotFilePath = getActivity().getFilesDir() + "/thumbs/" + Settings
        .getBigSnapShotFileName("jpeg");

    switch (state.value()) {
      // incoming call
      case 1:
        stopVideoChecker();
        // deactivation service
        mDeactivationService
            .stopDeactivation();

        // Each call start locks rotation, shows the overlay and holds a wake lock; the branch at
        // the end of this switch releases the lock and overlay again.
        lockScreenRotation(true);
        showOverlay(true);
        App.get()
            .acquireWakeLock();
        // show incoming call buttons
        showButtonGroup(ButtonGroup.BUTTON_GROUP_INCOMING_CALL);
        mState = getString(R.string.ringing);
        reloadTitle();
        // delete snapshot
        mSnapshotService
            .deleteSnapshot(tempSnapshotFilePath);

        // select speaker
        setSelectedSpeaker(mSelectedSpeaker);
        break;
      // outgoing call
      case 2:
      // These two values share the outgoing handling.
      case 4:

        stopVideoChecker();
        // deactivation service
        mDeactivationService
            .stopDeactivation();

        setSelectedSpeaker(mSelectedSpeaker);

        lockScreenRotation(true);
        showOverlay(true);

        App.get()
            .acquireWakeLock();
        // show only terminate in case of outgoing call
        showButtonGroup(ButtonGroup.BUTTON_GROUP_CALL_OUTGOING);
        reloadTitle();
        break;
      // These two values show call video on the GL surface if the device or last call has any, and
      // hide the loading indicator.
      case 5:
      case 16:
        changeVideoSurfaceView(false);
        setSelectedSpeaker(mSelectedSpeaker);

        mProgressBarLayout.setVisibility(View.INVISIBLE);

        if (App.get()
            .getSettings()
            .isAutoSnapshotEnabled()) {
          takeEarlyMediaSnapshot();
        }
        break;
      // Connected call: the route is recomputed, the in-call buttons are shown and the microphone
      // starts muted or open depending on push-to-talk.
      case 6:

        App.get()
            .acquireWakeLock();

        selectSelectedSpeaker();
        showButtonGroup(ButtonGroup.BUTTON_GROUP_CALL);

        changeVideoSurfaceView(false);


        if (App.get().getSettings().isReallyPushToTalkEnabled()) {
          muteMicrophone(true);

          // The microphone is open only while a finger is down on the button; returning false lets
          // the view keep its normal press and click handling.
          mBtnMutePushToTalk.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
              if (event.getAction() == MotionEvent.ACTION_DOWN) {
                muteMicrophone(false);
              } else if (event.getAction() == MotionEvent.ACTION_UP) {
                muteMicrophone(true);
              }
              return false;
            }
          });
        } else {
          // Calls placed for mIsMy2nHeliosDevice start muted; other calls start with the
          // microphone open.
          if (mIsMy2nHeliosDevice) {
            muteMicrophone(true);
          } else {
            muteMicrophone(false);
          }
        }

        stopVideoChecker();
        reloadTitle();

        mProgressBarLayout.setVisibility(View.INVISIBLE);

        // send delayed dtmf
        mDtmfService
            .sendDelayedDtmf(mDevice, 2000);
        break;
      // With auto snapshot enabled a snapshot is taken 2000 ms later into the temporary path.
      case 7:
        App.get()
            .acquireWakeLock();
        if (App.get()
            .getSettings()
            .isAutoSnapshotEnabled()) {
          mSnapshotService
              .takeSnapshotDelayed(tempSnapshotFilePath, 2000);
        }
        break;
      // Ends all calls, then re-enters this method with CallEnd so that state's cleanup runs in
      // the same pass before the title is cleared.
      case 12:
        // stop deactivation service
        mDeactivationService.stopDeactivation();

        mCallManager
            .terminateAllCalls(false);

        callStateChange(LinphoneCall.State.CallEnd);

        resetTitleState();
        break;
      // Relies on mDevice being set, which update ensures.
      case 13:
        mIsMy2nHeliosDevice = false;
        mCallVideoSurfaceGL.setVisibility(View.INVISIBLE);
        // Non-HELIOS devices go back to the placeholder; HELIOS devices stop a playing stream and
        // call enableCallVideo to start the idle preview again.
        if (mDevice
            .getDeviceType() != DeviceType.HELIOS) {
          // hide progress loading state and show panak
          mProgressBarLayout.setVisibility(View.INVISIBLE);
          mPanak.setVisibility(View.VISIBLE);

        } else {
          // on call end show again video surface
          mCallVideoSurfaceGL.setVisibility(View.VISIBLE);

          if (App.get().getSettings().isMulticastEnabled()) {
            if (mVideoStreamPlayer != null && mVideoStreamPlayer.getStreamerStatus() == PlayerStatus.PLAYING) {
              stopStreamedPlay();
            }
          } else {
            if (mUnicastStreamPlayer != null && mUnicastStreamPlayer.getStreamerStatus() == PlayerStatus.PLAYING) {
              stopStreamedPlay();
            }
          }
          enableCallVideo();
        }

        // Returns to the idle buttons with listening and muting cleared, so the next call starts
        // unmuted.
        showButtonGroup(ButtonGroup.BUTTON_GROUP_IDLE);

        mBtnListen
            .setChecked(false);
        mListen = false;
        muteMicrophone(false);

        // hide doorbell dialog
        ((MainActivity) getActivity()).hideDoorBellDialog();

        mDeactivationService
            .resetDeactivation();

        resetTitleState();
        break;
      // Releases the rotation lock and overlay, and resets DtmfService so armed tones are not sent
      // on a later call.
      case 18:
        mIsMy2nHeliosDevice = false;
        resetTitleState();

        mDeactivationService.resetDeactivation();

        lockScreenRotation(false);
        showOverlay(false);

        // UNKNOWN devices have no open action, so the open button is hidden.
        if (mDevice.getDeviceType() == Device.DeviceType.UNKNOWN) {
          mBtnOpen.setVisibility(View.INVISIBLE);
        }
        mDtmfService.reset();
        break;
    }
  }

  private void resetTitleState() {
    mState = "";
    reloadTitle();
  }

  /**
   * Stamps the device's display name into the finished call's log row and saves it; UNKNOWN
   * devices and a null device leave the row as it is.
   */
  @Override
  public void onEndOfCall(CallLog lastCallLog) {

    if (mDevice != null && mDevice.getDeviceType() != DeviceType.UNKNOWN) {
      lastCallLog.localDeviceName = mDevice
          .getDisplayName();
      lastCallLog.save();
    }
  }

  @Override public void takeEarlyMediaSnapshot() {

    mSnapshotService
        .takeEarlyMediaSnapshot(2500);
  }

  /**
   * Moves the call-log snapshot only when some video was available, from the device's stream
   * setting or from the last call.
   */
  @Override
  public void onMoveCallLogSnapshot(MoveCallLogSnapshot moveSnapshot) {

    if (mDevice != null && (mDevice
        .isStreamedVideoEnabled() || App
        .get()
        .getCallManager()
        .hasLastCallVideoStreamEnabled())) {
      mSnapshotService
          .onMoveCallLogSnapshot(moveSnapshot);
    }

  }

  /**
   * At most one mute control is visible: the push-to-talk button in push-to-talk mode, the toggle
   * otherwise, neither when hidden.
   */
  public void showMuteButton(int visibility) {
    if (visibility == View.VISIBLE) {
      if (App.get().getSettings().isReallyPushToTalkEnabled()) {
        mBtnMute.setVisibility(View.INVISIBLE);
        mBtnMutePushToTalk.setVisibility(View.VISIBLE);
      } else {
        mBtnMute.setVisibility(View.VISIBLE);
        mBtnMutePushToTalk.setVisibility(View.INVISIBLE);
      }
    } else {
      mBtnMute.setVisibility(View.INVISIBLE);
      mBtnMutePushToTalk.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Sets each button's base visibility for the group, then applies device rules in order, later
   * rules overriding earlier ones; mDevice must be set. For example a PROXY in BUTTON_GROUP_IDLE
   * hides all video surfaces and shows mPanak.
   */
  public void showButtonGroup(ButtonGroup buttonGroup) {
    Log.d("CallVideoFragment Button group " + buttonGroup);
    switch (buttonGroup) {
      case BUTTON_GROUP_INCOMING_CALL:
        mBtnCall.setVisibility(View.VISIBLE);
        mBtnTerminate.setVisibility(View.VISIBLE);
        mBtnListen.setVisibility(View.INVISIBLE);
        showMuteButton(View.INVISIBLE);
        break;
      case BUTTON_GROUP_CALL:
        mBtnCall.setVisibility(View.INVISIBLE);
        mBtnTerminate.setVisibility(View.VISIBLE);
        mBtnListen.setVisibility(View.INVISIBLE);
        showMuteButton(View.VISIBLE);
        break;
      case BUTTON_GROUP_CALL_OUTGOING:
        mBtnCall.setVisibility(View.INVISIBLE);
        mBtnTerminate.setVisibility(View.VISIBLE);
        mBtnListen.setVisibility(View.INVISIBLE);
        showMuteButton(View.INVISIBLE);
        break;
      case BUTTON_GROUP_IDLE:
        mBtnCall.setVisibility(View.VISIBLE);
        mBtnTerminate.setVisibility(View.INVISIBLE);
        mBtnListen.setVisibility(View.VISIBLE);
        showMuteButton(View.INVISIBLE);
        break;
      case BUTTON_GROUP_RINGING:
        mBtnCall.setVisibility(View.VISIBLE);
        mBtnTerminate.setVisibility(View.VISIBLE);
        mBtnListen.setVisibility(View.INVISIBLE);
        showMuteButton(View.INVISIBLE);
        break;

    }

    if (mDevice.getDeviceType() == DeviceType.ICU) {
      mBtnOpen.setVisibility(View.INVISIBLE);
    } else {
      mBtnOpen.setVisibility(View.VISIBLE);
    }

    mBtnSpeaker.setVisibility(View.VISIBLE);

    // Only HELIOS devices keep the listen button, and below it only with multicast enabled.
    if (mDevice.getDeviceType() != DeviceType.HELIOS) {
      mBtnListen.setVisibility(View.INVISIBLE);
    }

    if (mDevice.getDeviceType() == DeviceType.PROXY && buttonGroup == ButtonGroup.BUTTON_GROUP_IDLE) {

      mCallVideoSurfaceGL.setVisibility(View.INVISIBLE);
      mMulticastVideoSurface.setVisibility(View.INVISIBLE);
      mUnicastVideoSurface.setVisibility(View.INVISIBLE);
      mPanak.setVisibility(View.VISIBLE);
    }

    // show panak for icu, unknown device or when the last call had no video stream
    if (mDevice.getDeviceType() == DeviceType.ICU || mDevice.getDeviceType() == DeviceType.UNKNOWN || !mCallManager.hasLastCallVideoStreamEnabled()) {
      mPanak.setVisibility(View.VISIBLE);
    }

    // hide panak when streaming enabled
    if( mDevice.getDeviceType() == DeviceType.HELIOS && mDevice.isStreamedVideoEnabled() ) {
      mPanak.setVisibility(View.INVISIBLE);
    }

    if (!App
        .get()
        .getSettings()
        .isMulticastEnabled()) {

      mBtnListen.setVisibility(View.INVISIBLE);
    }


    // listen flips mListen, so this turns listening off on every group change; during a private
    // call listen does nothing and mListen stays true.
    if (mListen) {
      listen();
    }
  }

  /**
   * Starts regular checking of video tracker.
   */
  private void startVideoChecker() {
    // Clearing the flag first means only a decoder start after this point stops the loop.
    mVideoPreviewStarted = false;
    mVideoCheckerHandler.postDelayed(mVideoChecker, VIDEO_CHECKER_TIMEOUT);
  }

  /**
   * Stops regular checking of video tracker.
   */
  private void stopVideoChecker() {
    mVideoPreviewStarted = false;
    mVideoCheckerHandler.removeCallbacks(mVideoChecker);
  }

  /**
   * Shows the loading indicator and placeholder, starts the checker, and for HELIOS devices only
   * configures and starts the player chosen by the multicast setting.
   */
  private void playStreamedVideo() {
    mProgressBarLayout
        .setVisibility(View.VISIBLE);
    // before open surface we need ensure that surface is hide
    mCallVideoSurfaceGL.setVisibility(View.INVISIBLE);
    mPanak.setVisibility(View.VISIBLE);
    startVideoChecker();
    // streamed video disabled for other devices except helios
    if (mDevice
        .getDeviceType() == DeviceType.HELIOS) {
      HeliosDevice heliosDevice = (HeliosDevice) mDevice;
      if (App.get().getSettings().isMulticastEnabled()) {
        // Stops any running multicast play before reconfiguring the shared player, on this
        // thread, so the stop cannot land after the play below.
        mVideoStreamPlayer.stop();

        mVideoStreamPlayer.setContext(getActivity());
        // add device
        mVideoStreamPlayer.setDevice(mDevice);
        // add surface
        mVideoStreamPlayer.setSurfaceView(mMulticastVideoSurface);
        // send ICU Register Packet
        App.get().getIcuPacketQueueManager().addIcuRegisterPacket(mDevice.getIpAddress());

        // ActiveMedia combines the video and audio flags; AUDIO or NONE leaves every surface
        // hidden under the placeholder, while any video case shows the surfaces.
        ActiveMedia activeMedia = ActiveMedia.resolveActiveMedia(heliosDevice.isStreamedVideoEnabled(),
            heliosDevice.isStreamedAudioEnabled());

        if (activeMedia == ActiveMedia.AUDIO || activeMedia == ActiveMedia.NONE) {
          mProgressBarLayout.setVisibility(View.INVISIBLE);

          mMulticastVideoSurface.setVisibility(View.INVISIBLE);
          mUnicastVideoSurface.setVisibility(View.INVISIBLE);
          mPanak.setVisibility(View.VISIBLE);
        } else {
          // toggle surface visibility
          mMulticastVideoSurface.setVisibility(View.INVISIBLE);
          mMulticastVideoSurface.setVisibility(View.VISIBLE);

          // set surface view visible
          mUnicastVideoSurface.setVisibility(View.INVISIBLE);
          mUnicastVideoSurface.setVisibility(View.VISIBLE);
          mPanak.setVisibility(View.INVISIBLE);
        }

        // apply listen state to the player audio
        mVideoStreamPlayer.disableAudio(!mListen);

        // The SDP passed to the player is built from the device's multicast address, video and
        // audio ports and IP address.
        mVideoStreamPlayer
            .play(activeMedia,
                Settings.getMulticastSdp(activeMedia, heliosDevice.mcastAddr, heliosDevice.videoPort,
                    heliosDevice.audioPort, heliosDevice.ipAddress));
      } else {
        // unregister if not multicast enabled
        App.get().getIcuPacketQueueManager().addIcuUnregisterPacket();

        // The unicast path always passes false for audio, so it resolves to video or none.
        ActiveMedia activeMedia = ActiveMedia.resolveActiveMedia(heliosDevice.isStreamedVideoEnabled(), false);
        if (activeMedia == ActiveMedia.AUDIO || activeMedia == ActiveMedia.NONE) {
          mProgressBarLayout.setVisibility(View.INVISIBLE);

          mMulticastVideoSurface.setVisibility(View.INVISIBLE);
          mUnicastVideoSurface.setVisibility(View.INVISIBLE);
          mPanak.setVisibility(View.VISIBLE);
        } else {
          // toggle surface visibility
          mMulticastVideoSurface.setVisibility(View.INVISIBLE);
          mMulticastVideoSurface.setVisibility(View.VISIBLE);

          // set surface view visible
          mUnicastVideoSurface.setVisibility(View.INVISIBLE);
          mUnicastVideoSurface.setVisibility(View.VISIBLE);
          mPanak.setVisibility(View.INVISIBLE);

          // The unicast player is created on first use and then reused, being stopped before it is
          // reconfigured.
          if (mUnicastStreamPlayer != null) {
            mUnicastStreamPlayer
                .stop();
          } else {
            mUnicastStreamPlayer = new UnicastVideoPlayer(getActivity());
          }
          mUnicastStreamPlayer
              .setListener(this);
          mUnicastStreamPlayer
              .setDevice(mDevice);
          mUnicastStreamPlayer
              .setSurfaceView(mUnicastVideoSurface);
          // A new REST manager is created from the device on every play, independent of
          // mHeliosRestApiManager.
          mUnicastStreamPlayer
              .setHeliosRestApiManager(HeliosApiManagerFactory
                  .create(heliosDevice));

          mUnicastStreamPlayer
            .play(activeMedia, "");
        }
      }
    }
  }

  /**
   * Starts playback only when there is no player or it is not already PLAYING, so repeated calls
   * do not restart a running stream; a null mDevice with an existing player starts nothing.
   */
  private void enableCallVideo() {
    if (App.get().getSettings().isMulticastEnabled()) {
      if (mVideoStreamPlayer == null || (mDevice != null && mVideoStreamPlayer
          .getStreamerStatus() != PlayerStatus.PLAYING)) {
        playStreamedVideo();
      }
    } else {
      if (mUnicastStreamPlayer == null || (mDevice != null && mUnicastStreamPlayer
          .getStreamerStatus() != PlayerStatus.PLAYING)) {
        playStreamedVideo();
      }
    }
  }

  /**
   * Handles only events whose device IP matches mDevice, and ignores them while a call is in
   * progress.
   */
  @Subscribe public void privateCallChange(PrivateCall privateCall) {

    if (mDevice == null || privateCall == null || !privateCall.device.ipAddress
        .equals(mDevice.getIpAddress())) {
      return;
    }

    if (!App.get().getCallManager().isIncalling()) {
      setInPrivateCall(privateCall.device.isInPrivateCall());
      // in case private call we disable all types of physical player
      if (privateCall.device.isInPrivateCall()) {
        stopStreamedPlay();
      } else {
        // received state is not private we need possible reenable a video player
        if (isVisible() && mDevice.getDeviceType() == DeviceType.HELIOS) {
          enableCallVideo();
        } else {
          stopStreamedPlay();
        }
      }
    }
  }

  /**
   * Keeps the menu so showSnapshotButton can toggle the snapshot item later.
   */
  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    menu.clear();
    inflater.inflate(R.menu.menu_call, menu);
    mMenu = menu;
    showSnapshotButton();
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.action_snapshot:
        // During a connected call or incoming early media the snapshot is requested from the
        // device by IP; otherwise, outside a private call, the active stream player takes it.
        // mUnicastStreamPlayer stays null until the first unicast play, and the exception that
        // follows is logged by the catch.
        try {
          if (mCallManager.isCallConnected() || mCallManager
              .isIncomingEarlyMediaActivated()) {
            mSnapshotService
                .requestCallSnapshot(mDevice.getIpAddress());
          } else if (!mIsInPrivateCall) {
            if (App.get().getSettings().isMulticastEnabled()) {
              mVideoStreamPlayer
                  .requestSnapshot();
            } else {
              mUnicastStreamPlayer
                  .requestSnapshot();
            }
          }
        } catch (Exception ex) {
          Log.e(getClass().getName(), ex);
        }
        break;
      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Fills mDevice and mDeviceType from a SIP address by trying HELIOS, ICU, PROXY and then UNKNOWN
   * devices, each stage running only if the earlier ones found nothing; a device already set on
   * entry is left untouched.
   */
  private void resolveDevice(String currentSip) {

    if (currentSip == null) {
      return;
    }
    // Matches a dotted IPv4 address with each part from 0 to 255; the first match in the current
    // call's remote contact is used for IP lookups.
    String patternString =
        "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
    Pattern pattern = Pattern.compile(patternString);
    String ip = null;

    if (mCallManager.getCurrentCall() != null) {
      Matcher matcher = pattern.matcher(
          mCallManager
              .getCurrentCall()
              .getRemoteContact());
      if (matcher
          .find()) {
        ip = matcher.group();
      }
    }

    // strip the port, ignoring the colon of the "sip:" prefix
    if (currentSip.substring(4).contains(":")) {
      currentSip = currentSip.substring(0, currentSip.lastIndexOf(":"));
    }

    if (mDevice == null) {
      if (ip == null) {
        // Without an IP every HELIOS row is scanned, comparing its call SIP with the stripped
        // address.
        List<HeliosDevice> devices = new Select().from(HeliosDevice.class).execute();

        for (HeliosDevice device : devices) {
          if (currentSip
              .equals(device.getSipForCall())) {
            mDevice = device;
            break;
          }
        }
      } else {
        mDevice = Device.getSelectLike(HeliosDevice.class, "ipAddress", ip);
      }

      Log.d("CallVideoFragment Load device for sip " + currentSip);

      // Fallbacks try the address against sipUri and then ipAddress.
      if (mDevice == null) {
        mDevice = Device.getSelectLike(HeliosDevice.class, "sipUri", currentSip);
      }
      if (mDevice == null) {
        mDevice = Device.getSelectLike(HeliosDevice.class, "ipAddress", currentSip);
      }
      if (mDevice != null) {
        Log.d("CallVideoFragment Find Helios");
        mDeviceType = DeviceType.HELIOS
            .ordinal();
      }

    }


    if (mDevice == null) {
      // check if it is Helios icu panel
      if (ip == null) {
        List<IcuDevice> devices = new Select().from(IcuDevice.class).execute();

        for (IcuDevice device : devices) {
          if (currentSip
              .equals(device.getSipForCall())) {
            mDevice = device;
            break;
          }
        }
      } else {
        mDevice = Device.getSelectLike(IcuDevice.class, "ipAddress", ip);
      }

      if (mDevice == null) {
        mDevice = Device.getSelectLike(IcuDevice.class, "sipUri", currentSip);
      }


      if (mDevice != null) {
        Log.d("CallVideoFragment Find ICU");
        mDeviceType = DeviceType.ICU
            .ordinal();
      }
    }


    if (mDevice == null) {
      Log.d("CallVideoFragment Find proxy");

      // With a current SIP user name a proxy matches if its sipUri contains the address or equals
      // that name; otherwise the user part before @ is matched, for example "sip:1234@host"
      // searches for "%sip:1234%". executeSingle yields the first match or null.
      if (mCallManager.getCurrentSipUserName() != null) {
        mDevice = new Select().from(ProxyDevice.class)
            .where("sipUri LIKE ?", "%" + currentSip + "%")
            .or("sipUri=?", mCallManager.getCurrentSipUserName())
            .executeSingle();
      } else if (currentSip.contains("@")) {
        mDevice = new Select().from(ProxyDevice.class)
            .where("sipUri LIKE ?", "%" + currentSip.substring(0, currentSip.indexOf("@")) + "%")
            .executeSingle();
      } else {
        mDevice = Device.getSelectLike(ProxyDevice.class, "sipUri", currentSip);
      }

      if (mDevice != null) {
        Log.d("CallVideoFragment Find proxy: " + mDevice.localDeviceName);
        mDeviceType = DeviceType.PROXY
            .ordinal();
      }
    }

    // last chance load such a device
    if (mDevice == null) {
      // Any UNKNOWN row whose sipUri contains the address.
      mDevice = new Select().from(UnknownDevice.class)
          .where("sipUri LIKE ?", "%" + currentSip + "%")
          .executeSingle();

      if (mDevice != null) {
        Log.d("CallVideoFragment Find Unknown Device");
        mDeviceType = DeviceType.UNKNOWN
            .ordinal();
      }
    }
  }

  /**
   * Update fragment with new parameter.
   *
   * @param extra new incoming params for update fragment.
   */
  public synchronized void update(Bundle extra) {

    // Bus registration is repeated in onResume; any exception from it is swallowed so update
    // continues.
    try {
      App.get().getBusProvider().register(this);
    } catch (Exception ex) {
    }

    if (!App.get().getCallManager().isInComingInvitePending()) {
      mDeactivationService
          .resetDeactivation();
    } else {
      mDeactivationService
          .stopDeactivation();
    }

    selectSelectedSpeaker();

    // Streams and private-call state from the previous device are cleared before a new device is
    // chosen.
    stopStreamedPlay();

    setInPrivateCall(false);
    mBluetoothAudioService.update(getActivity());

    Log.d("CallVideoFragment show with extra: " + extra);

    // Resets device state so every path below starts from no device and type -1.
    mState = "";
    mDevice = null;
    mDeviceType = -1;
    mIsMy2nHeliosDevice = false;


    String sipUri = null;
    mIsIncomingCall = false;
    // The first matching source wins: the backup during view creation, a call-log row, the dial
    // pad, an incoming call, then a stored device id.
    if (extra != null) {
      if (mViewCreated && sBackupDevice != null) {
        mDevice = sBackupDevice;
        mDeviceType = sBackupDevice.getDeviceType()
            .ordinal();
      } else if (extra.containsKey(ARG_FROM_CALL_LOG)) {
        // row comes from recent call fragment
        sipUri = extra.getString(ARG_SIP_URI);

        // The call-log type is kept as given even when resolveDevice finds a different type,
        // because resolveDevice sets the type only on a match.
        mDeviceType = extra.getInt(ARG_PARAM_TYPE, -1);

        resolveDevice(sipUri);

        Log.dc("SIP: sipUri -> " + sipUri);

        showOverlay(true);
        lockScreenRotation(true);
        // the call starts after 1.5 sec
        callDelayed(1500);
      } else if (extra.containsKey(ARG_FROM_DIAL_PAD)) {
        sipUri = extra.getString(ARG_SIP_URI);
        Log.dc("SIP: sipUri -> " + sipUri);

        if (extra.containsKey(ARG_PARAM_DEVICE_ID)) {
          // With an id the dial pad targets that PROXY row; without one the address is resolved
          // and the first DialpadDevice row serves as fallback.
          mDevice = new Select().from(ProxyDevice.class)
              .where("id = " + extra.getLong(ARG_PARAM_DEVICE_ID))
              .executeSingle();
        } else {
          resolveDevice(sipUri);

          if (mDevice == null) {
            mDevice = new Select().from(DialpadDevice.class)
                .executeSingle();
          }
        }

        showOverlay(true);
        lockScreenRotation(true);
        // the call starts after 1.5 sec
        callDelayed(1500);
      } else if (extra.containsKey(ARG_INCOMING_CALL)) {
        Log.dc("Incomming call");

        // Clearing the backup keeps a later view creation from showing the previous device;
        // mDevice stays null here and is resolved below from the current SIP.
        sBackupDevice = null;
        mIsIncomingCall = true;
      } else {
        mDeviceId = extra
            .getLong(ARG_PARAM_DEVICE_ID);

        mDeviceType = extra.getInt(ARG_PARAM_TYPE, -1);
        Log.dc("SIP: " + mDeviceId + " / " + mDeviceType);
        // getLong returns 0 for a missing id, so 0 means no id and the backup device is reloaded
        // from the database instead.
        if (mDeviceId != 0) {
          mDevice = DatabaseHelper.loadDeviceFromDb(mDeviceType, mDeviceId);
        } else if (sBackupDevice != null) {
          mDevice = DatabaseHelper.loadDeviceFromDb(sBackupDevice.getDeviceType().ordinal(), sBackupDevice.getId());
          if (mDevice != null) {
            mDeviceType = mDevice.getDeviceType()
                .ordinal();
          }
        }

        // call right away for a My2n Helios device
        if (App.get().getMy2nManager().isLogged() && mDevice != null
            && mDevice.getDeviceType() == DeviceType.PROXY && mDevice.isMy2n && "HELIOS".equals(mDevice.my2nDeviceType)) {
          // Such a device is dialled right away.
          mIsMy2nHeliosDevice = true;
          call();
        }
      }
    }

    // From here on mDevice is never null: it comes from the current SIP or is a newly saved
    // UnknownDevice, whose SIP can be null when there is no current call.
    if (mDevice == null) {

      if (mCallManager.getCurrentSip() != null) {
        sipUri = mCallManager.getCurrentSip();
        resolveDevice(sipUri);
      }

      if (mDevice == null) {
        // save unknown number
        UnknownDevice unknownDevice = new UnknownDevice();
        unknownDevice.set(sipUri);
        // A new row is saved each time no stored device matches.
        unknownDevice.save();

        mDeviceType = unknownDevice
            .getDeviceType()
            .ordinal();

        mDevice = unknownDevice;
      }
    }

    initializeLayoutByDevice();

    Log.d("CallVideoFragment Load device ID: " + mDeviceId);
    Log.d("CallVideoFragment Load device: " + mDevice);


    // Any sign of an incoming call, from the arguments or from CallManager, shows the ringing
    // buttons instead of idle.
    showButtonGroup(!mIsIncomingCall && !mCallManager
        .isIncomingCall() && !mCallManager
        .isInComingInvitePending() ? ButtonGroup.BUTTON_GROUP_IDLE : ButtonGroup.BUTTON_GROUP_RINGING);


    if (mDevice != null) {
      // Only a device already in a private call changes the flag; otherwise it stays false as set
      // above.
      if (mDevice.isInPrivateCall()) {
        setInPrivateCall(mDevice.isInPrivateCall());
      }
      mName = mDevice
          .getDisplayName();

      Log.dc("" + mDevice.toString());

      // keep device for a later view creation
      sBackupDevice = mDevice;

      // sets surface views and start playing stream video
      if (mDevice.getDeviceType() == DeviceType.HELIOS) {
        // Only HELIOS devices start a stream preview when shown.
        Log.d("CallVideoFragment enable video");
        enableCallVideo();
      }

    } else {
      mName = getString(R.string.unknown_number);
    }


  }

  /**
   * Load device layout according type of device.
   */
  private void initializeLayoutByDevice() {
    // Starts from a default of all surfaces hidden with the placeholder shown, then applies
    // per-type changes; only HELIOS shows a stream surface and the loading indicator.
    Log.d("CallVideoFragment " + mDeviceType);
    mMulticastVideoSurface.setVisibility(View.INVISIBLE);
    mUnicastVideoSurface.setVisibility(View.INVISIBLE);
    mPanak.setVisibility(View.VISIBLE);
    mProgressBarLayout.setVisibility(View.INVISIBLE);
    mCallVideoSurfaceGL.setVisibility(View.INVISIBLE);
    if (mDeviceType == DeviceType.PROXY
        .ordinal()) {
      mMulticastVideoSurface.setVisibility(View.INVISIBLE);
      mUnicastVideoSurface.setVisibility(View.INVISIBLE);
      mProgressBarLayout.setVisibility(View.INVISIBLE);
    }

    if (mDeviceType == DeviceType.ICU
        .ordinal()) {
      mMulticastVideoSurface.setVisibility(View.INVISIBLE);
      mUnicastVideoSurface.setVisibility(View.INVISIBLE);
      mPanak.setVisibility(View.VISIBLE);
      mProgressBarLayout.setVisibility(View.INVISIBLE);
      mCallVideoSurfaceGL.setVisibility(View.INVISIBLE);
    }

    mHeliosRestApiManager = null;
    if (mDeviceType == DeviceType.HELIOS
        .ordinal()) {
      try {
        // If the device's REST address is invalid the manager stays null, and the HELIOS open
        // actions then do nothing.
        mHeliosRestApiManager = HeliosApiManagerFactory.create(mDevice);
      } catch (Exception ex) {
        Log.e("Bad url for rest api");
      }

      if (App.get().getSettings().isMulticastEnabled()) {
        mMulticastVideoSurface.setVisibility(View.VISIBLE);
        mUnicastVideoSurface.setVisibility(View.INVISIBLE);
      } else {
        mMulticastVideoSurface.setVisibility(View.INVISIBLE);
        mUnicastVideoSurface.setVisibility(View.VISIBLE);
      }

      mProgressBarLayout.setVisibility(View.VISIBLE);
      // hide GL surface
      mCallVideoSurfaceGL.setVisibility(View.INVISIBLE);
    }

    resetTitleState();
    showSnapshotButton();
  }

  public void reloadTitle() {
    // Skipped while hidden; in landscape the state joins the toolbar title, for example "Front
    // door | Ringing", and in portrait it goes into mStateText.
    if (!isHidden()) {
      String callerName = getDeviceName();


      // in landscape the state goes into the title
      if (getResources()
          .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        ((MainActivity) getActivity()).setToolBarTitle(
            callerName + (mState != null && !mState.isEmpty() ? " | " + mState : ""));
      } else {
        ((MainActivity) getActivity()).setToolBarTitle(callerName);
        mStateText.setText(mState != null && !mState.isEmpty() ? mState : "");
      }
    }
  }

  /**
   * Prefers the device's display name, then a name derived from its SIP URI; without a device it
   * uses the current SIP, and finally mName.
   */
  protected String getDeviceName() {
    // load name
    String callerName;
    if (mDevice != null) {
      if (mDevice.getDisplayName() != null && !mDevice.getDisplayName()
          .isEmpty()) {
        callerName = mDevice.getDisplayName();
      } else {
        callerName = Device.getDisplaySipName(mDevice.getSipUriString());
      }
    } else {
      callerName = mCallManager.getCurrentSip();

      if (callerName != null && !callerName.isEmpty()) {
        callerName = Device.getDisplaySipName(callerName);
      } else {
        callerName = mName;
      }
    }
    return callerName;
  }

  public void showSnapshotButton() {
    // show snapshot button only when a video stream is available
    if (mMenu != null) {
      MenuItem item = mMenu.findItem(R.id.action_snapshot);

      if (item != null) {

        // The snapshot item is hidden only when neither the last call nor the device has video.
        if (!mCallManager.hasLastCallVideoStreamEnabled() && (mDevice == null || !mDevice
            .isStreamedVideoEnabled())) {
          item.setVisible(false);
        } else {
          item.setVisible(true);
        }
      }
    }
  }

  /**
   * Both listeners are set here, after the views exist; the open listener replaces the one bound
   * by injection.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setOpenButtons();
    setSpeakerButtons();
  }

  private boolean isBluetoothHeadsetPresent() {
    return mBluetoothAudioService.isBluetoothEnabled() && App
        .get()
        .getSettings()
        .isBluetoothHeadsetConnected();
  }

  /**
   * Bluetooth counts only when it is enabled, the headset is reported connected and no wired
   * headphones are plugged in.
   */
  private boolean isBluetoothHeadsetPresentAndHeadphonesNotConnected() {
    return isBluetoothHeadsetPresent() && !mCallManager
        .getSpeakerService()
        .headphonesConnected();
  }

  /**
   * Priority: Bluetooth when usable, then the handset while in a call or with wired headphones,
   * otherwise the loudspeaker.
   */
  private void selectSelectedSpeaker() {
    if (isBluetoothHeadsetPresentAndHeadphonesNotConnected()) {
      setSelectedSpeaker(SelectedSpeaker.SELECTED_SPEAKER_HANDS_FREE_BLUETOOTH);
    } else if (mCallManager
        .isIncalling()) {
      setSelectedSpeaker(SelectedSpeaker.SELECTED_SPEAKER_HANDS_ON);
    } else if (mCallManager
        .getSpeakerService()
        .headphonesConnected()) {
      setSelectedSpeaker(SelectedSpeaker.SELECTED_SPEAKER_HANDS_ON);
    } else {
      setSelectedSpeaker(SelectedSpeaker.SELECTED_SPEAKER_HANDS_FREE_SPEAKER);
    }
  }

  /**
   * A plug change picks Bluetooth or the handset, never the loudspeaker; an open popup is
   * dismissed because its choices may no longer apply.
   */
  @Subscribe
  public void onHeadphonesPlugStateChange(HeadphonesPlugStateChange change) {

    if (isBluetoothHeadsetPresentAndHeadphonesNotConnected()) {
      setSelectedSpeaker(SelectedSpeaker.SELECTED_SPEAKER_HANDS_FREE_BLUETOOTH);
    } else {
      setSelectedSpeaker(SelectedSpeaker.SELECTED_SPEAKER_HANDS_ON);
    }

    if (mPopupWindow != null) {
      mPopupWindow.dismiss();
    }
    setSpeakerButtons();
  }

  @Subscribe
  public void onBluetoothAudioHeadsetStateChange(BluetoothAudioHeadsetStateChange change) {


    // Always asks for Bluetooth; setSelectedSpeaker falls back to the handset when no headset is
    // usable.
    setSelectedSpeaker(SelectedSpeaker.SELECTED_SPEAKER_HANDS_FREE_BLUETOOTH);


    if (mPopupWindow != null) {
      mPopupWindow.dismiss();
    }
    setSpeakerButtons();
  }

  /**
   * Stores the route, applies it through the speaker service and swaps the button icon.
   */
  private void setSelectedSpeaker(SelectedSpeaker selectedSpeaker) {

    mSelectedSpeaker = selectedSpeaker;

    Log.d("New selected speaker: " + selectedSpeaker.toString());
    switch (selectedSpeaker) {
      case SELECTED_SPEAKER_HANDS_FREE_BLUETOOTH:
        // enable bluetooth headset
        if (isBluetoothHeadsetPresentAndHeadphonesNotConnected()) {
          App.get()
              .getCallManager()
              .getSpeakerService()
              .enableBluetoothSpeaker(true);

          // enable bluetooth headset again after a delay
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              App.get()
                  .getCallManager()
                  .getSpeakerService()
                  .enableBluetoothSpeaker(true);
            }
          }, 800);
          mBtnSpeaker.setImageResource(R.drawable.hands_free_bluetooth);
        } else {
          // Without a usable headset this falls through once to the handset route.
          setSelectedSpeaker(SelectedSpeaker.SELECTED_SPEAKER_HANDS_ON);
        }
        break;
      // The loudspeaker route first turns Bluetooth off or reverts the audio mode, then enables
      // the loudspeaker.
      case SELECTED_SPEAKER_HANDS_FREE_SPEAKER:
        if (isBluetoothHeadsetPresentAndHeadphonesNotConnected()) {
          App.get()
              .getCallManager()
              .getSpeakerService()
              .enableBluetoothSpeaker(false);
        } else {
          App.get()
              .getCallManager()
              .getSpeakerService()
              .revertMode();
        }

        App.get()
            .getCallManager()
            .getSpeakerService()
            .enableLoudSpeaker(true);
        mBtnSpeaker.setImageResource(R.drawable.hands_free_speaker);
        break;
      // The handset route does the same but turns the loudspeaker off.
      default:

        if (isBluetoothHeadsetPresentAndHeadphonesNotConnected()) {
          App.get()
              .getCallManager()
              .getSpeakerService()
              .enableBluetoothSpeaker(false);
        } else {
          App.get()
              .getCallManager()
              .getSpeakerService()
              .revertMode();
        }

        App.get()
            .getCallManager()
            .getSpeakerService()
            .enableLoudSpeaker(false);


        mBtnSpeaker.setImageResource(R.drawable.hands_on);
    }
  }

  /**
   * Writes each alternative's icon into the matching popup slot; viewsOnSelected needs at least
   * others.length entries, which is two.
   */
  private void setSelectedSpeakerOtherViews(SelectedSpeakerResourceGroup selectedSpeakerResourceGroup,
                                            ImageView[] viewsOnSelected) {
    for (int i = 0; i < selectedSpeakerResourceGroup.others.length; i++) {
      viewsOnSelected[i]
          .setImageResource(selectedSpeakerResourceGroup.others[i].resourceId);
    }
  }

  /**
   * Each route lists the other two in a fixed order; for the handset and loudspeaker routes
   * Bluetooth is last, which lets the popup drop it by showing one fewer slot.
   */
  private void initSelectedSpeakerModel() {
    SelectedSpeakerResourceGroup handsOn = new SelectedSpeakerResourceGroup(SelectedSpeaker.SELECTED_SPEAKER_HANDS_ON,
        R.drawable.hands_on);

    SelectedSpeakerResourceGroup handsFreeSpeaker =
        new SelectedSpeakerResourceGroup(SelectedSpeaker.SELECTED_SPEAKER_HANDS_FREE_SPEAKER,
            R.drawable.hands_free_speaker);

    SelectedSpeakerResourceGroup handsFreeBluetooth = new SelectedSpeakerResourceGroup(
        SelectedSpeaker.SELECTED_SPEAKER_HANDS_FREE_BLUETOOTH,
        R.drawable.hands_free_bluetooth);

    // set other selected speaker properly
    handsOn.others = new SelectedSpeakerResourceGroup[] { handsFreeSpeaker, handsFreeBluetooth };

    handsFreeSpeaker.others = new SelectedSpeakerResourceGroup[] { handsOn, handsFreeBluetooth };
    handsFreeBluetooth.others = new SelectedSpeakerResourceGroup[] { handsOn, handsFreeSpeaker };

    mSelectedSpeakerResourceGroupMapping = new HashMap<SelectedSpeaker, SelectedSpeakerResourceGroup>();
    mSelectedSpeakerResourceGroupMapping.put(SelectedSpeaker.SELECTED_SPEAKER_HANDS_ON, handsOn);
    mSelectedSpeakerResourceGroupMapping
        .put(SelectedSpeaker.SELECTED_SPEAKER_HANDS_FREE_SPEAKER, handsFreeSpeaker);
    mSelectedSpeakerResourceGroupMapping
        .put(SelectedSpeaker.SELECTED_SPEAKER_HANDS_FREE_BLUETOOTH, handsFreeBluetooth);
  }

  private void setSpeakerButtons() {

    mBtnSpeaker.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {

        // No popup during a private call or without a device.
        if (mIsInPrivateCall || mDevice == null) {
          return;
        }

        // The popup opens at the speaker button's left and bottom screen coordinates.
        Rect btnSpeakerLocation = ViewUtils
            .locateView(mBtnSpeaker);
        final LayoutInflater inflater =
            (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater
            .inflate(R.layout.popup_speaker, null);

        mPopupWindow = new PopupWindow(
            view,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );

        mPopupWindow
            .setOutsideTouchable(true);
        mPopupWindow
            .setFocusable(true);

        mPopupWindow
            .setBackgroundDrawable(new ColorDrawable(0));

        mPopupWindow
            .showAtLocation(mBtnSpeaker,
                Gravity.NO_GRAVITY,
                btnSpeakerLocation.left,
                btnSpeakerLocation.bottom);

        final ImageView[] viewsOnSelected = new ImageView[] {
            (ImageView) view.findViewById(R.id.speaker1),
            (ImageView) view.findViewById(R.id.speaker2) };

        final SelectedSpeakerResourceGroup
            selectedSpeakerResourceGroup =
            mSelectedSpeakerResourceGroupMapping.get(mSelectedSpeaker);


        // the last option is shown only when a bluetooth headset is present
        setSelectedSpeakerOtherViews(selectedSpeakerResourceGroup, viewsOnSelected);
        // For example on the handset route without a headset, 2 - 1 = 1 slot is shown: the
        // loudspeaker.
        int selectedSpeakersDisplayedCount = isBluetoothHeadsetPresentAndHeadphonesNotConnected() ?
            selectedSpeakerResourceGroup.others.length : selectedSpeakerResourceGroup.others.length - 1;

        for (int i = 0; i < selectedSpeakersDisplayedCount; i++) {

          // Slot views are found by the names speaker1, speaker2 and so on.
          int speakerBtn = getResources()
              .getIdentifier("speaker" + (i + 1), "id", getActivity().getPackageName());


          View btn = ButterKnife
              .findById(view, speakerBtn);

          btn.setVisibility(View.VISIBLE);
          final int index = i;
          btn
              .setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                  // After switching, the slot icons are refilled from the new route's alternatives
                  // and the popup closes.
                  setSelectedSpeaker(selectedSpeakerResourceGroup.others[index].selectedSpeaker);

                  SelectedSpeakerResourceGroup
                      newlySelectedSpeakerResourceGroup =
                      mSelectedSpeakerResourceGroupMapping.get(mSelectedSpeaker);
                  setSelectedSpeakerOtherViews(newlySelectedSpeakerResourceGroup, viewsOnSelected);
                  mPopupWindow.dismiss();
                }
              });

        }
      }
    });
  }

  private void setOpenButtons() {

    mBtnOpen.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        Log.d("CallVideoFragment click on OPEN BUTTON");
        if (mIsInPrivateCall || mDevice == null) {
          return;
        }

        // PROXY sends its first DTMF code during a call; otherwise DtmfService is armed with index
        // 0 and a call is placed.
        if (mDevice
            .getDeviceType() == DeviceType.PROXY) {
          // Dtmf set only if is proxy device
          ProxyDevice proxyDevice = (ProxyDevice) mDevice;
          if (App
              .get()
              .getCallManager()
              .isIncalling()) {
            App
                .get()
                .getCallManager()
                .sendDtmf(proxyDevice.getDtmfById(0).toCharArray());
          } else {
            mDtmfService
                .setUp(true, 0);

            call();
          }
        } else if (mDevice
            .getDeviceType() == DeviceType.HELIOS) {
          Log.d("CallVideoFragment click on OPEN BUTTON: not in private call");
          // Helios triggers switch 1 over REST. This uses the manager created in
          // initializeLayoutByDevice, if its creation succeeded.
          if (mHeliosRestApiManager != null) {
            // A HELIOS device triggers switch 1 over REST.
            mHeliosRestApiManager
              .switchCtrl(1, "trigger", new HeliosRestApiCallback<SwitchCtrl>() {
                @Override public void onSuccess(SwitchCtrl switchCtrl, Response response) {
                  Log.d("CallVideoFragment SwitchCtrl open: " + switchCtrl.success);
                }

                @Override public void onFailure(Response response, RetrofitError retrofitError,
                                                ResultBase result) {
                  checkError(retrofitError, result);
                }
              });
          }
        } else {
          // Other device types use the DTMF string "00*" in the same way.
          if (App
              .get()
              .getCallManager()
              .isIncalling()) {
            App
                .get()
                .getCallManager()
                .sendDtmf("00*".toCharArray());
          } else {
            mDtmfService
                .setUp(true, 0);

            call();
          }
        }

      }
    });

    // Returning false during a private call or without a device lets the normal click follow;
    // returning true consumes the long press.
    mBtnOpen.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        if (mIsInPrivateCall || mDevice == null) {
          return false;
        }
        if (mDevice
            .getDeviceType() == DeviceType.PROXY) {
          final LayoutInflater inflater =
              (LayoutInflater) getActivity()
                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View view = inflater
              .inflate(R.layout.popup_open, null);

          mPopupWindow = new PopupWindow(
              view,
              LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT
          );

          // A PROXY popup offers four open buttons, open1 to open4, mapped to DTMF indices 0 to 3.
          for (int i = 0; i < 4; i++) {

            int openBtn = getResources()
                .getIdentifier("open" + (i + 1), "id", getActivity().getPackageName());


            View btn = ButterKnife
                .findById(view, openBtn);

            btn.setVisibility(View.VISIBLE);
            final int index = i;
            btn
                .setOnClickListener(new View.OnClickListener() {
                  @Override public void onClick(View v) {

                    ProxyDevice proxyDevice = (ProxyDevice) mDevice;
                    if (App
                        .get()
                        .getCallManager()
                        .isIncalling()) {
                      App
                          .get()
                          .getCallManager()
                          .sendDtmf(proxyDevice.getDtmfById(index).toCharArray());
                    } else {
                      mDtmfService
                          .setUp(true, index);

                      call();
                    }

                    mPopupWindow.dismiss();
                  }
                });

          }

          mPopupWindow
              .setOutsideTouchable(true);
          mPopupWindow
              .setFocusable(true);

          mPopupWindow
              .setBackgroundDrawable(new ColorDrawable(0));

          Rect location = ViewUtils
              .locateView(mBtnOpen);
          mPopupWindow
              .showAtLocation(mBtnOpen,
                  Gravity.NO_GRAVITY,
                  location.left,
                  location.bottom);

        } else if (mDevice
            .getDeviceType() == DeviceType.HELIOS) {

          if (mHeliosRestApiManager != null) {
            // HELIOS asks the device for its switch capabilities; the popup is built in
            // ImplHeliosRestApiCallback when the answer arrives.
            mHeliosRestApiManager
                .switchCaps(null, new ImplHeliosRestApiCallback(v));
          } else {
            Log.e("Could not switch caps.");
          }

        } else {
          if (App
              .get()
              .getCallManager()
              .isIncalling()) {
            App
                .get()
                .getCallManager()
                .sendDtmf("00*".toCharArray());
          } else {
            mDtmfService
                .setUp(true, 0);

            call();
          }
        }
        return true;
      }
    });
  }

  /**
   * Logs the device's error when the response reports failure and the transport error when
   * present; both can apply at once.
   */
  private void checkError(RetrofitError retrofitError, ResultBase result) {

    if (result != null && !result.success) {
      Log.e("CallVideoFragment Helios error: " + result.error);
    }

    if (retrofitError != null) {
      Log.e("CallVideoFragment Retrofit error: " + retrofitError.getMessage());
    }
  }

  /**
   * Dims the action buttons to 30% opacity and shows the private-call label while in a private
   * call, and stops streams on entering one.
   */
  private void setInPrivateCall(boolean inPrivateCall) {

    mIsInPrivateCall = inPrivateCall;

    if (inPrivateCall) {
      mBtnCall.setAlpha(0.3f);
      mBtnListen.setAlpha(0.3f);
      mBtnOpen.setAlpha(0.3f);
      mBtnSpeaker.setAlpha(0.3f);

      mPrivateCall.setVisibility(View.VISIBLE);
    } else {
      mBtnCall.setAlpha(1.0f);
      mBtnListen.setAlpha(1.0f);
      mBtnOpen.setAlpha(1.0f);
      mBtnSpeaker.setAlpha(1.0f);

      mPrivateCall.setVisibility(View.GONE);
    }

    if (mIsInPrivateCall) {
      stopStreamedPlay();
    }

  }

  @Override public void callDurationChange(CallDuration callDuration) {

    // A positive duration outside call teardown is formatted into the state text; otherwise the
    // state is cleared.
    if (!App.get().getCallManager().isCallFinishing() && callDuration != null && callDuration.callDuration > 0) {
      mState = getString(R.string.call_duration, Time.getDurationString(callDuration.callDuration));
    } else {
      mState = "";
    }

    reloadTitle();
  }

  @Override public void onResume() {

    try {
      // Bus and duration registrations are undone in onPause.
      App.get().getBusProvider().register(this);
    } catch (Exception ex) {
    }
    App
        .get()
        .getCallDurationService()
        .registerListener(this);
    super.onResume();
  }

  @Override
  public void onPause() {

    try {
      App.get().getBusProvider().unregister(this);
    } catch (Exception ex) {
    }
    App
        .get()
        .getCallDurationService()
        .unregisterListener(this);
    super.onPause();
  }

  /**
   * Runs on creation and whenever the fragment becomes visible again; it re-registers the
   * deactivation listener that onHide removed.
   */
  private void onShow() {

    Log.d("CallVideoFragment: onShow");
    // refresh title
    reloadTitle();

    App.get().acquireWakeLock();

    if (App.get().getCallManager().isInComingInvitePending()) {
      lockScreenRotation(true);
      showOverlay(true);
    }

    // don't forget set listener due to catching deactivation callback.
    mDeactivationService
        .registerListener(this);

    if (!App.get().getCallManager().isInComingInvitePending()) {
      mDeactivationService
          .resetDeactivation();
    } else {
      mDeactivationService
          .stopDeactivation();
    }
  }

  /**
   * Does nothing but log when the fragment is detached; otherwise the activity must be a
   * MainActivity.
   */
  private void showOverlay(boolean show) {
    Activity activity = getActivity();
    if (activity != null) {
      ((MainActivity) activity).showOverlay(show);
    } else {
      Log.e("Could not show overlay!");
    }
  }

  private void lockScreenRotation(boolean activelyLock) {
    Activity activity = getActivity();
    if (activity != null) {
      ((MainActivity) activity).lockScreenRotation(activelyLock);
    } else {
      Log.e("Could not lock screen!");
    }
  }

  /**
   * Stops streams; unless an incoming invite is pending it also releases the wake lock, posts a
   * CallStateChange and ends all calls.
   */
  private void onHide() {
    mMulticastVideoSurface.setVisibility(View.INVISIBLE);
    mUnicastVideoSurface.setVisibility(View.INVISIBLE);
    stopStreamedPlay();

    if (!mCallManager.isInComingInvitePending()) {
      App.get().releaseWakeLock();

      App.get()
          .getBusProvider()
          .post(new CallStateChange(false, false));

      mCallManager
          .terminateAllCalls(true);
    }

    if (mPopupWindow != null) {
      mPopupWindow.dismiss();
    }

    // send icu unregister packet
    App.get().getIcuPacketQueueManager().addIcuUnregisterPacket();

    mDeactivationService
        .stopDeactivation();
    // remove listener while hidden
    mDeactivationService
        .unregisterListener(this);
  }

  /**
   * The multicast player is stopped on a new background thread that quits itself afterwards, so
   * this returns before the stop finishes; the unicast player is stopped on the caller's thread.
   */
  private void stopStreamedPlay() {
    stopVideoChecker();
    // stop helios player
    if (App.get().getSettings().isMulticastEnabled()) {
      if (mVideoStreamPlayer != null) {
        // stop the multicast player on a separate thread
        final HandlerThread thread = new HandlerThread("closeVideoStreamer", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        Handler handler = new Handler(thread.getLooper());

        handler.post(new Runnable() {
          @Override public void run() {
            mVideoStreamPlayer
                .stop();
            thread.quit();
          }
        });
      }
    } else {
      // only stop unicast player
      if (mUnicastStreamPlayer != null) {
        mUnicastStreamPlayer
            .stop();
      }
    }

  }

  @Override
  public void onDestroy() {
    // Pairs the registrations made in the constructor.
    super.onDestroy();
    // Pairs the registrations made in the constructor.
    mCallManager
        .unregisterMoveScreenShotListener(this);
    mCallManager
        .unregisterCallStatsListener(this);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    ButterKnife.reset(this);
    Log.d("CallVideoFragment: on destroy ");
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);

    if (hidden) {
      onHide();
    } else {
      onShow();
    }
  }

  /**
   * Player callback that may arrive off the main thread, so the UI work is posted to the view's
   * queue; setting mVideoPreviewStarted makes the next checker run stop the loop.
   */
  @Override public void onMediaDecoderStart() {

    try {
      mProgressBarLayout
          .post(new Runnable() {
            @Override public void run() {
              if (mProgressBarLayout != null) {
                mProgressBarLayout.setVisibility(View.GONE);
              }
              // show panak if is not stream video for device enabled
              if (mDevice != null && !mDevice
                  .isStreamedVideoEnabled()) {
                mMulticastVideoSurface
                    .setVisibility(View.INVISIBLE);
                mUnicastVideoSurface
                    .setVisibility(View.INVISIBLE);
                mPanak.setVisibility(View.VISIBLE);
              }

              mVideoPreviewStarted = true;
            }
          });
    } catch (Exception ex) {
      ex
          .printStackTrace();
    }

  }

  /**
   * Ends calls, stops streams, shows idle buttons and releases the wake lock; with finish set it
   * also returns to the devices screen.
   */
  private void onForcedLeave(boolean finish) {
    mCallManager.terminateAllCalls(true);

    // stop all media player
    stopStreamedPlay();

    showButtonGroup(ButtonGroup.BUTTON_GROUP_IDLE);

    App.get()
        .releaseWakeLock();

    mDeactivationService
        .stopDeactivation();

    if (finish) {
      Activity activity = getActivity();
      if (activity != null) {
        ((MainActivity) activity).selectFragment(TypeFragment.DEVICES, null);
      }
    }
  }

  @Subscribe
  public void onHomeButtonPressed(HomeButtonPressed homeButtonPressed) {
    onForcedLeave(true);
  }

  @Override
  public boolean onBackButtonPressed() {
    // leave call fragment
    onForcedLeave(true);
    // Returning true tells the caller the back press was handled here.
    return true;
  }

  @Override public void onStart() {

    super.onStart();

    // Only a visible fragment restarts its work: the invite overlay, or the HELIOS preview.
    if (isVisible()) {
      App.get().acquireWakeLock();

      if (App.get().getCallManager().isInComingInvitePending()) {
        lockScreenRotation(true);
        showOverlay(true);
      } else if (mDevice != null && mDevice.getDeviceType() == DeviceType.HELIOS) {
        enableCallVideo();
      }
    }
  }

  @Override public void onStop() {

    super.onStop();

    stopVideoChecker();

    mDeactivationService
        .stopDeactivation();

    // Stopping while an invite is pending keeps the call; otherwise everything is torn down
    // without leaving the screen.
    if (!App.get().getCallManager().isInComingInvitePending()) {
      onForcedLeave(false);
    }
  }

  @Override
  public void enableCallVideo(boolean enable) {

    // Player callback that swaps the GL surface and the placeholder; both null checks cover a
    // destroyed view.
    if (mCallVideoSurfaceGL != null && mPanak != null) {
      if (enable) {
        mCallVideoSurfaceGL.setVisibility(View.VISIBLE);
        mPanak.setVisibility(View.INVISIBLE);
        showSnapshotButton();
      } else {
        mCallVideoSurfaceGL.setVisibility(View.INVISIBLE);
        mPanak.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * One external action that ends a call in progress, accepts a pending invite, or dials.
   */
  @Subscribe public void onCallStateChangeRequest(ChangeCallState callStateChange) {
    if (mCallManager.isIncalling()) {
      mCallManager.terminateAllCalls(true);
    } else if (mCallManager.isInComingInvitePending()) {
      mCallManager.acceptCall(true);
    } else {
      call();
    }
  }

  /**
   * Null checks allow this to run when the views have been reset.
   */
  @Override public void muteMicrophone(boolean isMute) {
    mCallManager.mute(isMute);

    if (mBtnMute != null) {
      mBtnMute
      .setChecked(isMute);
    }
    if (mBtnMutePushToTalk != null) {
      mBtnMutePushToTalk
          .setChecked(isMute);
    }
  }

  /**
   * On deactivation the stream stops, the wake lock is released and the devices screen is shown.
   */
  @Override
  public void onDeactivation() {
    stopStreamedPlay();

    App.get().releaseWakeLock();

    // leave call fragment
    Activity activity = getActivity();
    if (activity != null) {
      ((MainActivity) activity).selectFragment(TypeFragment.DEVICES, null);
    }
  }

  /**
   * The different button groups for call actions
   */
  enum ButtonGroup {
    BUTTON_GROUP_INCOMING_CALL,
    BUTTON_GROUP_CALL,
    BUTTON_GROUP_IDLE,
    /**
     * showButtonGroup gives this group the same buttons as an incoming call.
     */
    BUTTON_GROUP_RINGING,
    BUTTON_GROUP_CALL_OUTGOING
  }

  enum SelectedSpeaker {
    SELECTED_SPEAKER_HANDS_ON,
    SELECTED_SPEAKER_HANDS_FREE_SPEAKER,
    SELECTED_SPEAKER_HANDS_FREE_BLUETOOTH
  }

  /**
   * One node of the three-route model: its route, its icon and the other two routes shown in the
   * popup.
   */
  class SelectedSpeakerResourceGroup {

    SelectedSpeakerResourceGroup[] others;
    SelectedSpeaker selectedSpeaker;
    int resourceId;

    SelectedSpeakerResourceGroup(SelectedSpeaker selectedSpeaker, int mainResourceId) {
      this.selectedSpeaker = selectedSpeaker;
      this.resourceId = mainResourceId;
    }
  }

  /**
   * Builds the switch popup from the capabilities a HELIOS device reports; view is the
   * long-pressed view used for positioning.
   */
  private class ImplHeliosRestApiCallback extends HeliosRestApiCallback<Result<SwitchCaps>> {

    private View view;

    public ImplHeliosRestApiCallback(View view) {
      this.view = view;
    }

    @Override
    public void onSuccess(Result<SwitchCaps> result, Response response) {
      Log.d("CallVideoFragment caps size: " + result.result.switches.size());
      final LayoutInflater inflater =
          (LayoutInflater) getActivity()
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View popupView = inflater
          .inflate(R.layout.popup_open, null);

      mPopupWindow = new PopupWindow(
          popupView,
          LinearLayout.LayoutParams.WRAP_CONTENT,
          getResources().getDimensionPixelSize(R.dimen.open_popup)
      );

      LinearLayout layout = (LinearLayout) mPopupWindow
          .getContentView();

      layout
          .setGravity(Gravity.BOTTOM);


      for (final SwitchCaps.Switch deviceSwitch : result.result.switches) {

        // Each switch's button is found by the name open followed by its switch id, so ids must
        // match open1 to open4 in the layout.
        int openBtn = getResources()
            .getIdentifier("open" + deviceSwitch.switchId, "id", getActivity().getPackageName());


        View btn = ButterKnife
            .findById(popupView, openBtn);

        btn.setVisibility(View.VISIBLE);
        btn
            .setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View v) {
                // Tapping a switch triggers it over REST; the popup closes only when the request
                // succeeds.
                mHeliosRestApiManager
                    .switchCtrl(deviceSwitch.switchId, "trigger", new HeliosRestApiCallback<SwitchCtrl>() {
                      @Override public void onSuccess(SwitchCtrl switchCtrl, Response response) {

                        Log.d("CallVideoFragment SwitchCtrl open: " + switchCtrl.success);
                        mPopupWindow.dismiss();
                      }

                      @Override public void onFailure(Response response, RetrofitError retrofitError,
                                                      ResultBase result) {
                        checkError(retrofitError, result);
                      }
                    });
              }
            });
      }

      mPopupWindow
          .setOutsideTouchable(true);
      mPopupWindow
          .setFocusable(true);

      mPopupWindow
          .setBackgroundDrawable(new ColorDrawable(0));

      // Placed under the pressed view, while mBtnOpen supplies the window for showAtLocation.
      Rect location = ViewUtils
          .locateView(view);

      mPopupWindow
          .showAtLocation(mBtnOpen,
              Gravity.NO_GRAVITY,
              location.left,
              location.bottom);

      // If the fragment was hidden before the answer arrived, the popup is closed at once.
      if (CallVideoFragment.this
          .isHidden()) {
        mPopupWindow
            .dismiss();
      }
    }

    @Override
    public void onFailure(Response response, RetrofitError retrofitError, ResultBase result) {
      checkError(retrofitError, result);
    }
  }
}
