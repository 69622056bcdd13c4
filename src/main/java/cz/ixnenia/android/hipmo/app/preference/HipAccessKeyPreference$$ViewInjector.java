/*
 * ButterKnife binder for HipAccessKeyPreference: inject finds the required R.id.edit view in the
 * source and casts it into mEdit, and reset sets mEdit back to null so the dialog view is no
 * longer held.
 */
package cz.ixnenia.android.hipmo.app.preference;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import cz.ixnenia.android.hipmo.app.R;

public class HipAccessKeyPreference$$ViewInjector<T extends HipAccessKeyPreference> implements ButterKnife.Injector<T>  {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edit, "field 'mEdit'");
    target.mEdit = finder.castView(view, R.id.edit, "field 'mEdit'");
  }

  @Override public void reset(T target) {
    target.mEdit = null;
  }
}
