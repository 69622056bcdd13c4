/*
 * Binds the nine view fields of a CallLogDetailFragment to views found by id in a given source,
 * and clears them again. inject pairs each lookup with a cast to the field's declared type. reset
 * sets the same nine fields back to null, and the fragment's onDestroyView reaches it through
 * ButterKnife.reset.
 */
package cz.ixnenia.android.hipmo.app.fragment;

import android.view.View;

import butterknife.ButterKnife;

import cz.ixnenia.android.hipmo.app.R;

public class CallLogDetailFragment$$ViewInjector<T extends CallLogDetailFragment> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView throws if the id is absent from source, naming the field through the
   * description string. castView then casts to the field's type, so a layout whose view has
   * another class fails here rather than at first use. Each lookup and cast pair stands alone, so
   * their order has no effect.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.screenshot, "field 'mScreenshotView'");
    target.mScreenshotView = finder.castView(view, R.id.screenshot, "field 'mScreenshotView'");
    view = finder.findRequiredView(source, R.id.call_record_player_surface_view, "field 'mPlayerSurfaceView'");
    target.mPlayerSurfaceView = finder.castView(view, R.id.call_record_player_surface_view, "field 'mPlayerSurfaceView'");
    view = finder.findRequiredView(source, R.id.call_log_control_button, "field 'mCallLogControlButton'");
    target.mCallLogControlButton = finder.castView(view, R.id.call_log_control_button, "field 'mCallLogControlButton'");
    view = finder.findRequiredView(source, R.id.call_log_play, "field 'mCallLogPlayButton'");
    target.mCallLogPlayButton = finder.castView(view, R.id.call_log_play, "field 'mCallLogPlayButton'");
    view = finder.findRequiredView(source, R.id.call_log_seek_bar_controls, "field 'mCallLogSeekBarControls'");
    target.mCallLogSeekBarControls = finder.castView(view, R.id.call_log_seek_bar_controls, "field 'mCallLogSeekBarControls'");
    view = finder.findRequiredView(source, R.id.call_log_media_seek_bar, "field 'mMediaSeekBar'");
    target.mMediaSeekBar = finder.castView(view, R.id.call_log_media_seek_bar, "field 'mMediaSeekBar'");
    view = finder.findRequiredView(source, R.id.call_log_media_time_text_view, "field 'mMediaTimeTextView'");
    target.mMediaTimeTextView = finder.castView(view, R.id.call_log_media_time_text_view, "field 'mMediaTimeTextView'");
    view = finder.findRequiredView(source, R.id.call_log_name, "field 'mNameView'");
    target.mNameView = finder.castView(view, R.id.call_log_name, "field 'mNameView'");
    view = finder.findRequiredView(source, R.id.call_log_info, "field 'mInfoView'");
    target.mInfoView = finder.castView(view, R.id.call_log_info, "field 'mInfoView'");
  }

  /**
   * Drops every reference set by inject so the detached views can be collected. Any later use of
   * these fields in the fragment meets null until inject runs again.
   */
  @Override public void reset(T target) {
    target.mScreenshotView = null;
    target.mPlayerSurfaceView = null;
    target.mCallLogControlButton = null;
    target.mCallLogPlayButton = null;
    target.mCallLogSeekBarControls = null;
    target.mMediaSeekBar = null;
    target.mMediaTimeTextView = null;
    target.mNameView = null;
    target.mInfoView = null;
  }
}
