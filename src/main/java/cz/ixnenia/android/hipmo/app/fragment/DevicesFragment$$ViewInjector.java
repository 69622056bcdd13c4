/*
 * Binds the four views of a devices fragment from a source view or activity to its fields and
 * wires the add button's click to its handler. reset clears the same four fields so the fragment
 * holds no view references once its view is gone.
 */
package cz.ixnenia.android.hipmo.app.fragment;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melnykov.fab.FloatingActionButton;

import cz.ixnenia.android.hipmo.app.R;

public class DevicesFragment$$ViewInjector<T extends DevicesFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error that names the description string when the id is
    // absent, so each of these ids must exist in the layout.
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.recycler_view, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.tabBar, "field 'mTabBar'");
    target.mTabBar = finder.castView(view, R.id.tabBar, "field 'mTabBar'");
    view = finder.findRequiredView(source, R.id.no_items_title, "field 'mNoItemsTitle'");
    target.mNoItemsTitle = finder.castView(view, R.id.no_items_title, "field 'mNoItemsTitle'");
    view = finder.findRequiredView(source, R.id.add, "field 'mAdd' and method 'onClickAdd'");
    target.mAdd = finder.castView(view, R.id.add, "field 'mAdd'");
    // DebouncingOnClickListener ignores rapid repeated clicks, so a quick double tap calls
    // onClickAdd once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClickAdd();
        }
      });
  }

  @Override public void reset(T target) {
    target.mRecyclerView = null;
    target.mTabBar = null;
    target.mNoItemsTitle = null;
    target.mAdd = null;
  }
}
