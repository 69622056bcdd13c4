/*
 * Binds NavigationItemMy2n's two text views, its icon image view and its info text view from the
 * inflated root, each by id through ButterKnife's Finder, and nulls them in reset.
 * findRequiredView fails when an id is missing, so the layout must contain textView1, textView2,
 * imageView and info. NavigationItemMy2n's init runs this binding right after inflating.
 */
package cz.ixnenia.android.hipmo.app.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cz.ixnenia.android.hipmo.app.R;

public class NavigationItemMy2n$$ViewInjector<T extends cz.ixnenia.android.hipmo.app.widget.NavigationItemMy2n> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.textView1, "field 'mTextView1'");
    target.mTextView1 = finder.castView(view, R.id.textView1, "field 'mTextView1'");
    view = finder.findRequiredView(source, R.id.textView2, "field 'mTextView2'");
    target.mTextView2 = finder.castView(view, R.id.textView2, "field 'mTextView2'");
    view = finder.findRequiredView(source, R.id.imageView, "field 'mIconImageView'");
    target.mIconImageView = finder.castView(view, R.id.imageView, "field 'mIconImageView'");
    view = finder.findRequiredView(source, R.id.info, "field 'mInfo'");
    target.mInfo = finder.castView(view, R.id.info, "field 'mInfo'");
  }

  @Override public void reset(T target) {
    target.mTextView1 = null;
    target.mTextView2 = null;
    target.mIconImageView = null;
    target.mInfo = null;
  }
}
