/*
 * Binds an EditTextPasswordPreference's mEdit field to the view with id edit in the given source,
 * failing if that view is absent. reset sets the field back to null.
 */
package cz.ixnenia.android.hipmo.app.preference;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import cz.ixnenia.android.hipmo.app.R;

public class EditTextPasswordPreference$$ViewInjector<T extends EditTextPasswordPreference> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edit, "field 'mEdit'");
    target.mEdit = finder.castView(view, R.id.edit, "field 'mEdit'");
  }

  @Override public void reset(T target) {
    target.mEdit = null;
  }
}
