/*
 * Edits the display name of a local device that is loaded by id and type from the fragment
 * arguments. The type picks between HeliosDevice and IcuDevice. The OK action saves the name,
 * posts ChangeDevice on the bus and queues an ICU register watch-list packet. The delete action
 * removes the loaded device. Both actions return to the devices screen with the local tab
 * selected.
 */
package cz.ixnenia.android.hipmo.app.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.MainActivity;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.database.model.Device;
import cz.ixnenia.android.hipmo.app.database.model.HeliosDevice;
import cz.ixnenia.android.hipmo.app.database.model.IcuDevice;
import cz.ixnenia.android.hipmo.app.interfaces.IBackPressButtonCallback;
import cz.ixnenia.android.hipmo.app.otto.ChangeDevice;
import cz.ixnenia.android.hipmo.app.preference.EditTextSummaryPatternPreference;

public class EditLocalDeviceFragment extends BasePreferenceFragment implements IBackPressButtonCallback{
    
    /**
     * A value of -1 is set when no arguments are given and is treated as a new device on save.
     */
    private long mId;
    private int mDeviceType;
    
    private Device mDevice;
    
    public static final String ARG_ID = "device_id";
    public static final String ARG_TYPE_DEVICE = "device_type_device";
    
    public EditLocalDeviceFragment() {};
    
    private EditTextSummaryPatternPreference mDeviceName;

    /**
     * With null `args` no arguments are set, so `reloadArgs` later takes the new-device branch.
     */
    public static EditLocalDeviceFragment newInstance(Bundle args) {
        EditLocalDeviceFragment fragment = new EditLocalDeviceFragment();
        if (args != null) {
            fragment.setArguments(args);
        } 
        return fragment;
    }
    
    private Bundle createDefaultBundle() {
    	Bundle bundle = new Bundle();
    	// The devices screen receives the tab as an enum ordinal under "selectedTab".
    	bundle.putInt("selectedTab", DevicesFragment.DevicesTabType.LOCAL.ordinal());
    	return bundle;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.device_local_preference);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        
        mDeviceName = (EditTextSummaryPatternPreference) findPreference("device_name");
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are read here, after `onCreate` has found `mDeviceName`, because `reloadArgs`
        // needs that preference. `update` runs the same path with new extras.
        reloadArgs(getArguments());
    }
    
    private void reloadArgs(Bundle args) {
        // Both the arguments and the name preference are required. Otherwise only `mId` is reset,
        // and `mDeviceType` and `mDevice` keep their earlier values.
        if (args != null && mDeviceName != null) {
            mId = args.getLong(ARG_ID);
            mDeviceType = args.getInt(ARG_TYPE_DEVICE);
            
            // Missing keys read as 0. Any type value other than the HELIOS ordinal loads an
            // IcuDevice.
            mDevice = Device.load(mDeviceType == Device.DeviceType.HELIOS.ordinal() 
                ? HeliosDevice.class 
                    : IcuDevice.class, mId);
            
            mDeviceName.setText(mDevice.getDisplayName());
            mDeviceName.setSummary(mDevice.getDisplayName());
        } else {
            mId = -1; //new device
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_devices_edit_mode, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // The bundle is built for every menu item, including ones neither case handles.
        Bundle bundle = createDefaultBundle();
        
        //Handle item selection
        switch (item.getItemId()) {
            case R.id.action_ok:
                saveToDb();
                // The packet is queued only after the save and the bus post have run.
                App.get().getIcuPacketQueueManager().addIcuRegisterWatchListPacket();
                ((MainActivity)getActivity()).selectFragment(TypeFragment.DEVICES, bundle);
                break;
                
            case R.id.action_delete: 
                if (mDevice != null) {
                    mDevice.delete();
                }
                ((MainActivity)getActivity()).selectFragment(TypeFragment.DEVICES, bundle);
                break;
        }
        
        // Handled items still fall through to the superclass, and its result is what gets
        // returned.
        return super.onOptionsItemSelected(item);
    }
    
    private void saveToDb() {
        // The device is loaded again from the database rather than reusing `mDevice`, using the
        // same type rule as `reloadArgs`.
        Device device = Device.load(mDeviceType == Device.DeviceType.HELIOS.ordinal() 
        ? HeliosDevice.class 
            : IcuDevice.class, mId);
        device.displayName = mDeviceName.getText();
        // The visible flag is set only on the new-device path, where `mId` is -1.
        if (mId < 0) {
            device.setDeviceVisible(true);
        }
        device.save();
        
        // The event is posted after `save()`, so subscribers that query the database see the new
        // name.
        App.get().getBusProvider().post(new ChangeDevice());
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void update(Bundle extras) {
        reloadArgs(extras);
    }
    
    /***
     * Called when hardware back pressed
     */
    @Override
    public boolean onBackButtonPressed() {
        return false;
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    /**
     * The empty body skips super, so nothing is written into `outState`. State survives
     * configuration changes only through `setRetainInstance`.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
    
}
