/*
 * Shows one call log entry and plays its recording through native methods from the libraries
 * loaded in the static block. The arguments carry the entry's id: reloadArgs loads the database
 * row and derives the recording and snapshot paths, and updateContent turns file existence and the
 * row into visible controls and menu items. A tap toggles playback. startMediaPlay shows the
 * surface or the screenshot and calls play, which runs naInit, naSetup and naPlay, and
 * surfaceChanged repeats that start whenever mStartAfterLoad is still set. Native callbacks start
 * the 150 ms progress tick and, when decoding finishes, stop playback on the main looper; the
 * playback methods synchronize on the fragment.
 */
package cz.ixnenia.android.hipmo.app.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.MainActivity;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.database.model.CallLog;
import cz.ixnenia.android.hipmo.app.dialog.ExportFileSystemDialogFragment;
import cz.ixnenia.android.hipmo.app.dialog.TextDialogFragment;
import cz.ixnenia.android.hipmo.app.interfaces.IBackPressButtonCallback;
import cz.ixnenia.android.hipmo.app.player.ActiveMedia;
import cz.ixnenia.android.hipmo.app.player.PlayerStatus;
import cz.ixnenia.android.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class CallLogDetailFragment extends Fragment implements SurfaceHolder.Callback, IBackPressButtonCallback {

    /**
     * Bundle key for the call log row id that reloadArgs reads; a missing key reads as 0.
     */
    public static final String ARG_CALL_LOG_ID = "call_log_id";

    /**
     * Milliseconds added to the native position before display, so the label and seek bar lead the
     * reported position by 1.5 s.
     */
    private static final int UPDATE_CURRENT_POSITION_OFFSET = 1500;
    /**
     * Interval of the self-rescheduling progress tick.
     */
    private static final int UPDATE_TIME_TIMEOUT_IN_MS = 150;

    @InjectView(R.id.screenshot)
    ImageView mScreenshotView;

    @InjectView(R.id.call_record_player_surface_view)
    SurfaceView mPlayerSurfaceView;

    @InjectView(R.id.call_log_control_button)
    ImageButton mCallLogControlButton;

    @InjectView(R.id.call_log_play)
    ImageButton mCallLogPlayButton;

    @InjectView(R.id.call_log_seek_bar_controls)
    LinearLayout mCallLogSeekBarControls;

    @InjectView(R.id.call_log_media_seek_bar)
    SeekBar mMediaSeekBar;

    @InjectView(R.id.call_log_media_time_text_view)
    TextView mMediaTimeTextView;

    private Bundle mBundle;

    @InjectView(R.id.call_log_name)
    TextView mNameView;
    @InjectView(R.id.call_log_info)
    TextView mInfoView;

    private CallLog mCurrentCallLog;
    private String mMediaPath;
    private String mSnapshotPath;

    /**
     * PLAYING only between startPlay and stop; togglePlay uses it to choose between starting and
     * stopping.
     */
    private PlayerStatus mStatus = PlayerStatus.INITIALIZED;
    private boolean mIsSurfaceCreated = false;
    private String mInputSource;
    private SurfaceHolder mMediaSurfaceHolder;
    /**
     * Set by play and cleared by stop, or by surfaceChanged when it consumes it, so the next
     * surface change restarts playback with the new size.
     */
    private boolean mStartAfterLoad = false;
    private ActiveMedia mActiveMedia = ActiveMedia.AUDIO_VIDEO;
    private Menu mMenu;
    /**
     * Bound to the looper of the thread that builds the fragment. Posting and removing the tick
     * both go through this one instance, so removeCallbacks finds the pending tick.
     */
    private Handler mUpdateTimeHandler = new Handler();
    private Runnable mUpdateTimeHandlerCallback = new Runnable() {
        @Override
        public void run() {
            updateTimedComponents();
            // The tick reschedules itself every 150 ms until removeCallbacks runs in stopMediaPlay,
            // when a seek drag starts or when the surface is destroyed.
            mUpdateTimeHandler.postDelayed(this, UPDATE_TIME_TIMEOUT_IN_MS);
        }
    };

    /**
     * Reads position and duration from native code and splits each into minutes and leftover
     * seconds. A native position of 61000 ms becomes 62500, which gives 1 min 2 s; a duration of
     * 125000 ms gives 2 min 5 s; the label shows 01:02 / 02:05. The widget updates are posted to
     * the main looper because they touch views.
     */
    private void updateTimedComponents() {

        final long position = naGetCurrentMediaPosition() + UPDATE_CURRENT_POSITION_OFFSET;
        final long duration = naGetMediaDuration();
        Log.d("Duration: " + duration + "ms Position: " + position + "ms");

        final long minutesTotal = TimeUnit.MILLISECONDS.toMinutes(duration);
        final long secondsTotal = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
        final long minutesPlayed = TimeUnit.MILLISECONDS.toMinutes(position);
        final long secondsPlayed = TimeUnit.MILLISECONDS.toSeconds(position) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position));

        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                updateTime(minutesPlayed, secondsPlayed, minutesTotal, secondsTotal);
                updateTimeProgress(position, duration);
            }
        });
    }

    /**
     * Arguments are set only when args is non-null; without them reloadArgs clears the call log
     * and both paths.
     */
    public static CallLogDetailFragment newInstance(Bundle args) {
        CallLogDetailFragment fragment = new CallLogDetailFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    public CallLogDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the loaded row, the paths and the native player state
        // across configuration changes. onCreate, and with it naOneTimeInit, therefore runs once
        // per instance, while onCreateView runs again to rebind the views.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        reloadArgs(this.getArguments());
        naOneTimeInit();
    }

    /**
     * Shared by the surface, the large control button and the play button, so any of them toggles
     * playback.
     */
    private View.OnClickListener onControlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePlay();
        }
    };

    private void togglePlay() {
        if (mStatus == PlayerStatus.PLAYING) {
            stopMediaPlay();
        } else {
            startMediaPlay();
        }
    }

    /**
     * The native input is the recording path with a file: prefix. Video rows play in AUDIO_VIDEO
     * mode on the visible surface, and audio-only rows play in AUDIO mode and swap the play
     * button's image. The control button stays hidden while playback runs.
     */
    private synchronized void startMediaPlay() {
        String ffmpegInput = "file:" + mMediaPath;
        updateVideoSurface();
        if (mCurrentCallLog.hasVideoRecord) {
            play(ActiveMedia.AUDIO_VIDEO, ffmpegInput);
        } else {
            play(ActiveMedia.AUDIO, ffmpegInput);
            mCallLogPlayButton.setImageResource(R.drawable.stop_dohoromady);
        }
        mCallLogControlButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Stops native playback and restores the screen through updateContent. It then zeroes the
     * label to 00:00 / 00:00 and the seek bar to 0 of 0, and cancels the tick. The audio-only play
     * button gets back the same image that updateContent gives it.
     */
    private synchronized void stopMediaPlay() {
        stop();
        mCallLogControlButton.setVisibility(View.VISIBLE);
        updateContent();
        updateTime(0, 0, 0, 0);
        updateTimeProgress(0, 0);
        mUpdateTimeHandler.removeCallbacks(mUpdateTimeHandlerCallback);
        if (!mCurrentCallLog.hasVideoRecord) {
            mCallLogPlayButton.setImageResource(R.drawable.play_dohoromady);
        }
    }

    /**
     * Looks up the row by the id argument. The row's id then names both the recording under the
     * call recorder's record path and the JPEG snapshot in the thumbs folder of the files
     * directory, which needs an attached activity. A null bundle clears all three fields.
     */
    private void reloadArgs(Bundle arguments) {
        if (arguments != null) {
            Long callLogId = arguments.getLong(ARG_CALL_LOG_ID);
            mCurrentCallLog = new Select().from(CallLog.class).where("id=?", callLogId).orderBy("id DESC").executeSingle();
            mMediaPath = App.get().getCallManager().getCallRecorder().getRecordPath(
                    mCurrentCallLog.getId(), "incoming_call_record.mkv");
            mSnapshotPath = getActivity().getFilesDir() + "/thumbs/" +
                    Settings.getCallLogSnapShotFileName(
                            mCurrentCallLog.getId(),
                            "jpeg"
                    );
        } else {
            mCurrentCallLog = null;
            mMediaPath = null;
            mSnapshotPath = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_log_detail, container, false);
        ButterKnife.inject(this, view);

        // The fragment registers itself as the surface callback, so surface creation, change and
        // destruction drive the native surface and the deferred start.
        mMediaSurfaceHolder = mPlayerSurfaceView.getHolder();
        mMediaSurfaceHolder.addCallback(this);
        mPlayerSurfaceView.setOnClickListener(onControlClickListener);
        mCallLogControlButton.setOnClickListener(onControlClickListener);
        mCallLogPlayButton.setOnClickListener(onControlClickListener);
        mMediaSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
        updateContent();
        return view;
    }

    /**
     * Switches the fragment to another entry without recreating it. Null extras are ignored, and
     * the current entry stays shown.
     */
    public void update(Bundle extras) {
        if (extras != null) {
            mBundle = extras;
            reloadArgs(mBundle);
            updateContent();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment ends playback and resets the controls.
        if (hidden) {
            stopMediaPlay();
        }
    }

    /**
     * Both menu helpers do nothing until onCreateOptionsMenu has stored mMenu, or when the menu
     * lacks the item.
     */
    private void showVideoOnlyMenuItem(boolean show) {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.action_delete_video_only);
            if (item != null) {
                item.setVisible(show);
            }
        }
    }

    private void showExportMenuItem(boolean show) {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.action_export);
            if (item != null) {
                item.setVisible(show);
            }
        }
    }

    /**
     * Derives all visible state from the two files and the row. With a recording file, video rows
     * hide the play button and show the large control button, and audio rows show the play button.
     * Without one, the seek controls, both buttons and the video-only delete item are hidden.
     * Export shows when either file exists.
     */
    private void updateContent() {

        try {

            // new File throws NullPointerException when mMediaPath is null, and the catch below
            // absorbs it. The same catch covers view fields that are null before onCreateView or
            // after onDestroyView.
            File callRecordFile = new File(mMediaPath);
            // Each refresh starts from the screenshot view; the surface becomes visible only
            // through updateVideoSurface.
            mScreenshotView.setVisibility(View.VISIBLE);
            mPlayerSurfaceView.setVisibility(View.INVISIBLE);

            File imgFile = new File(mSnapshotPath);
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                mScreenshotView.setImageBitmap(myBitmap);
            } else {
                mScreenshotView.setImageResource(R.drawable.indoortouch_icon_velka_tablet);
            }

            //neexistuje video, ani zvuk => nestane nic
            if (callRecordFile.exists()) {
                showVideoOnlyMenuItem(true);
                mCallLogSeekBarControls.setVisibility(View.VISIBLE);
                if (mCurrentCallLog.hasVideoRecord) {
                    mCallLogPlayButton.setVisibility(View.GONE);
                    mCallLogControlButton.setVisibility(View.VISIBLE);
                } else {
                    mCallLogPlayButton.setImageResource(R.drawable.play_dohoromady);
                    mCallLogPlayButton.setVisibility(View.VISIBLE);
                    mCallLogControlButton.setVisibility(View.INVISIBLE);
                }
            } else {
                showVideoOnlyMenuItem(false);
                mCallLogSeekBarControls.setVisibility(View.GONE);
                mCallLogPlayButton.setVisibility(View.GONE);
                mCallLogControlButton.setVisibility(View.INVISIBLE);
            }

            showExportMenuItem(imgFile.exists() || callRecordFile.exists());

            mNameView.setText(mCurrentCallLog.getLocalDeviceName());

            // The row's type indexes CallType.values(), so it must lie within that enum's range.
            // The duration is the timestamp difference divided by 1000: 75000 ms gives 75 s, which
            // formatElapsedTime shows as 01:15.
            mInfoView.setText(CallLog.CallType.values()[mCurrentCallLog.type].name().toLowerCase() + ", " +
                    DateUtils.formatElapsedTime((mCurrentCallLog.timeStampEnd - mCurrentCallLog.timeStampStart) / 1000));

            Drawable drawableIcon = getActivity().getResources().getDrawable(CallLogFragment.getCallStatusIcon(mCurrentCallLog.type));
            // Bounds are set to the intrinsic size because setCompoundDrawables, unlike its
            // WithIntrinsicBounds variant, draws with the bounds it is given.
            drawableIcon.setBounds(0, 0, drawableIcon.getIntrinsicWidth(), drawableIcon.getIntrinsicHeight());
            mInfoView.setCompoundDrawables(drawableIcon, null, null, null);
            mInfoView.setCompoundDrawablePadding(getActivity().getResources().getDimensionPixelSize(R.dimen.activity_margin_small));
        } catch (NullPointerException nex) {
            nex.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the injected view fields. The retained fragment keeps its other state until
        // onCreateView binds a new hierarchy.
        ButterKnife.reset(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops native playback when the fragment goes away.
        stop();
    }

    @Override
    public boolean onBackButtonPressed() {
        return false;
    }

    /**
     * Records the mode and input and starts at once when the surface view is bound. It always sets
     * mStartAfterLoad, so the next surfaceChanged calls naInit and startPlay again with the
     * surface's reported size.
     */
    public synchronized void play(ActiveMedia activeMedia, String streamFile) {
        mInputSource = streamFile;
        mActiveMedia = activeMedia;
        if (mPlayerSurfaceView != null) {
            naInit(mActiveMedia.ordinal(), mInputSource);
            startPlay(mPlayerSurfaceView.getWidth(), mPlayerSurfaceView.getHeight());
        }
        mStartAfterLoad = true;
    }

    /**
     * Besides calling naStop, it clears the deferred start so that a later surface change does not
     * resume playback.
     */
    public synchronized void stop() {
        Log.d("Stop");
        naStop();
        mStartAfterLoad = false;
        mStatus = PlayerStatus.INITIALIZED;
    }

    /**
     * Video needs the surface in place of the screenshot. Audio keeps the screenshot and leaves
     * the surface invisible and transparent.
     */
    private void updateVideoSurface() {

        if (mCurrentCallLog.hasVideoRecord) {
            mScreenshotView.setVisibility(View.GONE);
            mPlayerSurfaceView.setVisibility(View.VISIBLE);
        } else {
            mPlayerSurfaceView.setVisibility(View.INVISIBLE);
            mPlayerSurfaceView.setBackgroundColor(Color.TRANSPARENT);
            mScreenshotView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The calls run in order: setup with the given size, audio on, play interrupt off, then play.
     * The status becomes PLAYING right after naPlay returns.
     */
    private synchronized void startPlay(int width, int height) {
        Log.d("width " + width + ",height:" + height);
        naSetup(mActiveMedia.ordinal(), mInputSource, width, height);
        naEnableAudio(1);
        naEnablePlayInterrupt(0);
        naPlay(mActiveMedia.ordinal());
        mStatus = PlayerStatus.PLAYING;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("surfacechanged: " + width + ":" + height + " / " + format);
        // Synchronized with play and stop, so a surface change cannot interleave with starting or
        // stopping.
        synchronized (this) {
            naSurfaceChanged(holder.getSurface());
            // The deferred start is consumed before the restart, so one play call restarts here at
            // most once.
            if (mStartAfterLoad) {
                mStartAfterLoad = false;
                naInit(mActiveMedia.ordinal(), mInputSource);
                startPlay(width, height);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("surfacecreated");
        mIsSurfaceCreated = true;
        // The native side gets the surface as soon as it exists, before any size is known.
        naSurfaceChanged(holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("surfaceDestroyed");
        // Without a surface, playback is stopped and the tick cancelled; stop returns mStatus to
        // INITIALIZED.
        stop();
        mUpdateTimeHandler.removeCallbacks(mUpdateTimeHandlerCallback);
        mIsSurfaceCreated = false;
    }

    /**
     * Update the played / total time label
     */
    private void updateTime(final long minutesPlayed, final long secondsPlayed, final long minutesTotal, final long secondsTotal) {
        // Each value prints with at least two digits. Minutes are not wrapped into hours, so 75
        // minutes shows as 75.
        mMediaTimeTextView.setText(String.format("%02d:%02d / %02d:%02d", minutesPlayed, secondsPlayed, minutesTotal, secondsTotal));
    }

    private void updateTimeProgress(final long currentTime, final long duration) {
        // Max and progress both take milliseconds cast to int. SeekBar clamps progress to max,
        // which matters near the end because of the 1500 ms lead.
        mMediaSeekBar.setMax((int) duration);
        mMediaSeekBar.setProgress((int) currentTime);
    }

    /**
     * called by native code when a Snapshot has been taken
     */
    public void onSystemSnapshotTaken() throws IOException {

    }

    /**
     * called by native code when a Snapshot has been taken
     */
    public void onSnapshotTaken() throws IOException {

    }

    /**
     * called by native code when a new video with a different resolution is happening
     */
    public void onVideoResolutionChange(final int width, final int height) {

    }

    /**
     * called by native code when stream is ready to be played.
     */
    public void onMediaDecodeStart() {
        // Marks the record as seen and saves the row, then posts the first tick through
        // mUpdateTimeHandler instead of running it in place.
        mCurrentCallLog.recordSeen = true;
        mCurrentCallLog.save();
        mUpdateTimeHandler.post(mUpdateTimeHandlerCallback);
    }

    /**
     * called by native code when decoding of the media has finished
     */
    public void onMediaDecodeFinished() {
        // stopMediaPlay touches views, so it is posted to the main looper, whatever thread the
        // native side calls from.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                stopMediaPlay();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's items. updateContent then applies item
        // visibility now that mMenu is set.
        menu.clear();
        inflater.inflate(R.menu.menu_call_log_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
        mMenu = menu;
        updateContent();
    }

    private void deleteCurrentCallLogItem() {
        // Deletes the database row by id; the numeric id is concatenated into the where clause.
        new Delete().from(CallLog.class).where("id=" + mCurrentCallLog.getId()).execute();
    }

    private void deleteCurrentCallLogRecord() {
        // Removes only the recording file; the row and its snapshot stay.
        File file = new File(mMediaPath);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete_whole_record:
                TextDialogFragment questionWholeCallLog = new TextDialogFragment();
                questionWholeCallLog.setText(getActivity().getString(R.string.question_delete_record));
                questionWholeCallLog.setListener(new TextDialogFragment.OnTextDialogListener() {
                    @Override
                    public void onClickOK() {
                        // The row is deleted first, then the file. After that the activity returns
                        // to the call log list with empty arguments.
                        deleteCurrentCallLogItem();
                        deleteCurrentCallLogRecord();
                        ((MainActivity) getActivity()).selectFragment(TypeFragment.CALL_LOG, new Bundle());
                    }
                });
                questionWholeCallLog.show(getFragmentManager(), "QuestionDialog");
                break;
            case R.id.action_delete_video_only:
                TextDialogFragment questionVideoOnly = new TextDialogFragment();
                questionVideoOnly.setText(getActivity().getString(R.string.question_delete_record_video));
                questionVideoOnly.setListener(new TextDialogFragment.OnTextDialogListener() {
                    @Override
                    public void onClickOK() {
                        // Only the recording file is deleted, and the row stays in the list.
                        deleteCurrentCallLogRecord();
                        ((MainActivity) getActivity()).selectFragment(TypeFragment.CALL_LOG, new Bundle());
                    }
                });
                questionVideoOnly.show(getFragmentManager(), "QuestionDialog");
                break;
            case R.id.action_export:
                ExportFileSystemDialogFragment fileFragment = new ExportFileSystemDialogFragment();
                // A path is added whenever it is set, whether or not the file exists. This dialog
                // uses the child fragment manager, while the question dialogs use the fragment
                // manager.
                if (mSnapshotPath != null) {
                    fileFragment.addFilePath(mSnapshotPath);
                }
                if (mMediaPath != null) {
                    fileFragment.addFilePath(mMediaPath);
                }
                fileFragment.show(getChildFragmentManager(), "file");
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Nothing to do
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stopping the tick while the thumb is dragged keeps the tick from overwriting the
            // thumb position.
            mUpdateTimeHandler.removeCallbacks(mUpdateTimeHandlerCallback);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.d("Seeking: " + seekBar.getProgress() + " Max: " + seekBar.getMax());
            // Progress is on the millisecond scale that updateTimeProgress gave the seek bar, and
            // the tick resumes once the seek is issued.
            naSeekMedia(seekBar.getProgress());
            mUpdateTimeHandler.post(mUpdateTimeHandlerCallback);
        }
    };

    /**
     * In every shown call, the mode argument is an ActiveMedia ordinal, and the on/off switches
     * are passed 1 or 0.
     */
    private native int naInit(int mode, String mediaInputStreamName);

    private native int naSetup(int mode, String mediaInputStreamName,
                                int width, int height);

    private native void naOneTimeInit();

    private native void naOneTimeShutdown();

    private native void naSurfaceChanged(Surface surface);

    private native void naEnableAudio(int onOff);

    private native void naEnablePlayInterrupt(int onOff);

    private native void naEnableInitInterrupt(int onOff);

    private native void naPlay(int mode);

    private native void naSeekMedia(int position);

    private native void naStop();

    private native long naGetCurrentMediaPosition();

    private native int[] naGetVideoRes();

    private native long naGetMediaDuration();

    static {
        // Runs once when the class is initialized, so the libraries are loaded before any instance
        // can call a native method. A library that cannot be found throws UnsatisfiedLinkError at
        // that point.
        System.loadLibrary("avutil-54");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("swscale-3");
        System.loadLibrary("crypto");
        System.loadLibrary("ssl");
        System.loadLibrary("local-ffmpeg-streamer");
    }
}
