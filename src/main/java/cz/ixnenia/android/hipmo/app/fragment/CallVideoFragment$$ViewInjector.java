/*
 * Binds the call fragment's layout views to the target's fields and routes button clicks to its
 * handler methods; reset undoes the field binding. inject looks up each view id in source through
 * the finder, casts it to the field's type, and attaches a debouncing click listener for the
 * listen, terminate, open, call, mute and push-to-talk buttons. Every view except the state text
 * is looked up as required, so a missing or mistyped view fails during inject with the quoted
 * field name in the message. reset runs when the fragment's view is destroyed, and every field is
 * null after it.
 */
package cz.ixnenia.android.hipmo.app.fragment;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.widget.CheckableImageView;
import cz.ixnenia.android.hipmo.app.widget.SurfaceViewFixAspect;

public class CallVideoFragment$$ViewInjector<T extends CallVideoFragment> implements ButterKnife.Injector<T> {
  /**
   * Each lookup reuses one local view so the listener line after a cast attaches to the same view
   * that was just bound; the description strings only feed the finder's error messages.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.muticastVideoSurface, "field 'mMulticastVideoSurface'");
    target.mMulticastVideoSurface = (SurfaceViewFixAspect) finder.castView(view, R.id.muticastVideoSurface, "field 'mMulticastVideoSurface'");
    view = (View) finder.findRequiredView(source, R.id.unicastVideoSurface, "field 'mUnicastVideoSurface'");
    target.mUnicastVideoSurface = (SurfaceViewFixAspect) finder.castView(view, R.id.unicastVideoSurface, "field 'mUnicastVideoSurface'");
    view = (View) finder.findRequiredView(source, R.id.videoSurfaceGL, "field 'mCallVideoSurfaceGL'");
    target.mCallVideoSurfaceGL = (GLSurfaceView) finder.castView(view, R.id.videoSurfaceGL, "field 'mCallVideoSurfaceGL'");
    view = (View) finder.findRequiredView(source, R.id.btnListen, "field 'mBtnListen' and method 'listen'");
    target.mBtnListen = (CheckableImageView) finder.castView(view, R.id.btnListen, "field 'mBtnListen'");
    // DebouncingOnClickListener drops a second click that arrives before the first has been
    // handled, so a double tap runs listen once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.listen();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.btnTerminate, "field 'mBtnTerminate' and method 'callTerminate'");
    target.mBtnTerminate = (ImageView) finder.castView(view, R.id.btnTerminate, "field 'mBtnTerminate'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.callTerminate();
        }
      });
    // The fragment installs its own click listener on this button in setOpenButtons from
    // onActivityCreated; a view keeps one click listener, so that replaces this one and open() is
    // not reached afterwards.
    view = (View) finder.findRequiredView(source, R.id.btnOpen, "field 'mBtnOpen' and method 'open'");
    target.mBtnOpen = (ImageButton) finder.castView(view, R.id.btnOpen, "field 'mBtnOpen'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.open();
        }
      });
    // The speaker button gets no listener here; setSpeakerButtons in the fragment attaches the
    // popup handler.
    view = (View) finder.findRequiredView(source, R.id.btnSpeaker, "field 'mBtnSpeaker'");
    target.mBtnSpeaker = (ImageButton) finder.castView(view, R.id.btnSpeaker, "field 'mBtnSpeaker'");
    view = (View) finder.findRequiredView(source, R.id.btnCall, "field 'mBtnCall' and method 'call'");
    target.mBtnCall = (ImageView) finder.castView(view, R.id.btnCall, "field 'mBtnCall'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.call();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.btnMute, "field 'mBtnMute' and method 'mute'");
    target.mBtnMute = (CheckableImageView) finder.castView(view, R.id.btnMute, "field 'mBtnMute'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.mute();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.btnMutePushToTalk, "field 'mBtnMutePushToTalk' and method 'mutePushToTalk'");
    target.mBtnMutePushToTalk = (CheckableImageView) finder.castView(view, R.id.btnMutePushToTalk, "field 'mBtnMutePushToTalk'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.mutePushToTalk();
        }
      });
    // An optional lookup returns null when the layout lacks the state view, and the cast then
    // stores null, so the fragment must tolerate a null mStateText.
    view = (View) finder.findOptionalView(source, R.id.state, null);
    target.mStateText = (TextView) finder.castView(view, R.id.state, "field 'mStateText'");
    view = (View) finder.findRequiredView(source, R.id.progressBarLayout, "field 'mProgressBarLayout'");
    target.mProgressBarLayout = (FrameLayout) finder.castView(view, R.id.progressBarLayout, "field 'mProgressBarLayout'");
    view = (View) finder.findRequiredView(source, R.id.privateCall, "field 'mPrivateCall'");
    target.mPrivateCall = (TextView) finder.castView(view, R.id.privateCall, "field 'mPrivateCall'");
    view = (View) finder.findRequiredView(source, R.id.placeholder, "field 'mPanak'");
    target.mPanak = (ImageView) finder.castView(view, R.id.placeholder, "field 'mPanak'");
  }

  /**
   * Clearing the fields lets the destroyed view hierarchy be released while the fragment instance
   * lives on for a later onCreateView.
   */
  @Override public void reset(T target) {
    target.mMulticastVideoSurface = null;
    target.mUnicastVideoSurface = null;
    target.mCallVideoSurfaceGL = null;
    target.mBtnListen = null;
    target.mBtnTerminate = null;
    target.mBtnOpen = null;
    target.mBtnSpeaker = null;
    target.mBtnCall = null;
    target.mBtnMute = null;
    target.mBtnMutePushToTalk = null;
    target.mStateText = null;
    target.mProgressBarLayout = null;
    target.mPrivateCall = null;
    target.mPanak = null;
  }
}
