/*
 * ButterKnife binder for RecorderDialogPreference: inject finds each of the recorder dialog's five
 * required views in source by id and casts it into the matching field, and reset sets those fields
 * to null. The string passed with each lookup names the field in the error ButterKnife raises when
 * a view is missing or of the wrong type.
 */
package cz.ixnenia.android.hipmo.app.preference;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import cz.ixnenia.android.hipmo.app.R;

public class RecorderDialogPreference$$ViewInjector<T extends RecorderDialogPreference> implements ButterKnife.Injector<T>  {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each view is found and then cast under the same id; the cast target is the field's type:
    // ImageButton, SeekBar or TextView.
    view = finder.findRequiredView(source, R.id.recorder_dialog_record_button, "field 'mRecordButton'");
    target.mRecordButton = finder.castView(view, R.id.recorder_dialog_record_button, "field 'mRecordButton'");
    view = finder.findRequiredView(source, R.id.recorder_dialog_play_button, "field 'mPlayButton'");
    target.mPlayButton = finder.castView(view, R.id.recorder_dialog_play_button, "field 'mPlayButton'");
    view = finder.findRequiredView(source, R.id.recorder_dialog_stop_button, "field 'mStopButton'");
    target.mStopButton = finder.castView(view, R.id.recorder_dialog_stop_button, "field 'mStopButton'");
    view = finder.findRequiredView(source, R.id.recorder_seek_bar, "field 'mRecorderSeekBar'");
    target.mRecorderSeekBar = finder.castView(view, R.id.recorder_seek_bar, "field 'mRecorderSeekBar'");
    view = finder.findRequiredView(source, R.id.recorder_time_text_view, "field 'mRecorderTimeTextView'");
    target.mRecorderTimeTextView = finder.castView(view, R.id.recorder_time_text_view, "field 'mRecorderTimeTextView'");
  }

  @Override public void reset(T target) {
    // Nulling the fields drops this preference's references to the dialog's views.
    target.mRecordButton = null;
    target.mPlayButton = null;
    target.mStopButton = null;
    target.mRecorderSeekBar = null;
    target.mRecorderTimeTextView = null;
  }
}
