/*
 * Runs the main screen: one container holds a fragment per TypeFragment, each added once under its
 * enum name as tag and later hidden, shown or updated. Menu clicks, back presses, launch intents,
 * lifecycle callbacks and Otto bus events all funnel into selectFragmentCreate. That method hides
 * the current fragment, refreshes or creates the target, and records it in mShowFragmentTag;
 * onResume, onPause, onBackPressed and the help bubble read that same field. The activity is
 * registered on the bus, and the debug console is polled, only between onResume and onPause.
 * Fields hold the door-bell and end-of-life dialogs, so each is shown at most once at a time.
 */
package cz.ixnenia.android.hipmo.app;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.sip.SipManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.activeandroid.query.Delete;
import com.squareup.otto.Subscribe;

import cz.ixnenia.android.hipmo.app.adapter.DebugMessageAdapter;
import cz.ixnenia.android.hipmo.app.core.LocaleHacker;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.database.model.CallLog;
import cz.ixnenia.android.hipmo.app.database.model.DialpadDevice;
import cz.ixnenia.android.hipmo.app.dialog.EndOfLifeDialogFragment;
import cz.ixnenia.android.hipmo.app.dialog.InfoDialogFragment;
import cz.ixnenia.android.hipmo.app.dialog.PasswordDialogFragment;
import cz.ixnenia.android.hipmo.app.fragment.BaseFragment;
import cz.ixnenia.android.hipmo.app.fragment.BasePreferenceFragment;
import cz.ixnenia.android.hipmo.app.fragment.CallLogDetailFragment;
import cz.ixnenia.android.hipmo.app.fragment.CallLogFragment;
import cz.ixnenia.android.hipmo.app.fragment.CallVideoFragment;
import cz.ixnenia.android.hipmo.app.fragment.DevSettingsFragment;
import cz.ixnenia.android.hipmo.app.fragment.DevicesFragment;
import cz.ixnenia.android.hipmo.app.fragment.DialPadFragment;
import cz.ixnenia.android.hipmo.app.fragment.DndModeFragment;
import cz.ixnenia.android.hipmo.app.fragment.EditLocalDeviceFragment;
import cz.ixnenia.android.hipmo.app.fragment.EditProxyDeviceFragment;
import cz.ixnenia.android.hipmo.app.fragment.ProxySettingsFragment;
import cz.ixnenia.android.hipmo.app.fragment.SettingsDirectoryFragment;
import cz.ixnenia.android.hipmo.app.fragment.SettingsFragment;
import cz.ixnenia.android.hipmo.app.fragment.TypeFragment;
import cz.ixnenia.android.hipmo.app.help.HelperManager;
import cz.ixnenia.android.hipmo.app.interfaces.IBackPressButtonCallback;
import cz.ixnenia.android.hipmo.app.my2n.My2nTimerManager;
import cz.ixnenia.android.hipmo.app.my2n.fragments.My2nSettingsFragment;
import cz.ixnenia.android.hipmo.app.my2n.otto.My2nConnState;
import cz.ixnenia.android.hipmo.app.my2n.otto.My2nEnabled;
import cz.ixnenia.android.hipmo.app.otto.ActivityChange;
import cz.ixnenia.android.hipmo.app.otto.Call;
import cz.ixnenia.android.hipmo.app.otto.CallLogChange;
import cz.ixnenia.android.hipmo.app.otto.CallStateChange;
import cz.ixnenia.android.hipmo.app.otto.ChangeCallState;
import cz.ixnenia.android.hipmo.app.otto.DND;
import cz.ixnenia.android.hipmo.app.otto.DNDUpdate;
import cz.ixnenia.android.hipmo.app.otto.DeveloperModeChange;
import cz.ixnenia.android.hipmo.app.otto.HomeButtonPressed;
import cz.ixnenia.android.hipmo.app.otto.MoveToBackground;
import cz.ixnenia.android.hipmo.app.otto.NetworkStateChange;
import cz.ixnenia.android.hipmo.app.otto.SipProxyChange;
import cz.ixnenia.android.hipmo.app.service.DoorBellService;
import cz.ixnenia.android.hipmo.app.service.UdpMulticastService;
import cz.ixnenia.android.hipmo.app.widget.NavigationItem;
import cz.ixnenia.android.hipmo.app.widget.NavigationItemMy2n;
import cz.ixnenia.android.utils.Log;
import cz.ixnenia.android.utils.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.linphone.core.LinphoneCore;

public class BaseMainActivity extends AppCompatActivity implements
        EndOfLifeDialogFragment.OnEndOfLifeDialogListener, InfoDialogFragment.OnTextDialogListener {

    /**
     * Delay between debug console refreshes; each run of mDebuggerUpdateCallback reschedules
     * itself with this value.
     */
    private static final int DEBUGGER_UPDATE_TIMEOUT = 1000; // ms

    /**
     * Set true in onResume and false at the start of onPause. Being static, it is one flag shared
     * by every instance of the activity.
     */
    public static boolean IS_STARTED = false;

    /**
     * Intent extra keys. onCreate checks both, onNewIntent only the incoming-call one, and
     * startActivity sets the incoming-call flag.
     */
    public static final String INTENT_ARG_INCOMING_CALL = "incomingCall";
    public static final String INTENT_ARG_DOOR_BELL = "doorBell";
    /**
     * Bundle key under which onSaveInstanceState stores the shown fragment's enum ordinal and
     * onCreate reads it back, so the stored number depends on TypeFragment's declaration order.
     */
    private static final String SHOW_FRAGMENT = "showFragment";
    /**
     * Settings row; DND events toggle its dnd_state_icon child.
     */
    @InjectView(R.id.navigation_item_6)
    NavigationItem mSettingsMenuRow;
    @InjectView(R.id.container)
    FrameLayout mContainer;
    /**
     * Optional binding: null when the inflated layout has no drawer.
     */
    @InjectView(R.id.drawer_layout)
    @Optional
    DrawerLayout mDrawerLayout;
    @InjectView(R.id.navigation_item_2)
    NavigationItem mCallLogMenuRow;
    @InjectView(R.id.toolbar)
    Toolbar mToolbar;
    @InjectView(R.id.toolbar_title)
    TextView mToolbarTitle;
    /**
     * Optional; handed to HelperManager when help bubbles are shown.
     */
    @InjectView(R.id.main_layout)
    @Optional
    View mMainLayout;
    /**
     * Shown and hidden only through showOverlay.
     */
    @InjectView(R.id.side_menu_overlay)
    FrameLayout mSideMenuOverlay;
    /**
     * Status icons use image levels: 0 for failed or idle, 1 for in progress, 2 for registered.
     */
    @InjectView(R.id.proxy_state_icon)
    ImageView mProxyStateIcon;
    @InjectView(R.id.my2n_state_icon)
    ImageView mMy2nStateIcon;
    /**
     * Filled by mDebuggerUpdateCallback and toggled by showConsole.
     */
    @InjectView(R.id.debug_listview)
    ListView mDebugListView;
    @InjectView(R.id.console)
    ImageButton mDevConsole;

    /**
     * Weak references to every fragment attached to this activity, appended in onAttachFragment.
     * Readers skip entries whose fragment has been collected.
     */
    List<WeakReference<android.app.Fragment>> fragList = new ArrayList<WeakReference<android.app.Fragment>>();

    /**
     * Type of the fragment now shown, or null after hideAllFragmentShow. Fragments are tagged with
     * type.name(), so this field also keys every FragmentManager lookup of the current fragment.
     */
    protected TypeFragment mShowFragmentTag;
    /**
     * Non-null only while help bubbles are shown. The next touch or fragment switch destroys them
     * and clears this field.
     */
    private HelperManager mHelperManager;
    private Handler mDebuggerUpdateHandler;
    private DebugMessageAdapter mDebugAdapter;

    /**
     * Non-null while the door-bell dialog is up; showDoorBellDialog checks it so that a second
     * dialog is not opened.
     */
    private InfoDialogFragment mDoorBellDialogFragment;


    /**
     * Static, so a pending request outlives activity recreation. It is set on a fresh start when
     * the setting allows and cleared in onEolClose.
     */
    private static boolean mEndOfLifeDialogShowOnResume;
    private EndOfLifeDialogFragment mEndOfLifeDialogFragment;

    /**
     * Moves lines buffered in Log.CACHE into the debug list. The first run builds the adapter from
     * a copy of the cache, and later runs append to it. The cache is cleared after each transfer
     * so no line is shown twice.
     */
    private Runnable mDebuggerUpdateCallback = new Runnable() {

        @Override
        public void run() {

            // A failure is only logged. If it happens before the clear, the buffered lines stay in
            // the cache for the next run.
            try {
                if (mDebugListView.getAdapter() == null) {
                    // The cache is copied into a new list, so clearing Log.CACHE right after does
                    // not empty the adapter's data.
                    mDebugAdapter = new DebugMessageAdapter(getApplicationContext(), R.layout.debug_row, R.id.text,
                            new ArrayList<String>(Log.CACHE));
                    mDebugListView.setAdapter(mDebugAdapter);
                    Log.CACHE.clear();
                } else {
                    mDebugAdapter.addAll(Log.CACHE);
                    Log.CACHE.clear();
                }
            } catch (Exception e) {

                Log.d("Debuger error write to screen");
            }
            // Rescheduled even after a failure, so polling continues every DEBUGGER_UPDATE_TIMEOUT
            // ms.
            mDebuggerUpdateHandler.postDelayed(this, DEBUGGER_UPDATE_TIMEOUT);
        }
    };

    @OnClick(R.id.console)
    public void showConsole() {
        // Anything other than GONE counts as shown: VISIBLE and INVISIBLE both become GONE, and
        // GONE becomes VISIBLE.
        mDebugListView.setVisibility(mDebugListView.getVisibility() == View.GONE ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Launches MainActivity with the incoming-call flag. NEW_TASK allows the call from a
     * non-activity context. SINGLE_TOP makes an instance already on top receive onNewIntent
     * instead of being created again.
     */
    public static void startActivity(Context context, boolean isIncomingCall) {

        Intent i = new Intent(context, MainActivity.class);
        Bundle b = new Bundle();
        b.putBoolean(BaseMainActivity.INTENT_ARG_INCOMING_CALL, isIncomingCall);
        i.putExtras(b);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(i);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        Log.i("MainActivity: onNewIntent");
        // Only the incoming-call flag is acted on here; without it, the shown fragment stays as it
        // is.
        if (intent.getBooleanExtra(INTENT_ARG_INCOMING_CALL, false)) {

            Log.i("MainActivity: onNewIntent incomingCall");
            selectFragment(TypeFragment.VIDEO_CALL, intent.getExtras());
        }
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Subscribe
    public void onMoveToBackground(MoveToBackground moveToBackground) {

        Log.d("Move activity background");
        // true moves the whole task to the back even when this activity is not the task's root.
        moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LocaleHacker.setDefaultLocale(this, Locale.ENGLISH);

        Log.w("HIPMO version name: 4.4.1");
        Log.w("HIPMO version code: 308");

        // RGB_565 gives the window 16 bits per pixel.
        getWindow().setFormat(PixelFormat.RGB_565);

        Log.v("VOIP Supported: " + SipManager.isVoipSupported(this));
        Log.v("SIP API Supported: " + SipManager.isApiSupported(this));

        // The layout must be set before ButterKnife.inject, which finds the required views in it
        // and fails if one is absent.
        setContentView(R.layout.activity_main);

        ButterKnife.inject(this);

        // The action bar's own title is turned off; setToolBarTitle writes titles into
        // mToolbarTitle instead.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Hook for subclasses; empty in this class.
        startServices();

        // The first matching case wins. An incoming-call extra opens the video call with the
        // overlay, and a door-bell extra opens the door bell with the overlay. A fresh start opens
        // DEFAULT (recorded as DEVICES) and may queue the end-of-life dialog. Otherwise only the
        // saved tag is restored and onResume shows it.
        if (getIntent().getExtras() != null
                && getIntent().getExtras().getBoolean(INTENT_ARG_INCOMING_CALL)) {

            Log.i("MainActivity: incomingCall");
            showOverlay(true);
            selectFragment(TypeFragment.VIDEO_CALL, getIntent().getExtras());
        } else if (getIntent().getExtras() != null
                && getIntent().getExtras().getBoolean(INTENT_ARG_DOOR_BELL)) {

            Log.i("MainActivity: door button");
            showOverlay(true);
            selectFragment(TypeFragment.DOOR_BELL, getIntent().getExtras());
        } else if (savedInstanceState == null) {

            Log.i("MainActivity: new start");
            selectFragment(TypeFragment.DEFAULT, null);

            if (App.get().getSettings().isEndOfLifeDialogShowEnagled()) {
                mEndOfLifeDialogShowOnResume = true;
            }

        } else {

            Log.i("MainActivity: from saveOnstanceState");
            // getInt returns 0 when the key is absent, which picks the first TypeFragment
            // constant.
            mShowFragmentTag = TypeFragment.values()[savedInstanceState.getInt(SHOW_FRAGMENT)];
        }
        // The overlay is raised whenever the activity is created behind the lock screen, whatever
        // the chosen fragment.
        if (isScreenLocked()) {
            showOverlay(true);
        }

        // A logged-in manager's proxy registration takes precedence; the plain SIP proxy is
        // re-registered only when not logged in and enabled in settings.
        if (App.get().getMy2nManager().isLogged()) {
            App.get().getMy2nManager().reloadProxyRegistration();
        } else if (App.get().getSettings().isSipProxyEnabled()) {
            App.get().getCallManager().getSipProxy().reloadRegistration();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // While help bubbles are up, the first touch anywhere only dismisses them and is consumed
        // by returning true, so it never reaches the views below.
        if (mHelperManager != null) {

            mHelperManager.allDestroy();
            mHelperManager = null;
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (outState != null) {

            try {

                // Stores the shown type as its ordinal, which onCreate converts back with
                // TypeFragment.values().
                outState.putInt(SHOW_FRAGMENT, mShowFragmentTag.ordinal());
                super.onSaveInstanceState(outState);
            } catch (Exception ex) {

                ex.printStackTrace();
            }
        }
    }

    @Subscribe
    public void onCallLogChange(CallLogChange callLogChange) {

        Log.d("MainActivity: call count " + callLogChange.missingCall);
        // The event's missed-call count becomes the badge on the call log row.
        mCallLogMenuRow.setInfoCount(callLogChange.missingCall);
    }

    @Subscribe
    public void showDeveloperConsoleSwitch(DeveloperModeChange change) {

        Log.d("Developer mode: " + change.enabled);

        // Enabling shows only the console button and keeps the log list hidden until tapped;
        // disabling hides both.
        if (change.enabled) {
            mDevConsole.setVisibility(View.VISIBLE);
            mDebugListView.setVisibility(View.GONE);
        } else {
            mDebugListView.setVisibility(View.GONE);
            mDevConsole.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onActivityChange(ActivityChange activityChange) {

        // Only incoming-call changes are handled: video call fragment plus overlay, with the same
        // extra that startActivity would pass.
        if (activityChange.isIncomingCall()) {
            Bundle b = new Bundle();
            b.putBoolean(BaseMainActivity.INTENT_ARG_INCOMING_CALL, true);
            selectFragment(TypeFragment.VIDEO_CALL, b);
            showOverlay(true);
        }
    }

    @Subscribe
    public void onDndChange(DND dnd) {

        // Reads the state from settings instead of the event, so any DND mode turned on counts.
        boolean enabled = App.get().getSettings().isAnyDndEnabled();

        ((ImageView) mSettingsMenuRow.findViewById(R.id.dnd_state_icon))
                .setVisibility(enabled ? View.VISIBLE : View.GONE);

        mSettingsMenuRow.invalidate();

        // The notification is always cancelled first and re-posted only while DND is enabled.
        App.get().getDNDNotificationService().cancelDndNotification();

        if (enabled) {

            App.get().getDNDNotificationService().sendDndNotification();
        }
    }

    @Subscribe
    public void onDndUpdate(DNDUpdate dndUpdate) {

        ((ImageView) mSettingsMenuRow.findViewById(R.id.dnd_state_icon))
                .setVisibility(dndUpdate.enabled ? View.VISIBLE : View.GONE);

        mSettingsMenuRow.invalidate();
    }

    @Subscribe
    public void onProxyStateChange(LinphoneCore.RegistrationState state) {

        // The isMy2nProxyEnabled branch wins over isSipProxyEnabled. Both map RegistrationOk to
        // level 2, RegistrationProgress to 1 and anything else to 0. Only the SIP branch changes
        // visibility, and with neither enabled the proxy icon is hidden.
        if (App.get().getSettings().isMy2nProxyEnabled()) {

            if (state.equals(LinphoneCore.RegistrationState.RegistrationOk)) {

                mMy2nStateIcon.setImageLevel(2);
            } else if (state.equals(LinphoneCore.RegistrationState.RegistrationProgress)) {

                mMy2nStateIcon.setImageLevel(1);
            } else {

                mMy2nStateIcon.setImageLevel(0);
            }
        } else if (App.get().getSettings().isSipProxyEnabled()) {

            mProxyStateIcon.setVisibility(View.VISIBLE);

            if (state.equals(LinphoneCore.RegistrationState.RegistrationOk)) {

                mProxyStateIcon.setImageLevel(2);
            } else if (state.equals(LinphoneCore.RegistrationState.RegistrationProgress)) {

                mProxyStateIcon.setImageLevel(1);
            } else {

                mProxyStateIcon.setImageLevel(0);
            }
        } else {

            mProxyStateIcon.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onSipProxyChange(SipProxyChange sipProxyChange) {

        // While isMy2nProxyEnabled is on, proxy enable events leave mProxyStateIcon untouched.
        if (!App.get().getSettings().isMy2nProxyEnabled()) {
            if (sipProxyChange.isProxyEnable()) {
                mProxyStateIcon.setVisibility(View.VISIBLE);
            } else {
                mProxyStateIcon.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe
    public void onMy2nProxyStateChange(My2nConnState state) {

        // INITIAL maps to 0 and each intermediate state to 1. PROXY_REGISTERED leaves the level
        // unchanged, so level 2 comes only from onProxyStateChange after RegistrationOk.
        if (state == My2nConnState.INITIAL) {

            mMy2nStateIcon.setImageLevel(0);
        } else if (state == My2nConnState.CONNECTING) {

            mMy2nStateIcon.setImageLevel(1);
        } else if (state == My2nConnState.CONFIGURATION_OK) {

            mMy2nStateIcon.setImageLevel(1);
        } else if (state == My2nConnState.LOGGED_IN) {

            mMy2nStateIcon.setImageLevel(1);
        } else if (state == My2nConnState.PROXY_REGISTERED) {

        }
    }

    @Subscribe
    public void onMy2nEnabled(My2nEnabled my2nEnabled) {

        if (my2nEnabled.isEnabled()) {

            // Only visibility changes here; the level comes from the state handlers.
            mMy2nStateIcon.setVisibility(View.VISIBLE);
        } else {

            mMy2nStateIcon.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onNetworkStateChange(NetworkStateChange networkState) {

        // An activeInterface above zero counts as connected. Existing registrations are dropped
        // and then re-registered with the logged-in manager or the enabled SIP proxy, and the
        // Wi-Fi lock is taken. Zero or less only drops all registrations.
        if (networkState.activeInterface > 0) {

            if (App.get().getMy2nManager().isLogged()) {

                App.get().getCallManager().getSipProxy().disableAllRegistration();
                App.get().getMy2nManager().reloadProxyRegistration();
            } else if (App.get().getSettings().isSipProxyEnabled()) {

                App.get().getCallManager().getSipProxy().disableAllRegistration();
                App.get().getCallManager().getSipProxy().reloadRegistration();
            }

            App.get().acquireWifiLock();
        } else {

            App.get().getCallManager().getSipProxy().disableAllRegistration();
        }

    }

    @Subscribe
    public void onCallStateChange(final CallStateChange stateChange) {

        Log.d("MainActivity onCallStateChange " + stateChange.isActive);

        // Each event starts a new HandlerThread, which quits after the 250 ms check below. The
        // check works there because showOverlay posts to the main looper.
        final HandlerThread thread = new HandlerThread("OKOK");
        thread.start();

        Handler h = new Handler(thread.getLooper());
        h.postDelayed(new Runnable() {

            @Override
            public void run() {

                // A locked screen or a pending incoming invite keeps the overlay up whatever the
                // event says; otherwise the overlay follows stateChange.isActive.
                if (isScreenLocked()) {
                    showOverlay(true);
                } else if (App.get().getCallManager().isInComingInvitePending()) {
                    showOverlay(true);
                } else {
                    showOverlay(stateChange.isActive);
                }
                // Quitting stops this event's looper, so the thread ends once the single check has
                // run.
                thread.quit();
            }
        }, 250);

    }

    public boolean isScreenLocked() {
        // inKeyguardRestrictedInputMode is what the overlay, onPause and back handling test;
        // isScreenLockerActive below uses isKeyguardLocked instead.
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return km.inKeyguardRestrictedInputMode();
    }

    public boolean isScreenLockerActive() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return km.isKeyguardLocked();
    }

    public void showOverlay(final boolean show) {

        Log.d("Show Overlay: " + show);

        // Posting to the main looper lets any thread, such as the HandlerThread in
        // onCallStateChange, call this method. The visibility change then happens later on the
        // main thread, not during the call.
        Handler h = new Handler(this.getMainLooper());
        h.post(new Runnable() {

            @Override
            public void run() {

                mSideMenuOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
                mSideMenuOverlay.postInvalidate();
            }
        });
    }

    @Override
    public void onResume() {

        super.onResume();

        // A new handler on the main looper starts the debug polling loop on each resume; onPause
        // stops it.
        mDebuggerUpdateHandler = new Handler(this.getMainLooper());
        mDebuggerUpdateHandler.post(mDebuggerUpdateCallback);

        IS_STARTED = true;

        try {

            // Bus registration here and unregistration in onPause mean the @Subscribe methods run
            // only while the activity is resumed.
            App.get().getBusProvider().register(this);
            Log.d("Otto registered.");
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("Otto registration error.");
        }

        // With more than one fragment not hidden, all are hidden. That also sets mShowFragmentTag
        // to null, so the branches below treat this as a first opening.
        if (countShowFragments() > 1) {
            hideAllFragmentShow();
        }

        // Under Settings.isICU(), the door bell stays shown unless an invite is pending. A pending
        // invite opens the video call with the overlay. The five settings types stay as they are,
        // and anything else returns to DEVICES in its default state.
        if (Settings.isICU()) {

            if ((mShowFragmentTag == TypeFragment.DOOR_BELL)
                    && (App.get().getCallManager() == null || !App.get().getCallManager()
                    .isInComingInvitePending())) {

                selectFragment(TypeFragment.DOOR_BELL, null);

            } else if ((App.get().getCallManager() != null)
                    && (App.get().getCallManager().isInComingInvitePending())) {

                selectFragment(TypeFragment.VIDEO_CALL, null);
                showOverlay(true);
            } else if ((mShowFragmentTag == TypeFragment.SETTINGS)
                    || (mShowFragmentTag == TypeFragment.SETTINGS_SETTINGS)
                    || (mShowFragmentTag == TypeFragment.PROXY_SETTINGS)
                    || (mShowFragmentTag == TypeFragment.DEV_SETTINGS)
                    || (mShowFragmentTag == TypeFragment.MY2N_SETTINGS)) {

            } else {

                // Settings stay shown, otherwise show devices
                selectFragment(TypeFragment.DEVICES, null);
                resetDeviceFragment();
            }
        } else {

            // Otherwise a pending invite opens the video call, reselected only if not already
            // shown, and raises the overlay. Without one, the last fragment is reselected unless
            // it was VIDEO_CALL, which is then left as is; a null tag opens DEVICES. The overlay
            // then follows the lock state.
            if ((App.get().getCallManager() != null)
                    && (App.get().getCallManager().isInComingInvitePending())) {

                if (mShowFragmentTag != TypeFragment.VIDEO_CALL) {
                    selectFragment(TypeFragment.VIDEO_CALL, null);
                }
                showOverlay(true);
            } else {
                if (mShowFragmentTag != TypeFragment.VIDEO_CALL && mShowFragmentTag != null) {
                    selectFragment(mShowFragmentTag, null);
                    setToolBarTitle(getString(mShowFragmentTag.getTitleResourceId()));
                } else if (mShowFragmentTag == null) {
                    //this is for first time opening
                    selectFragment(TypeFragment.DEVICES, null);
                    setToolBarTitle(getString(TypeFragment.DEVICES.getTitleResourceId()));
                }
                showOverlay(isScreenLocked());
            }
        }

        App.activityResumed();
        // Settings are re-read before the developer console and proxy icons are set from them, and
        // the console switch is applied directly instead of through the bus.
        App.get().getSettings().init();
        showDeveloperConsoleSwitch(new DeveloperModeChange(App.get().getSettings().isDeveloperModeEnabled()));

        // As in onProxyStateChange, isMy2nProxyEnabled wins over the SIP proxy. With neither, both
        // icons become INVISIBLE and keep their layout space.
        if (App.get().getSettings().isMy2nProxyEnabled()) {
            mMy2nStateIcon.setVisibility(View.VISIBLE);
        } else if (App.get().getSettings().isSipProxyEnabled()) {
            mProxyStateIcon.setVisibility(View.VISIBLE);
        } else {
            mMy2nStateIcon.setVisibility(View.INVISIBLE);
            mProxyStateIcon.setVisibility(View.INVISIBLE);
        }

        App.get().acquireWifiLock();

        // Started on every resume; when the service is already running, startService only delivers
        // another start command to it.
        Intent service = new Intent(getBaseContext(), UdpMulticastService.class);
        startService(service);

        // Shows the end-of-life dialog on each resume until onEolClose clears the static flag.
        if (mEndOfLifeDialogShowOnResume) {
            showEndOfLifeDialog();
        }
    }

    public void resetDeviceFragment() {
        // A lookup by tag, so nothing happens until a DEVICES fragment has been added.
        Fragment devicesFragment = getFragmentManager().findFragmentByTag(
                TypeFragment.DEVICES.name());
        if (devicesFragment != null) {
            ((DevicesFragment) devicesFragment).goToDefaultState();
        }
    }

    @Override
    public void onPause() {

        // The flag drops first, so anything reacting to the events below already sees the activity
        // as not started.
        IS_STARTED = false;
        hideEndOfLifeDialog();
        // Posted before unregistering further down, so this activity's own onCallStateChange still
        // receives it.
        App.get().getBusProvider().post(new CallStateChange(false, false));

        // An open door-bell dialog is marked accepted before it is hidden, so hideDoorBellDialog
        // logs the ring as INCOMING rather than MISSED.
        if (mDoorBellDialogFragment != null) {
            App.get().getDoorBellService().setDoorDialogAccepted(true);
            hideDoorBellDialog();
        }
        App.get().getDoorBellService().setDoorRingerState(DoorBellService.DoorRingerState.NOT_ACCEPTABLE);

        // new Handler() binds to the main thread's looper. After 2000 ms, if no activity is
        // visible and no invite is pending, all calls end and an ICU unregister packet is queued;
        // a resume within those 2 s avoids this.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                if (!App.isActivityVisible()
                        && !App.get().getCallManager().isInComingInvitePending()) {

                    App.get().getCallManager().terminateAllCalls(true);
                    App.get().getIcuPacketQueueManager().addIcuUnregisterPacket();
                }
            }
        }, 2000);

        super.onPause();

        App.get().getBusProvider().unregister(this);
        // Stops the debug polling loop that onResume started.
        mDebuggerUpdateHandler.removeCallbacks(mDebuggerUpdateCallback);
        Log.d("MainActivity: onPause");
        App.activityPaused();

        // On a locked screen, or when leaving an edit screen, the activity falls back to DEVICES
        // so that screen is not shown on return.
        if ((isScreenLocked())
                || (mShowFragmentTag == TypeFragment.EDIT_DEVICE)
                || (mShowFragmentTag == TypeFragment.ADD_EDIT_PROXY_DEVICE)) {

            selectFragment(TypeFragment.DEVICES, null);
        }
    }

    @Override
    protected void onUserLeaveHint() {

        // Announces the user leaving through Home on the bus before the default handling.
        App.get().getBusProvider().post(new HomeButtonPressed());
        super.onUserLeaveHint();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        Log.d("MainActivity: onDestroy");
        // Stops the alarm set through My2nTimerManager, using the application context.
        My2nTimerManager.getInstance().stopAlarm(App.get().getApplicationContext());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    @OnClick({
            R.id.navigation_item_1, R.id.navigation_item_2, R.id.navigation_item_3,
            R.id.navigation_item_6, R.id.navigation_item_7
    })
    public void onMenuClickItem(NavigationItem nav) {

        // Row 7 shows help bubbles instead of navigating. Every other row carries a TypeFragment
        // ordinal as a String tag: a tag of "3" selects TypeFragment.values()[3]. A null or
        // non-numeric tag makes parseInt throw.
        if (nav.getId() == R.id.navigation_item_7) {
            showHelpBubble();
        } else {

            if (nav.getId() == R.id.navigation_item_1) {
                // The devices row first resets the devices fragment to its default state.
                resetDeviceFragment();
            }

            selectFragment(Integer.parseInt((String) nav.getTag()), null);
            reloadMenuTitle();
        }
    }

    @OnClick(R.id.navigation_item_5)
    public void onMenuClickItemMy2n(NavigationItemMy2n nav) {

        // This row always opens SETTINGS_SETTINGS with the extra type set to MY2N, behind the
        // settings password when one is set.
        final TypeFragment type = TypeFragment.SETTINGS_SETTINGS;
        final Bundle extras = new Bundle();
        extras.putString("type", "MY2N");

        if (App.get().getSettings().isSettingPassword()) {

            checkPassword(type, extras);
        } else {

            selectFragment(type, extras);
            reloadMenuTitle();
        }
    }

    /**
     * Shows the dialog under the tag passwdDialog, the tag hideAllFragmentShow uses to dismiss it.
     * Navigation happens only in the OK callback once the password checks out; a wrong one shows a
     * long toast and leaves the screen as it is.
     */
    private void checkPassword(final TypeFragment type, final Bundle extras) {

        FragmentManager fragmentManager = getFragmentManager();
        PasswordDialogFragment passwordDialogFragment = new PasswordDialogFragment();
        passwordDialogFragment
                .setListener(new PasswordDialogFragment.OnPasswordListener() {

                    @Override
                    public void onClickOK(String passwd) {

                        if (App.get().getSettings().isSettingPasswordCorrect(passwd)) {

                            selectFragment(type, extras);
                            reloadMenuTitle();
                        } else {

                            Toast toast = App.get().getToast();
                            toast.showToast(android.widget.Toast.makeText(
                                    getApplicationContext(), R.string.incorrect_passwd,
                                    android.widget.Toast.LENGTH_LONG));
                        }
                    }
                });
        passwordDialogFragment.show(fragmentManager, "passwdDialog");
    }

    private void showHelpBubble() {

        // Bubbles are built for the fragment now shown, looked up by its type name.
        Fragment fragment = getFragmentManager().findFragmentByTag(mShowFragmentTag.name());
        mHelperManager = new HelperManager(getApplicationContext(), mShowFragmentTag, fragment,
                mMainLayout);
        // The manager is kept only if it reports a bubble shown; otherwise clearing the field
        // stops dispatchTouchEvent from swallowing the next touch.
        if (!mHelperManager.isShowBubble()) {
            mHelperManager = null;
        }
    }

    private void reloadMenuTitle() {

        // With no fragment shown, the toolbar title stays unchanged.
        if (mShowFragmentTag != null) {
            setToolBarTitle(getString(mShowFragmentTag.getTitleResourceId()));
        }
    }

    public void setToolBarTitle(String title) {

        mToolbarTitle.setText(title);
    }

    @Subscribe
    public void onCall(Call call) {

        // All DialpadDevice rows are deleted before the new one is saved, so the table holds one
        // row after this call.
        new Delete().from(DialpadDevice.class).execute();

        DialpadDevice dialpadDevice = new DialpadDevice();
        dialpadDevice.sipUri = call.sip;
        dialpadDevice.save();

        // The video call fragment gets the same URI and a fromDialPad flag.
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromDialPad", true);
        bundle.putString("sipURI", call.sip);

        selectFragment(TypeFragment.VIDEO_CALL, bundle);
    }

    /**
     * Empty here; onCreate calls it after the views are bound.
     */
    protected void startServices() {

    }

    public boolean onNavigationItemSelected(MenuItem menuItem) {

        menuItem.setChecked(true);
        // The menu item's order is used as the TypeFragment ordinal.
        selectFragment(menuItem.getOrder(), null);
        return true;
    }

    public void selectFragment(int order, Bundle extras) {

        // order indexes TypeFragment.values(); a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        selectFragment(TypeFragment.values()[order], extras);
    }

    public void selectFragment(TypeFragment type, Bundle extras) {

        selectFragmentCreate(type, extras);
    }

    /**
     * Synchronized on the activity, like hideAllFragmentShow and commitFragment, which it calls
     * re-entrantly. The target and current fragments are looked up by tag. Then it either raises
     * the door-bell dialog, refreshes and shows the fragment that already exists, or creates and
     * adds a new one.
     */
    protected synchronized void selectFragmentCreate(TypeFragment type, Bundle extras) {

        android.app.Fragment activeFragment = null;
        FragmentManager fragmentManager = getFragmentManager();
        android.app.Fragment existFragment = fragmentManager.findFragmentByTag(type.name());
        if (mShowFragmentTag != null) {
            activeFragment = fragmentManager.findFragmentByTag(mShowFragmentTag.name());
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The slide animations apply to every hide, show and add in this transaction.
        fragmentTransaction.setCustomAnimations(R.animator.slide_in_anim, R.animator.slide_out_anim);

        // Door bell requested while a call is active or an invite is pending, with the video call
        // or nothing shown: the door-bell fragment is not shown. The dialog appears instead, and
        // only while the ringer is RINGING; otherwise the request is dropped.
        if ((type == TypeFragment.DOOR_BELL)
                && ((activeFragment != null && activeFragment.getTag().equals(
                TypeFragment.VIDEO_CALL.name())) || (activeFragment == null))
                && (App.get().getCallManager().isIncalling() || App.get().getCallManager()
                .isInComingInvitePending())) {

            if (App.get().getDoorBellService().getDoorRingerState() == DoorBellService.DoorRingerState.RINGING) {

                showDoorBellDialog();
            }
        } else {

            // When switching to a different fragment (HELP excepted), everything is hidden first.
            // This also nulls mShowFragmentTag, so the mShowFragmentTag == type test below holds
            // only when the target was already the active fragment.
            if (type != TypeFragment.HELP && (existFragment != activeFragment)) {

                hideAllFragmentShow();
            }

            if (mHelperManager != null) {

                mHelperManager.allDestroy();
                mHelperManager = null;
            }

            // The wake lock is kept only while an incoming invite is pending.
            if (!App.get().getCallManager().isInComingInvitePending()) {

                App.get().releaseWakeLock();
            }

            Log.dTitle("MainActivity: exist fragment " + existFragment + " active fragment "
                    + activeFragment);
            // Existing fragment: its arguments are refreshed through update and it is shown again,
            // never recreated.
            if (existFragment != null) {

                Log.i("MainActivity: Load fragment from backstack");
                // The same video call fragment is already shown, so the show is re-committed and
                // the new extras are passed to it.
                if ((mShowFragmentTag == type)
                        && (type == TypeFragment.VIDEO_CALL)) {

                    Log.i("MainActivity: now show is same fragment video");
                    try {
                        fragmentTransaction
                                .show(existFragment)
                                .commit();
                        ((CallVideoFragment) existFragment).update(extras);
                        resetDeviceFragment();
                    } catch (Exception ex) {

                        ex.printStackTrace();

                        hideAllFragmentShow();
                        resetDeviceFragment();
                    }
                } else {

                    // Each cast relies on the fragment under that tag being the class the switch
                    // below creates for it.
                    if (type == TypeFragment.VIDEO_CALL) {
                        ((CallVideoFragment) existFragment).update(extras);
                        resetDeviceFragment();

                        // A video call replacing a ringing door-bell screen also raises the
                        // door-bell dialog.
                        if (activeFragment != null && activeFragment.getTag().equals(TypeFragment.DOOR_BELL.name()) &&
                                App.get().getDoorBellService().getDoorRingerState() == DoorBellService.DoorRingerState.RINGING) {
                            showDoorBellDialog();
                        }
                    }

                    if (type == TypeFragment.ADD_EDIT_PROXY_DEVICE) {

                        ((EditProxyDeviceFragment) existFragment).update(extras);
                    }

                    if (type == TypeFragment.EDIT_DEVICE) {

                        ((EditLocalDeviceFragment) existFragment).update(extras);
                    }

                    if (type == TypeFragment.PROFILE) {

                        ((CallLogDetailFragment) existFragment).update(extras);
                    }

                    // The tag is set before reloadMenuTitle, so the title shown is the door bell's
                    // own.
                    if (type == TypeFragment.DOOR_BELL) {

                        mShowFragmentTag = type;
                        ((BaseFragment) existFragment).update(extras);
                        reloadMenuTitle();
                    }

                    if (type == TypeFragment.CALL_LOG) {

                        ((CallLogFragment) existFragment).update(extras);
                    }

                    if (type == TypeFragment.DIAL_PAD) {

                        ((DialPadFragment) existFragment).update(extras);
                    }

                    if (type == TypeFragment.DEVICES) {

                        ((BaseFragment) existFragment).update(extras);
                    }

                    if (type == TypeFragment.SETTINGS_SETTINGS) {

                        ((BasePreferenceFragment) existFragment).update(extras);
                    }

                    // Only when the target differs from the current fragment; reselecting the
                    // current one commits nothing.
                    if (existFragment != activeFragment) {

                        try {

                            if (activeFragment != null) {
                                fragmentTransaction.hide(activeFragment);
                            }
                            fragmentTransaction
                                    .show(existFragment)
                                    .commit();
                            reloadMenuTitle();
                        } catch (Exception ex) {

                            ex.printStackTrace();

                            hideAllFragmentShow();
                            resetDeviceFragment();
                        }
                    }
                }

                mShowFragmentTag = type;
            } else {

                // Reached when the target type has no fragment yet.
                Log.i("MainActivity: OpenFragment " + type.name());
                // No fragment under this tag yet: one is created and added through commitFragment,
                // and most cases then reset the devices fragment.
                switch (type) {

                    case DEVICES:

                        commitFragment(type, fragmentTransaction, activeFragment,
                                DevicesFragment.newInstance(extras));
                        break;

                    case DND_MODE:

                        commitFragment(type, fragmentTransaction, activeFragment,
                                DndModeFragment.newInstance());
                        resetDeviceFragment();
                        break;

                    case SETTINGS:

                        commitFragment(type, fragmentTransaction, activeFragment,
                                SettingsDirectoryFragment.newInstance());
                        resetDeviceFragment();
                        break;

                    case SETTINGS_SETTINGS:

                        commitFragment(type, fragmentTransaction, activeFragment,
                                SettingsFragment.newInstance(extras));
                        resetDeviceFragment();
                        break;

                    case VIDEO_CALL:

                        commitFragment(type, fragmentTransaction, activeFragment,
                                CallVideoFragment.newInstance(extras));
                        resetDeviceFragment();

                        if (activeFragment != null
                                && activeFragment.getTag().equals(TypeFragment.DOOR_BELL.name())
                                && App.get().getDoorBellService().getDoorRingerState() == DoorBellService.DoorRingerState.RINGING) {
                            showDoorBellDialog();
                        }

                        break;

                    case PROXY_SETTINGS:

                        commitFragment(type, fragmentTransaction, activeFragment,
                                ProxySettingsFragment.newInstance());
                        resetDeviceFragment();
                        break;

                    case ADD_EDIT_PROXY_DEVICE:

                        commitFragment(type, fragmentTransaction, activeFragment,
                                EditProxyDeviceFragment.newInstance(extras));
                        break;

                    case EDIT_DEVICE:

                        commitFragment(type, fragmentTransaction, activeFragment,
                                EditLocalDeviceFragment.newInstance(extras));
                        break;

                    case PROFILE:

                        commitFragment(type, fragmentTransaction, activeFragment,
                                CallLogDetailFragment.newInstance(extras));
                        resetDeviceFragment();
                        break;

                    case CALL_LOG:

                        commitFragment(type, fragmentTransaction, activeFragment,
                                CallLogFragment.newInstance());
                        resetDeviceFragment();
                        break;

                    case DIAL_PAD:

                        commitFragment(type, fragmentTransaction, activeFragment,
                                DialPadFragment.newInstance());
                        resetDeviceFragment();
                        break;

                    case DOOR_BELL:

                        // The door-bell fragment comes from MainActivity.getGPIOFragment, so this
                        // cast needs the running instance to be a MainActivity.
                        commitFragment(type, fragmentTransaction, activeFragment,
                                ((MainActivity) this).getGPIOFragment(extras));
                        resetDeviceFragment();
                        break;

                    case DEV_SETTINGS:

                        commitFragment(type, fragmentTransaction, activeFragment,
                                DevSettingsFragment.newInstance());
                        resetDeviceFragment();
                        break;

                    case MY2N_SETTINGS:

                        commitFragment(type, fragmentTransaction, activeFragment,
                                My2nSettingsFragment.newInstance());
                        resetDeviceFragment();
                        break;

                    // Types without a case, DEFAULT and HELP among them, replace the container's
                    // contents with a fresh DEVICES-tagged fragment instead of adding one beside
                    // the others.
                    default:

                        try {
                            fragmentTransaction
                                    .replace(R.id.container, DevicesFragment.newInstance(extras),
                                            TypeFragment.DEVICES.name())
                                    .addToBackStack(null).commit();
                            resetDeviceFragment();

                        } catch (Exception ex) {

                            ex.printStackTrace();

                            hideAllFragmentShow();
                            resetDeviceFragment();
                        }
                }
                // DEFAULT is recorded as DEVICES, matching the tag its fragment was added under.
                mShowFragmentTag = (type == TypeFragment.DEFAULT)
                        ? TypeFragment.DEVICES
                        : type;
                reloadMenuTitle();
            }
        }
    }

    @Override
    public void onClickOK() {
        // OK marks the ring as accepted, which hideDoorBellDialog later logs as INCOMING.
        App.get().getDoorBellService().setDoorDialogAccepted(true);
    }

    @Override
    public void onClose() {
        hideDoorBellDialog();
    }

    public void hideDoorBellDialog() {
        // Logs the ring as INCOMING if accepted; otherwise it is logged as MISSED and the
        // missed-call count is raised. The service is then reset: ringer back to RINGING and the
        // accepted flag false.
        if (mDoorBellDialogFragment != null) {
            mDoorBellDialogFragment.dismiss();
            if (App.get().getDoorBellService().isDoorDialogAccepted()) {
                App.get().getDoorBellService().tryCreateDoorBellCallLogItem(CallLog.CallType.INCOMING);
            } else {
                App.get().getDoorBellService().tryCreateDoorBellCallLogItem(CallLog.CallType.MISSED);
                App.get().getSettings().addMissingCallCount();
            }
            App.get().getDoorBellService().resetCallLog();
            App.get().getDoorBellService().setDoorRingerState(DoorBellService.DoorRingerState.RINGING);
            App.get().getDoorBellService().setDoorDialogAccepted(false);
        }
        // Cleared even when no dialog was shown, so the next showDoorBellDialog can open one.
        mDoorBellDialogFragment = null;
    }

    private void showDoorBellDialog() {
        // show the dialog only once
        if (mDoorBellDialogFragment == null) {
            // The call-state event is posted before the dialog is built.
            App.get().getBusProvider().post(new CallStateChange(true, true));
            mDoorBellDialogFragment = new InfoDialogFragment();
            mDoorBellDialogFragment.setListener(this);
            mDoorBellDialogFragment.setText(getString(R.string.doorbell_button_active));
            mDoorBellDialogFragment.show(getFragmentManager(), getString(R.string.doorbell_tag));

            // Starts unaccepted; only onClickOK, or onPause while the dialog is up, marks it
            // accepted.
            App.get().getDoorBellService().setDoorDialogAccepted(false);
        }
    }

    public void hideEndOfLifeDialog() {
        // Dismissed on every pause; the static flag alone decides whether onResume shows it again.
        if (mEndOfLifeDialogFragment != null) {
            mEndOfLifeDialogFragment.dismiss();
        }
        mEndOfLifeDialogFragment = null;
    }

    private void showEndOfLifeDialog() {
        // The fragment manager tag and the dialog's texts and link are fixed here.
        final String eolTag = "end_of_life";
        final String eolHead = "<p>The 2N<sup>\u00ae</sup> Helios IP Mobile app is no longer supported.</p>";
        final String eolText = "Feel free to download the new<br/>2N<sup>\u00ae</sup> Mobile Video app here";
        final String eolLink = "https://play.google.com/store/apps/details?id=com.nn.my2ncommunicator";
        final String eolDoNotShowAgainText = "Do not show again";

        // show the dialog only once
        if (mEndOfLifeDialogFragment == null) {
            mEndOfLifeDialogFragment = new EndOfLifeDialogFragment();
            mEndOfLifeDialogFragment.setListener(this);
            mEndOfLifeDialogFragment.setHead(eolHead);
            mEndOfLifeDialogFragment.setText(eolText);
            mEndOfLifeDialogFragment.setLink(eolLink);
            mEndOfLifeDialogFragment.setCheckBoxText(eolDoNotShowAgainText);
            mEndOfLifeDialogFragment.show(getFragmentManager(), eolTag);
        }
    }

    @Override
    public void onEolClickOK() {
        // nothing to do
    }

    @Override
    public void onEolClickLink(String url) {
        // ACTION_VIEW hands the tapped URL to whatever app handles it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    public void onEolCheckBoxChanged(boolean isChecked) {
        // Stored at once on each checkbox change, not when the dialog closes.
        App.get().getSettings().setEndOfLifeDoNotShowAgain(isChecked);
    }

    @Override
    public void onEolClose() {
        // Closing clears the static flag, so later resumes and instances do not show the dialog
        // again until a fresh start sets it.
        mEndOfLifeDialogShowOnResume = false;
    }

    @Override
    public void onAttachFragment(android.app.Fragment fragment) {
        // Every fragment attached through the FragmentManager is recorded, dialog fragments
        // included.
        fragList.add(new WeakReference<android.app.Fragment>(fragment));
    }

    public List<android.app.Fragment> getActiveFragments() {
        ArrayList<android.app.Fragment> ret = new ArrayList<android.app.Fragment>();
        // Cleared references are skipped; a fragment counts only while isVisible reports it shown.
        for (WeakReference<android.app.Fragment> ref : fragList) {
            android.app.Fragment f = ref.get();
            if (f != null) {
                if (f.isVisible()) {
                    ret.add(f);
                }
            }
        }
        return ret;
    }

    /**
     * Hides, in one transaction, every recorded fragment not already hidden. It first dismisses
     * the password dialog and any open DialogPreference dialog on the top level of a shown
     * PreferenceFragment. Failures are only logged.
     */
    public synchronized void hideAllFragmentShow(){

        try {

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            DialogFragment passwdDialog = (DialogFragment) fragmentManager
                    .findFragmentByTag("passwdDialog");

            if( passwdDialog != null )
                passwdDialog.dismiss();

            for (WeakReference<android.app.Fragment> ref : fragList) {
                android.app.Fragment f = ref.get();
                if (f != null) {
                    if (!f.isHidden()) {
                        if (f instanceof PreferenceFragment) {
                            PreferenceFragment pf = (PreferenceFragment) f;
                            int countPrefRow = pf.getPreferenceScreen().getPreferenceCount();
                            for (int i = 0; i < countPrefRow; i++) {
                                Preference pref = pf.getPreferenceScreen().getPreference(i);
                                if (pref instanceof DialogPreference) {
                                    DialogPreference dp = (DialogPreference) pref;
                                    if (dp.getDialog() != null) {
                                        dp.getDialog().dismiss();
                                    }
                                }
                            }
                        }
                        fragmentTransaction.hide(f);
                    }
                }
            }
            fragmentTransaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Could not hide/show fragments:" + ex.getMessage());
        }

        // Reset even when hiding failed, so callers always see no shown fragment afterwards.
        mShowFragmentTag = null;
    }

    public int countShowFragments() {

        // Counts recorded fragments that are alive and not hidden; onResume treats more than one
        // as a state to reset.
        int count = 0;
        for (WeakReference<android.app.Fragment> ref : fragList) {
            android.app.Fragment f = ref.get();
            if (f != null) {
                if (!f.isHidden()) {
                    count++;
                }
            }
        }
        return count;
    }

    protected synchronized void commitFragment(TypeFragment type, FragmentTransaction fragmentTransaction, android.app.Fragment activeFragment, android.app.Fragment addFragment) {
        // to be used when creating the fragment
        if (activeFragment != null) {
            fragmentTransaction
                    .hide(activeFragment);
        }

        try {
            // Added under type.name(), the tag every lookup in this class uses. If the commit
            // fails, all fragments are hidden and the devices fragment reset instead.
            fragmentTransaction
                    .add(R.id.container, addFragment, type.name())
                    .addToBackStack(null).commit();
            resetDeviceFragment();

        } catch (Exception ex) {

            ex.printStackTrace();

            hideAllFragmentShow();
            resetDeviceFragment();
        }
    }

    @Override
    public void onBackPressed() {

        Log.i("MainActivity:  onBackPressed");

        // On a locked screen, back gets the default handling with no fragment switching.
        if (isScreenLocked()) {
            super.onBackPressed();
        } else {
            if (mShowFragmentTag != null) {
                boolean backPressHandled = false;
                android.app.Fragment currentFragment = getFragmentManager().findFragmentByTag(mShowFragmentTag.name());
                // A fragment implementing IBackPressButtonCallback gets first chance; returning
                // true stops further handling.
                if (currentFragment != null && currentFragment instanceof IBackPressButtonCallback) {
                    backPressHandled = ((IBackPressButtonCallback) currentFragment).onBackButtonPressed();
                }

                if (!backPressHandled) {
                    // Back from any screen returns to DEVICES; only back from DEVICES itself
                    // reaches the default handling.
                    if (!mShowFragmentTag.equals(TypeFragment.DEVICES)) {
                        selectFragment(TypeFragment.DEVICES, null);
                    } else {
                        super.onBackPressed();
                    }
                }
            } else {
                // With no fragment shown, back ends all calls and reopens DEVICES.
                App.get().getCallManager().terminateAllCalls(true);
                selectFragment(TypeFragment.DEVICES, null);
            }

            reloadMenuTitle();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A headset hook press is turned into a ChangeCallState bus event and consumed; other keys
        // get the default handling.
        if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {

            App.get().getBusProvider().post(new ChangeCallState());
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
