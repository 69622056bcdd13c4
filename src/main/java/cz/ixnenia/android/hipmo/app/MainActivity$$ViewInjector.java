/*
 * Binds click handlers for MainActivity's navigation drawer items after the base injector has done
 * its own bindings. Items 1, 2, 3, 6 and 7 all call onMenuClickItem, and item 5 calls
 * onMenuClickItemMy2n, matching the @OnClick annotations on those methods.
 */
package cz.ixnenia.android.hipmo.app;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class MainActivity$$ViewInjector<T extends cz.ixnenia.android.hipmo.app.MainActivity> extends cz.ixnenia.android.hipmo.app.BaseMainActivity$$ViewInjector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // The base class's bindings are set up before these listeners are attached. Each
    // findRequiredView call throws if its id is not in the layout, and the message names the
    // method being bound.
    super.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.navigation_item_1, "method 'onMenuClickItem'");
    // DebouncingOnClickListener drops clicks that arrive before it re-enables itself, so a quick
    // double tap does not run the handler twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          // castParam casts the clicked view to NavigationItem and throws, naming the method and
          // argument index, if it is another type; each listed id must therefore be a
          // NavigationItem in the layout.
          target.onMenuClickItem(finder.<cz.ixnenia.android.hipmo.app.widget.NavigationItem>castParam(p0, "doClick", 0, "onMenuClickItem", 0));
        }
      }
    );
    view = finder.findRequiredView(source, R.id.navigation_item_2, "method 'onMenuClickItem'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onMenuClickItem(finder.<cz.ixnenia.android.hipmo.app.widget.NavigationItem>castParam(p0, "doClick", 0, "onMenuClickItem", 0));
        }
      }
    );
    view = finder.findRequiredView(source, R.id.navigation_item_3, "method 'onMenuClickItem'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onMenuClickItem(finder.<cz.ixnenia.android.hipmo.app.widget.NavigationItem>castParam(p0, "doClick", 0, "onMenuClickItem", 0));
        }
      }
    );
    view = finder.findRequiredView(source, R.id.navigation_item_6, "method 'onMenuClickItem'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onMenuClickItem(finder.<cz.ixnenia.android.hipmo.app.widget.NavigationItem>castParam(p0, "doClick", 0, "onMenuClickItem", 0));
        }
      }
    );
    view = finder.findRequiredView(source, R.id.navigation_item_7, "method 'onMenuClickItem'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.onMenuClickItem(finder.<cz.ixnenia.android.hipmo.app.widget.NavigationItem>castParam(p0, "doClick", 0, "onMenuClickItem", 0));
        }
      }
    );
    view = finder.findRequiredView(source, R.id.navigation_item_5, "method 'onMenuClickItemMy2n'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          // Item 5 must be a NavigationItemMy2n, the parameter type of onMenuClickItemMy2n.
          target.onMenuClickItemMy2n(finder.<cz.ixnenia.android.hipmo.app.widget.NavigationItemMy2n>castParam(p0, "doClick", 0, "onMenuClickItemMy2n", 0));
        }
      }
    );
  }
  /**
   * Only the base bindings need clearing, because this level attaches listeners and stores no view
   * fields.
   */
  @Override public void reset(T target) {
    super.reset(target);
  }
}
