/*
 * Binds the three view fields of a BubbleView from a layout root through ButterKnife and clears
 * them again. inject looks up each id with findRequiredView, which fails when the id is absent,
 * and casts the view to the field's type. reset sets the same three fields back to null.
 */
package cz.ixnenia.android.hipmo.app.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cz.ixnenia.android.hipmo.app.R;

public class BubbleView$$ViewInjector<T extends cz.ixnenia.android.hipmo.app.widget.BubbleView> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.arrow_up, "field 'mUpImageView'");
    target.mUpImageView = finder.castView(view, R.id.arrow_up, "field 'mUpImageView'");
    view = finder.findRequiredView(source, R.id.text, "field 'mHelpTextView'");
    target.mHelpTextView = finder.castView(view, R.id.text, "field 'mHelpTextView'");
    view = finder.findRequiredView(source, R.id.arrow_down, "field 'mDownImageView'");
    target.mDownImageView = finder.castView(view, R.id.arrow_down, "field 'mDownImageView'");
  }

  @Override public void reset(T target) {
    target.mUpImageView = null;
    target.mHelpTextView = null;
    target.mDownImageView = null;
  }
}
