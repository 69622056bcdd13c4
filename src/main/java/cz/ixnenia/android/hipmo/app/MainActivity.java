/*
 * Main screen activity that adds a navigation drawer, lock-screen display flags and orientation
 * control on top of BaseMainActivity. It re-declares the base class's event handlers with
 * @Subscribe, registers on the shared bus in onResume and unregisters in onPause, so events reach
 * it only while it is resumed. onResume also chooses the screen: the video call when an incoming
 * invite is pending, otherwise the devices list reset to its default state when the screen is
 * locked. The drawer toggle's callbacks track whether the drawer is open; back presses use this,
 * and menu clicks close the drawer on the main looper.
 */
package cz.ixnenia.android.hipmo.app;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import butterknife.OnClick;

import com.squareup.otto.Subscribe;

import cz.ixnenia.android.hipmo.app.fragment.DevicesFragment;
import cz.ixnenia.android.hipmo.app.fragment.TypeFragment;
import cz.ixnenia.android.hipmo.app.my2n.otto.My2nConnState;
import cz.ixnenia.android.hipmo.app.my2n.otto.My2nEnabled;
import cz.ixnenia.android.hipmo.app.otto.ActivityChange;
import cz.ixnenia.android.hipmo.app.otto.Call;
import cz.ixnenia.android.hipmo.app.otto.CallLogChange;
import cz.ixnenia.android.hipmo.app.otto.CallStateChange;
import cz.ixnenia.android.hipmo.app.otto.DND;
import cz.ixnenia.android.hipmo.app.otto.DNDUpdate;
import cz.ixnenia.android.hipmo.app.otto.DeveloperModeChange;
import cz.ixnenia.android.hipmo.app.otto.MoveToBackground;
import cz.ixnenia.android.hipmo.app.otto.NetworkStateChange;
import cz.ixnenia.android.hipmo.app.otto.SipProxyChange;
import cz.ixnenia.android.hipmo.app.service.DNDService;
import cz.ixnenia.android.hipmo.app.service.UdpMulticastService;
import cz.ixnenia.android.hipmo.app.widget.NavigationItem;
import cz.ixnenia.android.hipmo.app.widget.NavigationItemMy2n;
import cz.ixnenia.android.utils.Log;

import org.linphone.core.LinphoneCore;

public class MainActivity extends BaseMainActivity {


    private ActionBarDrawerToggle mDrawerToggle;
    private boolean mIsNavigationOpened = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flags let the window show above the keyguard, turn the screen on and dismiss a
        // non-secure keyguard when the activity comes forward.
        super.onCreate(savedInstanceState);
        // Allow over lock screen
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }



    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Non-tablet devices are fixed to portrait here; tablets keep free rotation unless
        // lockScreenRotation pins it.
        if (!getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Uses app_name for both accessibility descriptions. The close and open callbacks refresh
        // the options menu and keep mIsNavigationOpened in step with the drawer, which
        // onBackPressed relies on.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
                mIsNavigationOpened = false;
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
                mIsNavigationOpened = true;
            }
        };
        // Setup errors are printed and ignored so the activity still starts if the drawer setup
        // throws.
        try {
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_drawer);
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    @Subscribe
    public void onCallLogChange(CallLogChange callLogChange) {
        super.onCallLogChange(callLogChange);
    }

    @Override
    @Subscribe
    public void onActivityChange(ActivityChange activityChange) {
        super.onActivityChange(activityChange);
    }

    @Override
    @Subscribe
    public void onDndChange(DND dnd) {
        super.onDndChange(dnd);
    }

    @Override
    @Subscribe
    public void onDndUpdate(DNDUpdate dndUpdate) {
        super.onDndUpdate(dndUpdate);
    }


    @Override
    @Subscribe
    public void onProxyStateChange(LinphoneCore.RegistrationState state) {
        super.onProxyStateChange(state);
    }


    @Override
    @Subscribe
    public void onSipProxyChange(SipProxyChange sipProxyChange) {
        super.onSipProxyChange(sipProxyChange);
    }



    @Override
    @Subscribe
    public void onMy2nProxyStateChange(My2nConnState state) {
        super.onMy2nProxyStateChange(state);
    }


    @Override
    @Subscribe
    public void onMy2nEnabled(My2nEnabled my2nEnabled) {
        super.onMy2nEnabled(my2nEnabled);
    }

    @Override
    @Subscribe
    public void onNetworkStateChange(NetworkStateChange networkState) {
        super.onNetworkStateChange(networkState);
    }


    @Override
    @Subscribe
    public void onCall(Call call) {
        super.onCall(call);
    }


    @Override
    @Subscribe
    public void onCallStateChange(CallStateChange stateChange) {
        super.onCallStateChange(stateChange);
    }

    @Override
    @Subscribe
    public void onMoveToBackground(MoveToBackground moveToBackground) {
        super.onMoveToBackground(moveToBackground);
    }


    @Override
    @Subscribe()
    public void showDeveloperConsoleSwitch(DeveloperModeChange change) {
        super.showDeveloperConsoleSwitch(change);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        return super.onNavigationItemSelected(menuItem);
    }

    @Override
    @OnClick({R.id.navigation_item_1, R.id.navigation_item_2, R.id.navigation_item_3, R.id.navigation_item_6, R.id.navigation_item_7})
    public void onMenuClickItem(NavigationItem nav) {
        // The drawer is closed after the base class has handled the selection.
        super.onMenuClickItem(nav);
        closeDrawers();
    }

    @Override
    @OnClick({R.id.navigation_item_5})
    public void onMenuClickItemMy2n(NavigationItemMy2n nav) {
        super.onMenuClickItemMy2n(nav);
        closeDrawers();
    }


    /**
     * Posting to the main looper defers closing until the current click or callback has finished;
     * the null check covers a layout that is not yet set up.
     */
    private void closeDrawers() {
        Handler h = new Handler(getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawers();
                }
            }
        });

    }


    @Override
    public void showOverlay(boolean show) {
        // Showing the overlay also closes the drawer; hiding it leaves the drawer as it is.
        super.showOverlay(show);
        if (show) {
            closeDrawers();
        }
    }

    public boolean isNavigationOpened() {
        return mIsNavigationOpened;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; the base class handles it only when the drawer is
        // closed.
        if (isNavigationOpened()) {
            closeDrawers();
        } else {
            super.onBackPressed();
        }

    }

    public Fragment getGPIOFragment(Bundle extras) {

        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any exception from registering is ignored so onResume continues.
        try {
            App.get().getBusProvider().register(this);
        } catch (Exception ex) {
        }

        // A pending incoming invite takes priority: the overlay is shown and the video-call
        // fragment is selected, and the locked-screen handling is skipped. A null call manager
        // counts as no pending invite.
        if (App.get().getCallManager() != null && App.get().getCallManager().isInComingInvitePending()) {
            showOverlay(true);
            selectFragment(TypeFragment.VIDEO_CALL, null);
        } else {
            try {
                // When the screen is locked, the devices list is shown in its default state with
                // the add button hidden. The fragment is looked up by the enum name used as its
                // tag, and the casts assume that tag holds a DevicesFragment. Errors are printed
                // and ignored.
                if (isScreenLocked()) {

                    selectFragment(TypeFragment.DEVICES, null);

                    Fragment f = getFragmentManager().findFragmentByTag(TypeFragment.DEVICES.name());

                    if (f != null) {
                        ((DevicesFragment) f).goToDefaultState();
                        ((DevicesFragment) f).showAddButton(false);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }


    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Pairs with the register call in onResume so bus events are not delivered to a paused
            // activity; exceptions are ignored.
            App.get().getBusProvider().unregister(this);
        } catch (Exception ex) {
        }
    }


    @Override
    protected void startServices() {
        // Calling startService on a service that is already running only delivers the intent to it
        // again.
        Intent service = new Intent(getBaseContext(), UdpMulticastService.class);
        startService(service);

        Intent dndService = new Intent(getBaseContext(), DNDService.class);
        startService(dndService);

    }


    public void lockScreenRotation(boolean lock) {
        // Only tablets are affected: lock pins the current orientation worked out by
        // getScreenOrientation, and unlock returns to SCREEN_ORIENTATION_UNSPECIFIED. Phones stay
        // in the portrait set in onPostCreate.
        if (getResources().getBoolean(R.bool.isTablet)) {

            if (lock) {
                setRequestedOrientation(getScreenOrientation());
            } else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private int getScreenOrientation() {
        // Turns the display rotation into a fixed ActivityInfo orientation, taking into account
        // whether the device is naturally portrait or landscape.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // The device counts as naturally portrait when it is taller than wide at rotation 0 or
        // 180, or wider than tall at 90 or 270. A 1080x1920 phone at ROTATION_0 gives PORTRAIT. A
        // naturally landscape tablet at ROTATION_90 reports 1200x1920, fails the test and maps to
        // PORTRAIT in the second switch. A square screen also falls into the second switch.
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            // For a naturally portrait device the rotations map directly: 0 to portrait, 90 to
            // landscape, 180 to reverse portrait, 270 to reverse landscape.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Log.e("Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else {
            // For a naturally landscape device each mapping is shifted a quarter turn: 0 to
            // landscape, 90 to portrait, 180 to reverse landscape, 270 to reverse portrait.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e("Unknown screen orientation. Defaulting to " +
                            "landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        return orientation;
    }

}
