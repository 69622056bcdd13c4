/*
 * Shows the user's chosen devices in a list and offers an add mode where LAN or proxy/My2N devices
 * can be ticked and saved. onClickAdd, behind an optional settings password, calls selectTab,
 * which shows the tabs and selects one. The tab listener then loads that tab's devices into the
 * adapter with checkboxes and sets mAddMode. mAddMode drives the options menu, item clicks and
 * back handling, and OK, back or view destruction call goToDefaultState to leave it, which hides
 * the tab bar and shows the add button. Event bus messages about device changes and SIP
 * registration refresh the list, and updateNoItemsTitle keeps the empty-list label in step after
 * each reload.
 */
package cz.ixnenia.android.hipmo.app.fragment;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.melnykov.fab.FloatingActionButton;
import com.squareup.otto.Subscribe;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.MainActivity;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.adapter.DevicesAdapter;
import cz.ixnenia.android.hipmo.app.database.model.Device;
import cz.ixnenia.android.hipmo.app.database.model.IcuDevice;
import cz.ixnenia.android.hipmo.app.database.model.ProxyDevice;
import cz.ixnenia.android.hipmo.app.decorator.SimpleDividerItemDecoration;
import cz.ixnenia.android.hipmo.app.dialog.PasswordDialogFragment;
import cz.ixnenia.android.hipmo.app.interfaces.IBackPressButtonCallback;
import cz.ixnenia.android.hipmo.app.my2n.preference.My2nDialogContacts;
import cz.ixnenia.android.hipmo.app.otto.ChangeDevice;
import cz.ixnenia.android.hipmo.app.service.UdpMulticastService;
import cz.ixnenia.android.utils.Log;

import org.linphone.core.LinphoneCore;

public class DevicesFragment extends BaseFragment implements TabLayout.OnTabSelectedListener,
        DevicesAdapter.OnItemClickListener,
        IBackPressButtonCallback {

    /**
     * Keys read by update: a tab index, where 1 picks the proxy tab and any other value the LAN
     * tab, and a device id to pre-select when the proxy tab is active.
     */
    public static final String ARG_PARAM_SELECTED_TAB = "selectedTab";
    public static final String ARG_PARAM_SELECTED_PROXY_DEVICE_ID = "selectedProxyDeviceId";

    /**
     * Filled by ButterKnife.inject in onCreateView and cleared by ButterKnife.reset in
     * onDestroyView, so they are null outside the view's lifetime.
     */
    @InjectView(R.id.recycler_view) RecyclerView mRecyclerView;
    @InjectView(R.id.tabBar) TabLayout mTabBar;
    @InjectView(R.id.no_items_title) TextView mNoItemsTitle;
    @InjectView(R.id.add) FloatingActionButton mAdd;
    private DevicesAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Which tab's devices the adapter holds in add mode; set by selectTab and onTabSelected and
     * left unchanged when add mode ends.
     */
    private DevicesTabType mSelectedDeviceTabType;
    /**
     * Mirrors the select-all menu item: reset to false whenever the add-mode menu is built,
     * flipped by that item and recomputed by resolveCheckAll.
     */
    private boolean allSelected = false;
    /**
     * True while the list shows checkboxes; it decides which menu is inflated, whether a tap
     * toggles a row or opens a call, and whether back is consumed.
     */
    private boolean mAddMode;
    /**
     * Kept so resolveCheckAll can reach the select-all item outside menu callbacks.
     */
    private Menu mMenu;
    /**
     * Set by selectTab when entering on the LAN tab so the first onTabSelected that follows skips
     * saving the adapter's previous selection.
     */
    private boolean mFirstShowTab;

    public DevicesFragment() {
        // Required empty public constructor
    }

    /**
     * With null arguments the fragment gets no arguments bundle at all.
     */
    public static DevicesFragment newInstance(Bundle arguments) {
        DevicesFragment fragment = new DevicesFragment();
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps this instance, with its mode flags and adapter, across activity recreation; the
        // view is still rebuilt in onCreateView.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate( R.layout.fragment_devices, container, false);
        // Must run before any injected view is used below.
        ButterKnife.inject( this, v);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getResources()));
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager( getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new DevicesAdapter( getActivity(), this);
        // The list starts without checkboxes; only onTabSelected turns them on.
        mAdapter.showSelector(false);
        mRecyclerView.setAdapter(mAdapter);
        mTabBar.addTab(mTabBar.newTab().setText(R.string.lan_devices));
        // The second tab is labelled for My2N or for proxy devices from the current settings;
        // onHiddenChanged relabels it each time the fragment is shown again.
        if (App.get().getSettings().isMy2nProxyEnabled())
            mTabBar.addTab(mTabBar.newTab().setText(R.string.my2n_devices));
        else
            mTabBar.addTab(mTabBar.newTab().setText(R.string.proxy_devices));
        // Set after the tabs are added, so the automatic selection of the first added tab does not
        // reach onTabSelected and enter add mode at startup.
        mTabBar.setOnTabSelectedListener(this);
        updateNoItemsTitle();
        return v;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Default mode gets the normal devices menu; add mode gets the OK and select-all items.
        if (!mAddMode) {
            inflater.inflate(R.menu.menu_devices, menu);
        } else {
            if (mSelectedDeviceTabType == DevicesTabType.PROXY) {
            }
            inflater.inflate(R.menu.menu_devices_add_mode, menu);
            MenuItem item = menu.findItem(R.id.action_all);
            // Select-all is shown only when the adapter is showing LAN devices or proxy devices.
            if (!mAdapter.isLocalDeviceShow() && !mAdapter.isProxy()) {
                item.setVisible(false);
            } else {
                item.setVisible(true);
            }
            // Each rebuild of the add-mode menu resets both the icon and the flag to unchecked, so
            // they start in agreement.
            item.setIcon(R.drawable.checkbox_unselected);
            allSelected = false;
        }
        mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void changeSelectAllIcon(MenuItem item) {
        if (allSelected) {
            item.setIcon(R.drawable.checkbox_selected);
        } else {
            item.setIcon(R.drawable.checkbox_unselected);
        }
    }

    /**
     * Leaves add mode and shows the chosen devices again. Any exception is printed and swallowed,
     * and the steps after the failing one are skipped.
     */
    public void goToDefaultState() {
        try {
            mAdapter.showSelector(false);
            mAddMode = false;
            mAdapter.clearSelection();
            mAdapter.loadSelectDevices();
            mTabBar.setVisibility(View.GONE);
            updateNoItemsTitle();
            // Makes onCreateOptionsMenu run again, which now inflates the default menu because
            // mAddMode is false.
            getActivity().invalidateOptionsMenu();
            mAdd.setVisibility(View.VISIBLE);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showAddButton(boolean visible) {
        // The button shows only when the caller asks for it and add mode is off; for example,
        // visible=true with mAddMode=true still hides it.
        mAdd.setVisibility(!mAddMode && visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_ok:
                // The selection is saved first because goToDefaultState clears it.
                mAdapter.saveToDb();
                goToDefaultState();
                UdpMulticastService.registrationExpireTime = 0L; //send immediately registration
                break;
            case R.id.action_all:
                // Flips the flag, applies it to every row, then matches the icon; two taps check
                // all and then uncheck all.
                allSelected = !allSelected;
                mAdapter.checkAllItem(allSelected);
                changeSelectAllIcon(item);
                break;
        }
        // Handled items still return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps select-all in step after one row toggles. Unchecking any row clears it, and checking
     * the last unchecked row sets it; otherwise the flag is left as it was.
     */
    private void resolveCheckAll(int position) {
        if (mMenu != null) {
            MenuItem selectAllItem = mMenu.findItem(R.id.action_all);
            if (!mAdapter.isSelected(position)) {
                allSelected = false;
                changeSelectAllIcon(selectAllItem);
            } else if (mAdapter.areAllItemsChecked()) {
                allSelected = true;
                changeSelectAllIcon(selectAllItem);
            }
        }
    }

    @Override
    public void onListItemClick(int position) {
        Log.d("DevicesFragment on Click item " + position);
        if (position < 0) return; //dont check -1
        // Rows are device items or one of two button rows; any other view type does nothing.
        int viewType = mAdapter.getItemViewType(position);
        switch (viewType) {
            case DevicesAdapter.VIEW_ITEM:
                Device device = mAdapter.getItem(position);
                // In add mode a tap toggles the row and writes the new state onto the device
                // record at once, so the choice persists even without pressing OK.
                if (mAddMode) {
                    mAdapter.toggleSelection(position);
                    device.setDeviceAdd(mAdapter.isSelected(position));
                    Long ret = device.save();
                    resolveCheckAll(position);
                    Log.d("Select save " + ret + "/" + mAdapter.isSelected(position));
                } else {
                    // Outside add mode a tap opens a video call with the row id and the device
                    // type ordinal. A proxy device first needs a registered SIP proxy or a My2N
                    // login.
                    if (device instanceof ProxyDevice) {
                        if (!App.get().getSettings().getSipProxySettings().isRegistered()
                                && !App.get().getMy2nManager().isLogged()) {
                            // When the device is unavailable, its timestamp is set to now but not
                            // saved here, and the user only sees a toast.
                            device.setTimestamp(System.currentTimeMillis());
                            App.get().getToast().showToast(Toast.makeText(getActivity(), R.string.device_is_not_available, Toast.LENGTH_LONG));
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putLong("deviceId", mAdapter.getItemId(position));
                            bundle.putInt("deviceType", Device.DeviceType.PROXY.ordinal());
                            ((MainActivity) getActivity()).selectFragment(TypeFragment.VIDEO_CALL, bundle);
                        }
                    } else if (device instanceof IcuDevice) {
                        Bundle bundle = new Bundle();
                        bundle.putLong("deviceId", mAdapter.getItemId(position));
                        bundle.putInt("deviceType", Device.DeviceType.ICU.ordinal());
                        ((MainActivity) getActivity()).selectFragment(TypeFragment.VIDEO_CALL, bundle);
                    } else { //helios
                        Bundle bundle = new Bundle();
                        bundle.putLong("deviceId", mAdapter.getItemId(position));
                        bundle.putInt("deviceType", Device.DeviceType.HELIOS.ordinal());
                        ((MainActivity) getActivity()).selectFragment(TypeFragment.VIDEO_CALL, bundle);
                    }
                }
                break;
            // The proxy button row acts only when neither the SIP proxy nor My2N is connected: it
            // leaves add mode and opens settings. Otherwise the tap is ignored.
            case DevicesAdapter.VIEW_BUTTON_PROXY:
                if (!App.get().getCallManager().getSipProxy().isRegistered() && !App.get().getMy2nManager().isLogged()) {
                    /* Go to settings if not registered to proxy */
                    goToDefaultState();
                    ((MainActivity) getActivity()).selectFragment(TypeFragment.SETTINGS_SETTINGS, null);
                }
                break;
            case DevicesAdapter.VIEW_BUTTON_ADD_DEVICE:
                ((MainActivity) getActivity()).selectFragment(TypeFragment.ADD_EDIT_PROXY_DEVICE, null);
                break;
        }
    }

    @Override
    public boolean onListItemLongClick(int position, Device.DeviceType deviceType) {
        // Returns false only for the -1 position; every other long press is reported as handled,
        // even when nothing happens.
        if (position < 0) return false; //dont check -1
        int viewType = mAdapter.getItemViewType(position);
        switch (viewType) {
            case DevicesAdapter.VIEW_ITEM:
                // Outside add mode a long press is consumed without action. In add mode it opens
                // the proxy editor, or the device editor with the type ordinal for other devices.
                if (!mAddMode) {
                    return true;
                }
                if (deviceType == Device.DeviceType.PROXY) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("device_id", mAdapter.getItemId(position));
                    ((MainActivity) getActivity()).selectFragment(TypeFragment.ADD_EDIT_PROXY_DEVICE, bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putLong("device_id", mAdapter.getItemId(position));
                    bundle.putInt("device_type_device", deviceType.ordinal());
                    ((MainActivity) getActivity()).selectFragment(TypeFragment.EDIT_DEVICE, bundle);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean isSelectableMode() {
        return mAddMode;
    }

    /**
     * Entering add mode always starts on the LAN tab. When a settings password is set, this
     * happens only after the dialog accepts the entry; a wrong entry shows a toast and stays in
     * default mode.
     */
    @OnClick(R.id.add)
    public void onClickAdd() {
        if (App.get().getSettings().isSettingPassword()) {
            FragmentManager fm = getFragmentManager();
            PasswordDialogFragment passwordDialog = new PasswordDialogFragment();
            passwordDialog.setListener(new PasswordDialogFragment.OnPasswordListener() {
                @Override
                public void onClickOK(String password) {
                    if (App.get().getSettings().isSettingPasswordCorrect(password)) {
                        selectTab(DevicesTabType.LOCAL);
                    } else {
                        cz.ixnenia.android.utils.Toast toast = App.get().getToast();
                        toast.showToast(Toast.makeText(getActivity(), R.string.incorrect_passwd, Toast.LENGTH_LONG));
                    }
                }
            });
            passwordDialog.show(fm, "passwdDialog");
        } else {
            selectTab(DevicesTabType.LOCAL);
        }
    }

    /**
     * Hides the add button, shows the tabs and selects index 0 for LOCAL or 1 otherwise. Selecting
     * fires onTabSelected, or onTabReselected when the tab is already selected, and that turns on
     * add mode.
     */
    private void selectTab(DevicesTabType tabType) {
        // Must be set before select() below, because the tab listener runs during that call and
        // reads it.
        mFirstShowTab = tabType == DevicesTabType.LOCAL;
        mAdd.setVisibility(View.GONE);
        mTabBar.setVisibility(View.VISIBLE);
        mTabBar.getTabAt(tabType == DevicesTabType.LOCAL? 0 : 1).select();
        // Assigned again after the listener has already set the matching type.
        mSelectedDeviceTabType = tabType;
    }

    @Override
    public boolean onListItemEditClick(int position, Device.DeviceType deviceType) {
        // Same routing as a long press in add mode, but with no mode check.
        if (deviceType == Device.DeviceType.PROXY) {
            Bundle bundle = new Bundle();
            bundle.putLong("device_id", mAdapter.getItemId(position));
            ((MainActivity) getActivity()).selectFragment(TypeFragment.ADD_EDIT_PROXY_DEVICE, bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putLong("device_id", mAdapter.getItemId(position));
            bundle.putInt("device_type_device", deviceType.ordinal());
            ((MainActivity) getActivity()).selectFragment(TypeFragment.EDIT_DEVICE, bundle);
        }
        return true;
    }

    @Override
    public boolean onReloadDevicesClick() {
        // Opens the My2N contacts dialog and always reports the click as handled.
        My2nDialogContacts dialog = new My2nDialogContacts(getActivity());
        dialog.show();
        return true;
    }

    @Override
    public void onDestroyView() {
        // Leaves add mode while the views still exist, so the retained instance comes back in
        // default mode when its view is rebuilt.
        goToDefaultState();
        super.onDestroyView();
        // From here the injected view fields are null until the next onCreateView.
        ButterKnife.reset(this);
    }

    private void reloadContent() {
        // Reloads whichever source the adapter is showing, LAN or the other devices, then
        // refreshes the rows and the empty label.
        if (mAdapter.isLocalDeviceShow())
            mAdapter.reloadLanDevice();
        else
            mAdapter.reloadDevices();
        mAdapter.notifyDataSetChanged();
        updateNoItemsTitle();
    }

    /**
     * Delivered by the Otto bus once onResume has registered this fragment; any ChangeDevice post
     * reloads the list.
     */
    @Subscribe
    public void databaseChange(ChangeDevice changeDevice) {
        reloadContent();
    }

    @Subscribe
    public void onProxyChange(LinphoneCore.RegistrationState registrationState) {
        // Proxy rows follow whether the SIP proxy is enabled in settings; the delivered
        // registration state itself is not read.
        mAdapter.showHideProxyDevice(App.get().getSettings().isSipProxyEnabled(), true);
        mAdapter.notifyDataSetChanged();
        updateNoItemsTitle();
    }

    @Override
    public void onStart() {
        super.onStart();
        reloadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Registering lets databaseChange and onProxyChange receive bus events; any exception
            // from registering is ignored.
            App.get().getBusProvider().register(this);
        } catch (Exception ex) {
        }
        // The add button stays hidden while the activity reports a locked screen.
        if (((MainActivity)getActivity()).isScreenLocked()) {
            showAddButton(false);
        } else {
            showAddButton(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /* TAB CHANGE LISTENER */

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Saves the selection made on the previous tab before the adapter loads the new tab's
        // devices; this is skipped once, right after selectTab enters on the LAN tab.
        if (!mFirstShowTab)
            mAdapter.saveToDb();
        mFirstShowTab = false;
        // Both tabs enter add mode with checkboxes; they differ only in which device list is
        // loaded and which tab type is recorded.
        switch (tab.getPosition()) {
            case 0:
                mAddMode = true;
                mAdapter.loadLanDevices();
                mAdapter.showSelector(true);
                mSelectedDeviceTabType = DevicesTabType.LOCAL;
                break;
            case 1:
                mAddMode = true;
                mAdapter.loadProxyDevices();
                mAdapter.showSelector(true);
                mSelectedDeviceTabType = DevicesTabType.PROXY;
                break;
        }
        // Rebuilding the menu swaps in the add-mode items and resets select-all.
        getActivity().invalidateOptionsMenu();
        updateNoItemsTitle();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Runs the full selection path again, saving the current selection first unless
        // mFirstShowTab is set; selectTab relies on this when its target tab is already selected.
        onTabSelected(tab);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment becomes visible it reloads devices and restores the toolbar title, but
        // only once the adapter exists. It then relabels the last tab to match the My2N setting.
        if (!hidden) {
            if (mAdapter != null) {
                mAdapter.reloadDevices();
                ((MainActivity) getActivity()).setToolBarTitle(getString(R.string.title_section1));
            }
            if (App.get().getSettings().isMy2nProxyEnabled()) {
                // The last tab is the second one added in onCreateView.
                mTabBar.getTabAt(mTabBar.getTabCount() - 1).setText(R.string.my2n_devices);
            } else {
                mTabBar.getTabAt(mTabBar.getTabCount() - 1).setText(R.string.proxy_devices);
            }
        }
        updateNoItemsTitle();
    }

    private void updateNoItemsTitle() {
        try {
            // A count of zero or less shows the label. Exceptions, for instance before the adapter
            // or label exists, are ignored.
            if (mAdapter.getItemCount() <= 0) {
                mNoItemsTitle.setVisibility(View.VISIBLE);
            } else {
                mNoItemsTitle.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onBackButtonPressed() {
        // Back leaves add mode and is consumed; in default mode it returns false so the caller
        // handles it.
        if (mAddMode) {
            goToDefaultState();
            return true;
        }
        return false;
    }

    public final DevicesTabType getSelectedDeviceTabType() {
        return mSelectedDeviceTabType;
    }

    public final boolean isAddModeActive() {
        return mAddMode;
    }

    /**
     * Nothing is written to outState here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * A tab index in data enters add mode on that tab. A proxy device id, when the proxy tab is
     * active, marks the first row with that id as selected.
     */
    @Override
    public void update(Bundle data) {
        if (data !=  null) {
            if (data.containsKey(ARG_PARAM_SELECTED_TAB)) {
                int selectedIndex = data.getInt(ARG_PARAM_SELECTED_TAB);
                selectTab(selectedIndex == 1 ? DevicesTabType.PROXY : DevicesTabType.LOCAL);
            }
            if (data.containsKey(ARG_PARAM_SELECTED_PROXY_DEVICE_ID) && mSelectedDeviceTabType == DevicesTabType.PROXY) {
                /* Selects device in selected position */
                Long selectedDeviceId = data.getLong(ARG_PARAM_SELECTED_PROXY_DEVICE_ID);
                // Rows before index getAddCount() are not examined; the loop stops at the first
                // matching id, and an id with no row changes nothing.
                for(int i = mAdapter.getAddCount(); i < mAdapter.getItemCount(); ++i) {
                    Device item = mAdapter.getItem(i);
                    if (selectedDeviceId.equals(item.getId())) {
                        mAdapter.setSelected(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * selectTab maps any value other than LOCAL, MY2N included, to the second tab.
     */
    public enum DevicesTabType {LOCAL, PROXY, MY2N}
}
