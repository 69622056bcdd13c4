/*
 * Dialog preference for recording a short custom tone and previewing it. Record, play and stop
 * buttons drive a private MediaManager's voice recorder and audio player, both working on one
 * temporary tone path. MediaManager calls back through IMediaListener, and those callbacks refresh
 * the buttons, the time text and the seek bar. Closing the dialog stops all media; the temporary
 * recording is then moved to the recorded-tone path on a positive result or deleted otherwise.
 */
package cz.ixnenia.android.hipmo.app.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.linphone.recorder.CallRecorderSelectedTone;
import cz.ixnenia.android.hipmo.app.media.IMediaListener;
import cz.ixnenia.android.hipmo.app.media.MediaManager;
import cz.ixnenia.android.utils.FileUtils;
import cz.ixnenia.android.utils.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class RecorderDialogPreference extends BaseDialogPreference
    implements IMediaListener {

  /**
   * Recording cap in milliseconds (15 s), passed as the timeout to startRecordingForTimeout.
   */
  private static final int RECORD_LENGTH_IN_MS = 15000;
  /**
   * Created once per preference in initPreference, with this preference as its time listener, and
   * shared by all the listeners below.
   */
  private MediaManager mMediaManager;

  @InjectView(R.id.recorder_dialog_record_button)
  ImageButton mRecordButton;

  @InjectView(R.id.recorder_dialog_play_button)
  ImageButton mPlayButton;

  @InjectView(R.id.recorder_dialog_stop_button)
  ImageButton mStopButton;

  @InjectView(R.id.recorder_seek_bar)
  SeekBar mRecorderSeekBar;

  @InjectView(R.id.recorder_time_text_view)
  TextView mRecorderTimeTextView;

  /**
   * Sets the three buttons from recorder and player state. When idle, record is enabled, play is
   * enabled only if the temporary file exists, and stop is disabled; while recording or playing,
   * record and play are disabled and stop is enabled.
   */
  private void updateControlsState() {
    boolean isRecording = mMediaManager.getVoiceRecorder().isRecording();
    boolean isPlaying = mMediaManager.getAudioPlayer().isPlaying();
    if (!isRecording && !isPlaying) {
      mRecordButton.setEnabled(true);
      mRecordButton.setImageResource(R.drawable.rec);
    } else {
      mRecordButton.setEnabled(false);
      mRecordButton.setImageResource(R.drawable.rec_disable);
    }

    File tmpFile = new File(App.get().getRecordToneResolver().getTemporaryTonePath());
    if (!isRecording && !isPlaying && tmpFile.exists()) {
      mPlayButton.setImageResource(R.drawable.play_white);
      mPlayButton.setEnabled(true);
    } else {
      mPlayButton.setImageResource(R.drawable.play_disable);
      mPlayButton.setEnabled(false);
    }

    if (!isPlaying && !isRecording) {
      mStopButton.setImageResource(R.drawable.stop_disable);
      mStopButton.setEnabled(false);
    } else {
      mStopButton.setImageResource(R.drawable.stop);
      mStopButton.setEnabled(true);
    }
  }

  private View.OnClickListener recordListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Stopping first means a new press restarts the take. Every take goes to the same temporary
      // path, replacing the previous one.
      mMediaManager.getVoiceRecorder().stopRecording();
      String tmpRecordPath = App.get().getRecordToneResolver().getTemporaryTonePath();
      mMediaManager.getVoiceRecorder().startRecordingForTimeout(tmpRecordPath, RECORD_LENGTH_IN_MS);

      updateControlsState();
    }
  };

  private View.OnClickListener playListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Any playback in progress is stopped before the temporary recording is played again.
      mMediaManager.getAudioPlayer().stop();
      String tmpRecordPath = App.get().getRecordToneResolver().getTemporaryTonePath();
      mMediaManager.getAudioPlayer().play(tmpRecordPath);

      updateControlsState();
    }
  };

  private View.OnClickListener stopListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Both are stopped because either may be running. The state refresh then re-enables record,
      // and also play if a file was written.
      mMediaManager.getAudioPlayer().stop();
      mMediaManager.getVoiceRecorder().stopRecording();

      updateControlsState();
    }
  };

  private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    // Seeks only when the user releases the thumb. Progress is in milliseconds, because
    // updateTimeProgress sets max and progress from the time values.
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      Log.d("Seeking: " + seekBar.getProgress() + " Max: " + seekBar.getMax());
      mMediaManager.seekMedia(seekBar.getProgress());
    }
  };

  public RecorderDialogPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPreference(context, attrs);
  }

  public RecorderDialogPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPreference(context, attrs);
  }

  public RecorderDialogPreference(Context context, AttributeSet attrs, int defStyle,
                                      int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    initPreference(context, attrs);
  }

  /**
   * Called by every constructor after super; sets the dialog layout and creates the media manager.
   */
  private void initPreference(Context context, AttributeSet attrs) {
    setDialogLayoutResource(R.layout.settings_recorder_preference);
    mMediaManager = new MediaManager();
    mMediaManager.setTimeListener(this);
  }

  @Override
  protected View onCreateDialogView() {
    View view = super.onCreateDialogView();
    // Views must be injected before the listeners are attached and the initial button state is
    // applied.
    ButterKnife.inject(this, view);

    mRecordButton.setOnClickListener(recordListener);
    mPlayButton.setOnClickListener(playListener);
    mStopButton.setOnClickListener(stopListener);
    mRecorderSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
    updateControlsState();

    return view;
  }

  @Override
  protected void onBindDialogView(View view) {
    super.onBindDialogView(view);
    // Injects again on bind so that the fields point at the view being bound.
    ButterKnife.inject(this, view);
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    // The recorder and player are shut down before the temporary file is moved or deleted.
    mMediaManager.deactivateAll();

    File tmpFile = new File(App.get().getRecordToneResolver().getTemporaryTonePath());
    // With no temporary file, nothing happens, whichever button closed the dialog.
    if (tmpFile.exists()) {
      if (positiveResult) {
        File selectedFile =
            new File(App.get().getRecordToneResolver().getValidRecordPathByToneWithNoDefault
                (CallRecorderSelectedTone.RECORDED, false));
        FileUtils.moveFile(tmpFile, selectedFile);
        Toast.makeText(getContext(), R.string.recording_finished, Toast.LENGTH_SHORT).show();
      } else {
        tmpFile.delete();
      }
    }
  }

  /**
   * Shows elapsed and total time as mm:ss / mm:ss; for example, 1, 15, 0, 15 gives "01:15 /
   * 00:15".
   */
  private void updateTime(long recordTime, long recordTimeSeconds,
                          long recordTimeTo, long recordTimeToSeconds) {
    mRecorderTimeTextView.setText(String.format("%02d:%02d / %02d:%02d",
        recordTime, recordTimeSeconds, recordTimeTo, recordTimeToSeconds));
  }

  /**
   * Max and progress are in milliseconds, narrowed from long to int.
   */
  private void updateTimeProgress(long recordTime, long recordTimeTo) {
    mRecorderSeekBar.setMax((int)recordTimeTo);
    mRecorderSeekBar.setProgress((int)recordTime);
  }

  @Override
  public void onActivate() {
    updateControlsState();
  }

  @Override
  public void onDeactivate() {
    // Resets the display to 00:00 / 00:00 and an empty seek bar.
    updateTimeProgress(0, 0);
    updateTime(0, 0, 0, 0);
    updateControlsState();
  }

  /**
   * Splits each millisecond value into whole minutes and the remaining seconds. For example, from
   * = 75000 gives 1 minute and 75 - 60 = 15 seconds, and to = 15000 gives 0 minutes and 15
   * seconds.
   */
  @Override
  public synchronized void onTimeChange(long from, long to) {
    long recordTime =
        TimeUnit.MILLISECONDS.toMinutes(from);
    long recordTimeSeconds =
        TimeUnit.MILLISECONDS.toSeconds(from) -
        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(from));

    long recordTimeTo = TimeUnit.MILLISECONDS.toMinutes(to);
    long recordTimeToSeconds =
        TimeUnit.MILLISECONDS.toSeconds(to) -
        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(to));

    updateTime(recordTime, recordTimeSeconds, recordTimeTo, recordTimeToSeconds);
    updateTimeProgress(from, to);
  }
}
