/*
 * Edits an existing proxy device record or creates a new one on a preference screen. reloadArgs
 * fills the name, SIP line and four DTMF preferences from the ProxyDevice whose id is in the
 * arguments. With no arguments it resets them to an empty form. It runs from onActivityCreated and
 * again from update. The OK action checks that the name and SIP line are non-empty, then saveToDb
 * updates or inserts the record and posts a ChangeDevice event. Both OK and delete then return to
 * the devices screen on its proxy tab.
 */
package cz.ixnenia.android.hipmo.app.fragment;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.MainActivity;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.database.model.ProxyDevice;
import cz.ixnenia.android.hipmo.app.interfaces.IBackPressButtonCallback;
import cz.ixnenia.android.hipmo.app.otto.ChangeDevice;
import cz.ixnenia.android.hipmo.app.preference.EditTextSummaryPatternPreference;
import cz.ixnenia.android.hipmo.app.preference.EditTextSummarySipPatternPreference;
import cz.ixnenia.android.utils.Log;
import cz.ixnenia.android.utils.Toast;

public class EditProxyDeviceFragment extends BasePreferenceFragment implements IBackPressButtonCallback {

    /**
     * Argument key for the device's database id; when the arguments bundle is present, the screen
     * loads and edits that record.
     */
    public static final String ARG_ID = "device_id";
    private ProxyDevice mDevice;
    private EditTextSummaryPatternPreference mDeviceName;
    private EditTextSummarySipPatternPreference mSipUri;
    private EditTextSummaryPatternPreference mDtmf1;
    private EditTextSummaryPatternPreference mDtmf2;
    private EditTextSummaryPatternPreference mDtmf3;
    private EditTextSummaryPatternPreference mDtmf4;
    /**
     * Id of the record being edited, or -1 for a new device; saveToDb updates only when it is
     * greater than zero.
     */
    private long mId;
    /**
     * Id returned by the last insert, or -1 after an update; it is passed to the devices screen as
     * selectedProxyDeviceId.
     */
    private long mSelectedId = -1;

    public static EditProxyDeviceFragment newInstance(Bundle arguments) {
        EditProxyDeviceFragment fragment = new EditProxyDeviceFragment();
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.device_proxy_preference);
        // Keeps this instance across configuration changes, so the loaded device and ids stay in
        // the fields.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Each cast depends on the preference type declared for that key in
        // device_proxy_preference; another type throws ClassCastException here.
        mDeviceName = (EditTextSummaryPatternPreference) findPreference("device_name");
        mSipUri = (EditTextSummarySipPatternPreference) findPreference("sip_line");
        mDtmf1 = (EditTextSummaryPatternPreference) findPreference("dtmf1");
        mDtmf2 = (EditTextSummaryPatternPreference) findPreference("dtmf2");
        mDtmf3 = (EditTextSummaryPatternPreference) findPreference("dtmf3");
        mDtmf4 = (EditTextSummaryPatternPreference) findPreference("dtmf4");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // reloadArgs dereferences the preferences found in onCreate, which has already run by this
        // point.
        reloadArgs(getArguments());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    private void reloadArgs(Bundle args) {
        if (args != null) {
            mId = args.getLong(ARG_ID);
            mDevice = ProxyDevice.load(ProxyDevice.class, mId);
            mDeviceName.setText(mDevice.getDisplayName());
            mSipUri.setText(mDevice.getSip());
            mDtmf1.setText(mDevice.dtmf1);
            mDtmf2.setText(mDevice.dtmf2);
            mDtmf3.setText(mDevice.dtmf3);
            mDtmf4.setText(mDevice.dtmf4);
        } else {
            // New-device form: an mId of -1 sends saveToDb down the insert path, name and SIP line
            // start empty, and the DTMF fields take their preference defaults.
            mId = -1;
            mDevice = null;
            mDeviceName.setText("");
            mSipUri.setText("");
            mDtmf1.setText(mDtmf1.getDefaultValue());
            mDtmf2.setText(mDtmf2.getDefaultValue());
            mDtmf3.setText(mDtmf3.getDefaultValue());
            mDtmf4.setText(mDtmf4.getDefaultValue());
        }

        // When the settings flag is set, only the name stays editable. Both branches set the state
        // explicitly because update can call this again after the flag has changed.
        if (App.get().getSettings().isMy2nProxyEnabled()) {
            mSipUri.setEnabled(false);
            mDtmf1.setEnabled(false);
            mDtmf2.setEnabled(false);
            mDtmf3.setEnabled(false);
            mDtmf4.setEnabled(false);
        } else {
            mSipUri.setEnabled(true);
            mDtmf1.setEnabled(true);
            mDtmf2.setEnabled(true);
            mDtmf3.setEnabled(true);
            mDtmf4.setEnabled(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_devices_edit_mode, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private Bundle createDefaultBundle() {
        Bundle bundle = new Bundle();
        // The devices screen reads the tab as the enum ordinal, so PROXY's position in
        // DevicesTabType matters.
        bundle.putInt("selectedTab", DevicesFragment.DevicesTabType.PROXY.ordinal());
        return bundle;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Bundle bundle = createDefaultBundle();
        switch (item.getItemId()) {
            case R.id.action_ok:
                // Returning true consumes the click and keeps the screen open with nothing saved;
                // the SIP line is checked only after the name passes.
                if (mDeviceName.getText().isEmpty()) {
                    Toast toast = App.get().getToast();
                    toast.showToast(android.widget.Toast.makeText(getActivity(), R.string.fill_device_name,
                            android.widget.Toast.LENGTH_LONG));
                    return true;
                }
                if (mSipUri.getText().isEmpty()) {
                    Toast toast = App.get().getToast();
                    toast.showToast(android.widget.Toast.makeText(getActivity(), R.string.fill_sip_line,
                            android.widget.Toast.LENGTH_LONG));
                    return true;
                }
                // This must run before putLong so that mSelectedId holds this save's result rather
                // than an earlier one.
                saveToDb();
                bundle.putLong("selectedProxyDeviceId", mSelectedId);
                ((MainActivity) getActivity()).selectFragment(TypeFragment.DEVICES, bundle);
                break;
            case R.id.action_delete:
                // mDevice is null for a new device, so delete then only navigates away.
                if (mDevice != null) {
                    mDevice.delete();
                }
                ((MainActivity) getActivity()).selectFragment(TypeFragment.DEVICES, bundle);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void update(Bundle bundle) {
        reloadArgs(bundle);
    }

    private void saveToDb() {
        Log.d("Save proxy device to database");
        // For example, arguments with id 7 copy the fields into the loaded record, save it and
        // reset mSelectedId to -1. With no arguments mId is -1, so a new record is built, and the
        // id that save returns, for example 12, becomes the selection.
        if (mId > 0) {
            mDevice.displayName = mDeviceName.getText();
            mDevice.sipUri = mSipUri.getText();
            mDevice.dtmf1 = mDtmf1.getText();
            mDevice.dtmf2 = mDtmf2.getText();
            mDevice.dtmf3 = mDtmf3.getText();
            mDevice.dtmf4 = mDtmf4.getText();
            mDevice.save();
            mSelectedId = -1;
        } else {
            ProxyDevice device = new ProxyDevice().set(mDeviceName.getText(), mSipUri.getText(), mDtmf1.getText(), mDtmf2.getText(), mDtmf3.getText(), mDtmf4.getText(), true);
            // The new record is flagged visible and added before it is saved.
            device.setDeviceVisible(true);
            device.setDeviceAdd(true);
            mSelectedId = device.save();
            Log.d("Save proxy device to database: " + mSelectedId);
        }

        // Posted after either path, so bus subscribers hear about both edits and inserts.
        App.get().getBusProvider().post(new ChangeDevice());
    }

    @Override
    public boolean onBackButtonPressed() {
       return false;
    }
}
