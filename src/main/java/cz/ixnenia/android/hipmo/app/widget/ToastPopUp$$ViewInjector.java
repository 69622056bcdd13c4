/*
 * Binds ToastPopUp's text view and circular thumbnail from a layout root through ButterKnife's
 * Finder, failing when either id is missing, and nulls both fields in reset. castView for the
 * thumbnail takes an explicit CircleImageView type argument.
 */
package cz.ixnenia.android.hipmo.app.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import cz.ixnenia.android.hipmo.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ToastPopUp$$ViewInjector<T extends cz.ixnenia.android.hipmo.app.widget.ToastPopUp> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text, "field 'mHelpTextView'");
    target.mHelpTextView = finder.castView(view, R.id.text, "field 'mHelpTextView'");
    view = finder.findRequiredView(source, R.id.snapshot_small_thumbnail, "field 'mSnapshotSmallThumbnail'");
    target.mSnapshotSmallThumbnail = finder.<CircleImageView>castView(view, R.id.snapshot_small_thumbnail, "field 'mSnapshotSmallThumbnail'");
  }

  @Override public void reset(T target) {
    target.mHelpTextView = null;
    target.mSnapshotSmallThumbnail = null;
  }
}
