/*
 * Binds the views of BaseMainActivity's layout to its fields and attaches its click handlers.
 * ButterKnife's Finder looks up each view by resource id in the source and casts it to the field's
 * type. inject runs after the layout exists, because a required lookup fails when its id is
 * absent. reset later nulls the same fields. Navigation rows and the console button get
 * DebouncingOnClickListener instances that forward to onMenuClickItem, onMenuClickItemMy2n or
 * showConsole on the target.
 */
package cz.ixnenia.android.hipmo.app;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cz.ixnenia.android.hipmo.app.widget.NavigationItem;
import cz.ixnenia.android.hipmo.app.widget.NavigationItemMy2n;

/**
 * Field and method binding for {@link BaseMainActivity}.
 */
public class BaseMainActivity$$ViewInjector<T extends BaseMainActivity> implements ButterKnife.Injector<T> {

    /**
     * Lookups run in a fixed sequence and reuse one local view variable. The description string
     * passed to findRequiredView names the field and/or method that needed the view, so a failure
     * reports which binding broke.
     */
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {

        View view;

        view = (View) finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
        target.mToolbar = (Toolbar) finder.castView( view, R.id.toolbar, "field 'mToolbar'" );

        view = (View) finder.findRequiredView(source, R.id.toolbar_title, "field 'mToolbarTitle'");
        target.mToolbarTitle = (TextView) finder.castView( view, R.id.toolbar_title, "field 'mToolbarTitle'" );

        // main_layout is optional. When the layout has no such id, findOptionalView gives null and
        // mMainLayout is left null; the activity later hands this value to HelperManager as is.
        view = (View) finder.findOptionalView(source, R.id.main_layout, null);
        target.mMainLayout = view;

        view = (View) finder.findRequiredView(source, R.id.container, "field 'mContainer'");
        target.mContainer = (FrameLayout) finder.castView( view, R.id.container, "field 'mContainer'" );

        // drawer_layout is optional too, so layouts without a drawer inject without error.
        view = (View) finder.findOptionalView(source, R.id.drawer_layout, null);
        target.mDrawerLayout = (DrawerLayout) finder.castView( view, R.id.drawer_layout, "field 'mDrawerLayout'" );

        // A single lookup serves both the field and the click method, which is why the description
        // mentions both.
        view = (View) finder.findRequiredView(source, R.id.navigation_item_2, "field 'mCallLogMenuRow' and method 'onMenuClickItem'");
        target.mCallLogMenuRow = (NavigationItem) finder.castView( view, R.id.navigation_item_2, "field 'mCallLogMenuRow'" );
        // DebouncingOnClickListener drops clicks that arrive in quick succession, so a double tap
        // does not run the selection twice.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0
                    ) {
                        // castParam casts the clicked View to NavigationItem. The doClick and
                        // onMenuClickItem names and parameter positions only serve to describe a
                        // failed cast.
                        target.onMenuClickItem(
                                (NavigationItem) finder.castParam( p0, "doClick", 0, "onMenuClickItem", 0 )
                        );
                    }
                });


        // The settings row shares onMenuClickItem with the other rows; that method tells rows
        // apart by view id.
        view = (View) finder.findRequiredView(source, R.id.navigation_item_6, "field 'mSettingsMenuRow' and method 'onMenuClickItem'");
        target.mSettingsMenuRow = (NavigationItem) finder.castView( view, R.id.navigation_item_6, "field 'mSettingsMenuRow'" );
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0
                    ) {
                        target.onMenuClickItem(
                                (NavigationItem) finder.castParam( p0, "doClick", 0, "onMenuClickItem", 0 )
                        );
                    }
                });


        // Overlay, status icons and debug list are plain field bindings with no listener.
        view = (View) finder.findRequiredView(source, R.id.side_menu_overlay, "field 'mSideMenuOverlay'");
        target.mSideMenuOverlay = (FrameLayout) finder.castView( view, R.id.side_menu_overlay, "field 'mSideMenuOverlay'" );

        view = (View) finder.findRequiredView(source, R.id.proxy_state_icon, "field 'mProxyStateIcon'");
        target.mProxyStateIcon = (ImageView) finder.castView( view, R.id.proxy_state_icon, "field 'mProxyStateIcon'" );

        view = (View) finder.findRequiredView(source, R.id.my2n_state_icon, "field 'mMy2nStateIcon'");
        target.mMy2nStateIcon = (ImageView) finder.castView( view, R.id.my2n_state_icon, "field 'mMy2nStateIcon'" );

        view = (View) finder.findRequiredView(source, R.id.debug_listview, "field 'mDebugListView'");
        target.mDebugListView = (ListView) finder.castView( view, R.id.debug_listview, "field 'mDebugListView'" );

        // The console button is both a field, whose visibility developer mode changes, and the
        // trigger for showConsole.
        view = (View) finder.findRequiredView(source, R.id.console, "field 'mDevConsole' and method 'showConsole'");
        target.mDevConsole = (ImageButton) finder.castView( view, R.id.console, "field 'mDevConsole'" );
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0
                    ) {
                        target.showConsole();
                    }
                });


        // Rows 1, 3 and 7 have no field in the activity; only their click is bound, so the view
        // reference is not kept.
        view = (View) finder.findRequiredView(source, R.id.navigation_item_1, "method 'onMenuClickItem'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0
                    ) {
                        target.onMenuClickItem(
                                (NavigationItem) finder.castParam( p0, "doClick", 0, "onMenuClickItem", 0 )
                        );
                    }
                });

        view = (View) finder.findRequiredView(source, R.id.navigation_item_3, "method 'onMenuClickItem'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0
                    ) {
                        target.onMenuClickItem(
                                (NavigationItem) finder.castParam( p0, "doClick", 0, "onMenuClickItem", 0 )
                        );
                    }
                });

        view = (View) finder.findRequiredView(source, R.id.navigation_item_7, "method 'onMenuClickItem'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0
                    ) {
                        target.onMenuClickItem(
                                (NavigationItem) finder.castParam( p0, "doClick", 0, "onMenuClickItem", 0 )
                        );
                    }
                });


        // Row 5 is the only one cast to NavigationItemMy2n, and it goes to its own handler instead
        // of onMenuClickItem.
        view = (View) finder.findRequiredView(source, R.id.navigation_item_5, "method 'onMenuClickItemMy2n'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View p0
                    ) {
                        target.onMenuClickItemMy2n(
                                (NavigationItemMy2n) finder.castParam( p0, "doClick", 0, "onMenuClickItemMy2n", 0 )
                        );
                    }
                });
    }

    /**
     * Clears exactly the twelve fields assigned in inject. Click-only rows have nothing to clear,
     * and listeners stay attached to their views.
     */
    @Override
    public void reset(T target) {
        target.mToolbar = null;
        target.mToolbarTitle = null;
        target.mMainLayout = null;
        target.mContainer = null;
        target.mDrawerLayout = null;
        target.mCallLogMenuRow = null;
        target.mSettingsMenuRow = null;
        target.mSideMenuOverlay = null;
        target.mProxyStateIcon = null;
        target.mMy2nStateIcon = null;
        target.mDebugListView = null;
        target.mDevConsole = null;
    }
}
