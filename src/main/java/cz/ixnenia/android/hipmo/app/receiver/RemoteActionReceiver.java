/*
 * Receives remote-control broadcasts and answers each request with a reply broadcast sent through
 * App.get().sendActionBroadcast. onReceive dispatches on the intent action to a handler that reads
 * or changes the stored device records (through ActiveAndroid Select queries and model
 * save/delete), the app settings, the call manager or the event bus. Device query handlers share
 * getDevicesData, which packs all matching devices into aligned string arrays, and most handlers
 * report field errors through addError as extras on the reply. Incoming reply and broadcast
 * actions are only logged, and several handlers defer work with a Handler tied to the thread
 * running onReceive.
 */
package cz.ixnenia.android.hipmo.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.activeandroid.query.Select;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.MainActivity;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.database.model.Device;
import cz.ixnenia.android.hipmo.app.database.model.HeliosDevice;
import cz.ixnenia.android.hipmo.app.database.model.IcuDevice;
import cz.ixnenia.android.hipmo.app.database.model.ProxyDevice;
import cz.ixnenia.android.hipmo.app.net.rest.HeliosApiManagerFactory;
import cz.ixnenia.android.hipmo.app.net.rest.HeliosRestApiCallback;
import cz.ixnenia.android.hipmo.app.net.rest.HeliosRestApiManager;
import cz.ixnenia.android.hipmo.app.net.rest.models.ResultBase;
import cz.ixnenia.android.hipmo.app.net.rest.models.SwitchCtrl;
import cz.ixnenia.android.hipmo.app.otto.Call;
import cz.ixnenia.android.hipmo.app.otto.MoveToBackground;
import cz.ixnenia.android.utils.Log;
import cz.ixnenia.android.utils.regex.AlphabetNumberValidator;
import cz.ixnenia.android.utils.regex.DomainValidator;
import cz.ixnenia.android.utils.regex.DtmfValidator;
import cz.ixnenia.android.utils.regex.EmptyValidator;
import cz.ixnenia.android.utils.regex.PortValidator;
import cz.ixnenia.android.utils.regex.SpaceValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.linphone.core.LinphoneCall;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RemoteActionReceiver extends BroadcastReceiver
{
	/**
	 * Every request and reply action shares this prefix, so the full action string is the prefix
	 * followed by the constant's own name.
	 */
	public static final String BASE_ACTION = "cz.nn.helios_mobile.intent.";

	public static final String ACTION_PUT_SETTINGS = BASE_ACTION + "ACTION_PUT_SETTINGS";

	public static final String ACTION_GET_SETTINGS = BASE_ACTION + "ACTION_GET_SETTINGS";

	public static final String ACTION_PUT_DEVICES_RESPONSE = BASE_ACTION + "ACTION_PUT_DEVICES_RESPONSE";

	public static final String ACTION_CALL_TERMINATE = BASE_ACTION + "ACTION_CALL_TERMINATE";

	public static final String ACTION_OPEN_HIP_DOOR = BASE_ACTION + "ACTION_OPEN_HIP_DOOR";

	public static final String ACTION_APP_MINIMIZE = BASE_ACTION + "ACTION_APP_MINIMIZE";

	public static final String ACTION_GET_STATE = BASE_ACTION + "ACTION_GET_STATE";

	public static final String ACTION_CALL = BASE_ACTION + "ACTION_CALL";

	public static final String ACTION_GET_DEVICE = BASE_ACTION + "ACTION_GET_DEVICE";

	public static final String ACTION_DELETE_DEVICE = BASE_ACTION + "ACTION_DELETE_DEVICE";

	public static final String ACTION_UPDATE_DEVICE_NAME = BASE_ACTION + "ACTION_UPDATE_DEVICE_NAME";

	public static final String ACTION_PUT_PROXY_DEVICE = BASE_ACTION + "ACTION_PUT_PROXY_DEVICE";

	public static final String ACTION_UPDATE_PROXY_DEVICE = BASE_ACTION + "ACTION_UPDATE_PROXY_DEVICE";

	public static final String ACTION_PUT_DEVICES = BASE_ACTION + "ACTION_PUT_DEVICES";

	public static final String ACTION_GET_ALL_DEVICES = BASE_ACTION + "ACTION_GET_ALL_DEVICES";

	public static final String ACTION_GET_ADD_DEVICES = BASE_ACTION + "ACTION_GET_ADD_DEVICES";

	public static final String ACTION_PUT_SETTINGS_RESPONSE = BASE_ACTION + "ACTION_PUT_SETTINGS_RESPONSE";

	public static final String BROADCAST_SETTINGS = BASE_ACTION + "BROADCAST_SETTINGS";

	public static final String BROADCAST_ADD_DEVICES = BASE_ACTION + "BROADCAST_ADD_DEVICES";

	public static final String BROADCAST_ALL_DEVICES = BASE_ACTION + "BROADCAST_ALL_DEVICES";

	public static final String BROADCAST_DEVICE = BASE_ACTION + "BROADCAST_DEVICE";

	public static final String BROADCAST_STATE = BASE_ACTION + "BROADCAST_STATE";

	public static final String ACTION_CALL_TERMINATE_RESPONSE = BASE_ACTION + "ACTION_CALL_TERMINATE_RESPONSE";

	public static final String ACTION_OPEN_HIP_DOOR_RESPONSE = BASE_ACTION + "ACTION_OPEN_HIP_DOOR_RESPONSE";

	public static final String ACTION_APP_MINIMIZE_RESPONSE = BASE_ACTION + "ACTION_APP_MINIMIZE_RESPONSE";

	public static final String ACTION_CALL_RESPONSE = BASE_ACTION + "ACTION_CALL_RESPONSE";

	public static final String ACTION_PUT_PROXY_DEVICE_RESPONSE = BASE_ACTION + "ACTION_PUT_PROXY_DEVICE_RESPONSE";

	public static final String ACTION_UPDATE_PROXY_DEVICE_RESPONSE = BASE_ACTION + "ACTION_UPDATE_PROXY_DEVICE_RESPONSE";

	public static final String ACTION_DELETE_DEVICE_RESPONSE = BASE_ACTION + "ACTION_DELETE_DEVICE_RESPONSE";

	public static final String ACTION_UPDATE_DEVICE_NAME_RESPONSE = BASE_ACTION + "ACTION_UPDATE_DEVICE_NAME_RESPONSE";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Log.dc("Remote action receiver: " + action);

		// The delivered intent must carry an action, because a switch on a null String throws
		// NullPointerException. An action that matches no case is ignored.
		switch (action)
		{
			// The settings are applied and the reply is sent synchronously inside
			// processActionPutSettings. App.reset then runs one second later, so the reply has
			// already been handed to sendActionBroadcast before the reset.
			case ACTION_PUT_SETTINGS:
				processActionPutSettings(context, intent);
				// A Handler built without a Looper binds to the looper of the thread running
				// onReceive, so the reset runs on that same thread.
				Handler h = new Handler();
				h.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						App.get().reset();
					}
				}, 1000);
				break;

			case ACTION_GET_SETTINGS:
				processActionGetSettings(context, intent);
				break;

			case ACTION_PUT_DEVICES:
				processActionPutDevices(context, intent);
				break;

			case ACTION_GET_ALL_DEVICES:
				processActionGetAllDevices(context, intent);
				break;

			case ACTION_GET_ADD_DEVICES:
				processActionGetAddDevices(context, intent);
				break;

			case ACTION_GET_DEVICE:
				processActionGetDeviceByUuid(context, intent);
				break;

			case ACTION_DELETE_DEVICE:
				processActionDeleteDevice(context, intent);
				break;

			case ACTION_PUT_PROXY_DEVICE:
				processActionPutProxyDevice(context, intent);
				break;

			case ACTION_UPDATE_PROXY_DEVICE:
				processActionUpdateProxyDevice(context, intent);
				break;

			case ACTION_UPDATE_DEVICE_NAME:
				processActionUpdateDeviceName(context, intent);
				break;

			case ACTION_GET_STATE:
				processActionState(context, intent);
				break;

			case ACTION_CALL:
				processActionCall(context, intent);
				break;

			case ACTION_CALL_TERMINATE:
				processActionCallTerminate(context, intent);
				break;

			case ACTION_OPEN_HIP_DOOR:
				processActionOpenHipDoor(context, intent);
				break;

			case ACTION_APP_MINIMIZE:
				processActionMinimizeApp(context, intent);
				break;

			// The remaining cases are actions this class itself sends as replies. When they arrive
			// here, only their extras are written to the log, through bundle2string.
			case BROADCAST_ALL_DEVICES:
				Log.d("BROADCAST_ALL_DEVICES " + bundle2string(intent.getExtras()));
				break;

			case BROADCAST_SETTINGS:
				// settings carry passwords, so only the keys are logged
				Log.d("BROADCAST_ALL_DEVICES " + (intent.getExtras() != null ? intent.getExtras().keySet() : null));
				break;

			case BROADCAST_ADD_DEVICES:
				Log.d("BROADCAST_ALL_DEVICES " + bundle2string(intent.getExtras()));
				break;

			case BROADCAST_STATE:
				Log.d("BROADCAST_ALL_DEVICES " + bundle2string(intent.getExtras()));
				break;

			case ACTION_PUT_SETTINGS_RESPONSE:
				Log.d("ACTION_PUT_SETTINGS_RESPONSE " + bundle2string(intent.getExtras()));
				break;

			case ACTION_PUT_DEVICES_RESPONSE:
				Log.d("ACTION_PUT_DEVICES_RESPONSE " + bundle2string(intent.getExtras()));
				break;

			case ACTION_APP_MINIMIZE_RESPONSE:
				Log.d("ACTION_APP_MINIMIZE_RESPONSE " + bundle2string(intent.getExtras()));
				break;

			case ACTION_CALL_RESPONSE:
				Log.d("ACTION_CALL_RESPONSE " + bundle2string(intent.getExtras()));
				break;

			case ACTION_CALL_TERMINATE_RESPONSE:
				Log.d("ACTION_CALL_TERMINATE_RESPONSE " + bundle2string(intent.getExtras()));
				break;

			case ACTION_PUT_PROXY_DEVICE_RESPONSE:
				Log.d("ACTION_PUT_PROXY_DEVICE_RESPONSE " + bundle2string(intent.getExtras()));
				break;

			case ACTION_UPDATE_PROXY_DEVICE_RESPONSE:
				Log.d("ACTION_UPDATE_PROXY_DEVICE_RESPONSE " + bundle2string(intent.getExtras()));
				break;

			case ACTION_DELETE_DEVICE_RESPONSE:
				Log.d("ACTION_DELETE_PROXY_DEVICE_RESPONSE " + bundle2string(intent.getExtras()));
				break;

			case ACTION_UPDATE_DEVICE_NAME_RESPONSE:
				Log.d("ACTION_UPDATE_DEVICE_NAME_RESPONSE " + bundle2string(intent.getExtras()));
				break;

			case ACTION_OPEN_HIP_DOOR_RESPONSE:
				Log.d("ACTION_OPEN_HIP_DOOR_RESPONSE " + bundle2string(intent.getExtras()));
				break;
		}
	}

	/**
	 * Builds a new ProxyDevice from the request extras, with false as the last argument to set,
	 * and validates it before saving. Every check runs with no early exit, so one reply can carry
	 * several error extras keyed by field name. The reply is always sent, and device_uuid is
	 * present only when the device was saved, which is how a caller tells success. For example, a
	 * name of "Ab" and a null dtmf_3 yield two extras: "device_name" and "dtmf_3" => "Invalid dtmf
	 * 3 code".
	 */
	private void processActionPutProxyDevice(Context context, Intent intent)
	{
		Intent responseIntent = new Intent();
		responseIntent.setAction(ACTION_PUT_PROXY_DEVICE_RESPONSE);

		boolean success = true;
		ProxyDevice proxyDevice = new ProxyDevice()
				.set(intent.getStringExtra("device_name"), intent.getStringExtra("sip_uri"), intent.getStringExtra("dtmf_1"),
						intent.getStringExtra("dtmf_2"), intent.getStringExtra("dtmf_3"), intent.getStringExtra("dtmf_4"), false);

		// The name must be non-null, accepted by EmptyValidator and between 3 and 30 characters
		// long. For example, a 31-character name is rejected with this same message.
		if (proxyDevice.displayName == null || !new EmptyValidator().validate(proxyDevice.displayName) || proxyDevice.displayName.length() > 30 || proxyDevice.displayName.length() < 3)
		{
			addError(responseIntent, "device_name", "Proxy device name can't be empty.");
			success = false;
		}

		String dtmfs[] = { proxyDevice.dtmf1, proxyDevice.dtmf2, proxyDevice.dtmf3, proxyDevice.dtmf4 };
		// The index runs from 0 to 3, but the error key uses i+1, so the keys dtmf_1 to dtmf_4
		// match the request extra names.
		for (int i = 0; i < dtmfs.length; i++) {
			if (dtmfs[i] == null || !new DtmfValidator().validate(dtmfs[i])) {
				addError(responseIntent, "dtmf_" + (i+1), "Invalid dtmf " + (i+1) + " code");
				success = false;
			}
		}

		if (success) {
			// A device created here is made visible before its first save, so the row is stored
			// already visible.
			proxyDevice.setDeviceVisible(true); // after create new device - set this device to visible.
			proxyDevice.save();
			responseIntent.putExtra("device_uuid", proxyDevice.getDeviceUuid());
		}

		App.get().sendActionBroadcast(responseIntent);
	}

	/**
	 * Loads an existing ProxyDevice by device_uuid and overwrites its fields with the request
	 * values, passing its own stored isDeviceAdd flag so that the flag is kept. A null uuid skips
	 * the query entirely. A missing device sends a reply with only an "error" extra and returns at
	 * once. Validation matches processActionPutProxyDevice, and on failure the changes made to the
	 * object in memory are not saved.
	 */
	private void processActionUpdateProxyDevice(Context context, Intent intent) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(ACTION_UPDATE_PROXY_DEVICE_RESPONSE);

		boolean success = true;
		String device_uuid = intent.getStringExtra("device_uuid");

		ProxyDevice proxyDevice = device_uuid == null ? null : new Select().from(ProxyDevice.class).where("deviceUuid = ? ", device_uuid).executeSingle();
		if (proxyDevice == null) {
			addError(responseIntent, "error", "Device not found.");
			App.get().sendActionBroadcast(responseIntent);
			return;
		}

		proxyDevice.set(intent.getStringExtra("device_name"), intent.getStringExtra("sip_uri"), intent.getStringExtra("dtmf_1"),
						intent.getStringExtra("dtmf_2"), intent.getStringExtra("dtmf_3"), intent.getStringExtra("dtmf_4"), proxyDevice.isDeviceAdd());

		if (proxyDevice.displayName == null || !new EmptyValidator().validate(proxyDevice.displayName) || proxyDevice.displayName.length() > 30 || proxyDevice.displayName.length() < 3)
		{
			addError(responseIntent, "device_name", "Proxy device name can't be empty.");
			success = false;
		}

		String dtmfs[] = { proxyDevice.dtmf1, proxyDevice.dtmf2, proxyDevice.dtmf3, proxyDevice.dtmf4 };
		for (int i = 0; i < dtmfs.length; i++) {
			if (dtmfs[i] == null || !new DtmfValidator().validate(dtmfs[i])) {
				addError(responseIntent, "dtmf_" + (i+1), "Invalid dtmf " + (i+1) + " code");
				success = false;
			}
		}

		if (success) {
			proxyDevice.save();
			responseIntent.putExtra("device_uuid", proxyDevice.getDeviceUuid());
		}

		App.get().sendActionBroadcast(responseIntent);
	}

	/**
	 * Sets the display name on any row with this uuid in the HeliosDevice, IcuDevice and
	 * ProxyDevice tables, trying all three tables independently. executeSingle yields null when no
	 * row matches, so setDisplayName then throws and the catch only logs it. response_code ends as
	 * 0 if at least one table held the uuid, and -1 otherwise. The name itself is not validated
	 * here.
	 */
	private void processActionUpdateDeviceName(Context context, Intent intent) {
		int response_code = -1;

		String device_uuid = intent.getStringExtra("device_uuid");
		String device_display_name = intent.getStringExtra("display_name");

		try {
			HeliosDevice rDevice = new Select().from(HeliosDevice.class).where("deviceUuid = ? ", device_uuid).executeSingle();
			rDevice.setDisplayName(device_display_name);
			rDevice.save();
			response_code = 0;
		} catch (Exception e) {
			Log.d(e.toString());
		}

		try {
			IcuDevice rDevice = new Select().from(IcuDevice.class).where("deviceUuid = ? ", device_uuid).executeSingle();
			rDevice.setDisplayName(device_display_name);
			rDevice.save();
			response_code = 0;
		} catch (Exception e) {
			Log.d(e.toString());
		}

		try {
			ProxyDevice rDevice = new Select().from(ProxyDevice.class).where("deviceUuid = ? ", device_uuid).executeSingle();
			rDevice.setDisplayName(device_display_name);
			rDevice.save();
			response_code = 0;
		} catch (Exception e) {
			Log.d(e.toString());
		}

		Intent responseIntent = new Intent();
		responseIntent.setAction(ACTION_UPDATE_DEVICE_NAME_RESPONSE);
		responseIntent.putExtra("response_code", response_code);
		App.get().sendActionBroadcast(responseIntent);
	}

	/**
	 * Deletes the uuid from all three device tables, using the same per-table try/catch pattern as
	 * the name update, where a missing row is only logged. A null or empty uuid skips every query,
	 * so the reply then carries response_code -1.
	 */
	private void processActionDeleteDevice(Context context, Intent intent) {
		int response_code = -1;

		String device_uuid = intent.getStringExtra("device_uuid");

		if (device_uuid != null && device_uuid.length() > 0) {
			try {
				HeliosDevice rDevice = new Select().from(HeliosDevice.class).where("deviceUuid = ? ", device_uuid).executeSingle();
				rDevice.delete();
				response_code = 0;
			} catch (Exception e) {
				Log.d(e.toString());
			}

			try {
				IcuDevice rDevice = new Select().from(IcuDevice.class).where("deviceUuid = ? ", device_uuid).executeSingle();
				rDevice.delete();
				response_code = 0;
			} catch (Exception e) {
				Log.d(e.toString());
			}

			try {
				ProxyDevice rDevice = new Select().from(ProxyDevice.class).where("deviceUuid = ? ", device_uuid).executeSingle();
				rDevice.delete();
				response_code = 0;
			} catch (Exception e) {
				Log.d(e.toString());
			}
		}

		Intent responseIntent = new Intent();
		responseIntent.setAction(ACTION_DELETE_DEVICE_RESPONSE);
		responseIntent.putExtra("response_code", response_code);
		App.get().sendActionBroadcast(responseIntent);
	}

	/**
	 * Sets or clears the deviceAdd flag for each uuid in the optional add_devices and
	 * remove_devices string arrays. Each uuid is looked up in HeliosDevice, then IcuDevice, then
	 * ProxyDevice, and the first table that has it wins. The counts include only the uuids that
	 * were found, so duplicates count each time. For example, add ["a","a","x"], where "a" exists
	 * and "x" does not, gives devices_added_count 2.
	 */
	private void processActionPutDevices(Context context, Intent intent)
	{
		Intent responseIntent = new Intent();
		responseIntent.setAction(ACTION_PUT_DEVICES_RESPONSE);

		int devicesAdded = 0;
		int devicesRemoved = 0;

		if (intent.getExtras() != null && intent.getExtras().containsKey("add_devices"))
		{
			for (String deviceUuid : intent.getStringArrayExtra("add_devices"))
			{
				Device device = new Select().from(HeliosDevice.class).where("deviceUuid = ? ", deviceUuid).executeSingle();

				if (device == null)
				{
					device = new Select().from(IcuDevice.class).where("deviceUuid = ? ", deviceUuid).executeSingle();
				}

				if (device == null)
				{
					device = new Select().from(ProxyDevice.class).where("deviceUuid = ? ", deviceUuid).executeSingle();
				}

				if (device != null)
				{
					device.setDeviceAdd(true);
					device.save();

					devicesAdded++;
				}
			}
		}

		// Removal runs after addition, so a uuid listed in both arrays ends with deviceAdd false.
		if (intent.getExtras() != null && intent.getExtras().containsKey("remove_devices"))
		{
			for (String deviceUuid : intent.getStringArrayExtra("remove_devices"))
			{
				Device device = new Select().from(HeliosDevice.class).where("deviceUuid = ? ", deviceUuid).executeSingle();

				if (device == null)
				{
					device = new Select().from(IcuDevice.class).where("deviceUuid = ? ", deviceUuid).executeSingle();
				}

				if (device == null)
				{
					device = new Select().from(ProxyDevice.class).where("deviceUuid = ? ", deviceUuid).executeSingle();
				}

				if (device != null)
				{
					device.setDeviceAdd(false);
					device.save();

					devicesRemoved++;
				}
			}
		}

		responseIntent.putExtra("devices_added_count", devicesAdded);
		responseIntent.putExtra("devices_removed_count", devicesRemoved);
		App.get().sendActionBroadcast(responseIntent);
	}

	/**
	 * Reports every stored device of all three types, with no filter, as a BROADCAST_ALL_DEVICES
	 * broadcast.
	 */
	private void processActionGetAllDevices(Context context, Intent intent)
	{
		List<HeliosDevice> heliosDevices = new Select().from(HeliosDevice.class).execute();
		List<IcuDevice> icuDevices = new Select().from(IcuDevice.class).execute();
		List<ProxyDevice> proxyDevices = new Select().from(ProxyDevice.class).execute();

		Intent intentSend = new Intent();
		getDevicesData(heliosDevices, icuDevices, proxyDevices, intentSend);

		intentSend.setAction(BROADCAST_ALL_DEVICES);
		App.get().sendActionBroadcast(intentSend);
	}

	/**
	 * Reports only rows whose DeviceAdd column is 1, which is the flag set by
	 * processActionPutDevices.
	 */
	private void processActionGetAddDevices(Context context, Intent intent)
	{
		List<HeliosDevice> heliosDevices = new Select().from(HeliosDevice.class).where("DeviceAdd = ?", 1).execute();
		List<IcuDevice> icuDevices = new Select().from(IcuDevice.class).where("DeviceAdd = ?", 1).execute();
		List<ProxyDevice> proxyDevices = new Select().from(ProxyDevice.class).where("DeviceAdd = ?", 1).execute();

		Intent intentSend = new Intent();
		getDevicesData(heliosDevices, icuDevices, proxyDevices, intentSend);

		intentSend.setAction(BROADCAST_ADD_DEVICES);
		App.get().sendActionBroadcast(intentSend);
	}

	/**
	 * A missing device_uuid is replaced by an empty string before the queries, so each query
	 * always receives a non-null argument. When no device matches, the broadcast carries arrays of
	 * length zero.
	 */
	private void processActionGetDeviceByUuid(Context context, Intent intent)
	{
		String deviceUuid = intent.getStringExtra("device_uuid");
		if (deviceUuid == null)
			deviceUuid = "";
		List<HeliosDevice> heliosDevices = new Select().from(HeliosDevice.class).where("deviceUuid = ? ", deviceUuid).execute();
		List<IcuDevice> icuDevices = new Select().from(IcuDevice.class).where("deviceUuid = ? ", deviceUuid).execute();
		List<ProxyDevice> proxyDevices = new Select().from(ProxyDevice.class).where("deviceUuid = ? ", deviceUuid).execute();

		Intent intentSend = new Intent();
		getDevicesData(heliosDevices, icuDevices, proxyDevices, intentSend);

		intentSend.setAction(BROADCAST_DEVICE);
		App.get().sendActionBroadcast(intentSend);
	}

	/**
	 * Fills ten aligned string arrays in which index i across all of them describes the same
	 * device. The order is every HeliosDevice, then every IcuDevice, then every ProxyDevice, and
	 * each loop adds to every list so the indices stay aligned. For example, 2 Helios devices and
	 * 1 proxy give arrays of length 3 with the proxy at index 2. Fields a type lacks are filled
	 * with "": dtmf values for non-proxy devices and the serial number for proxies.
	 */
	private void getDevicesData(List<HeliosDevice> heliosDevices, List<IcuDevice> icuDevices, List<ProxyDevice> proxyDevices, Intent intentSend)
	{
		ArrayList<String> deviceUuids = new ArrayList<String>();
		ArrayList<String> deviceTypes = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> sipUris = new ArrayList<String>();
		ArrayList<String> ips = new ArrayList<String>();

		ArrayList<String> dtmfs1 = new ArrayList<String>();
		ArrayList<String> dtmfs2 = new ArrayList<String>();
		ArrayList<String> dtmfs3 = new ArrayList<String>();
		ArrayList<String> dtmfs4 = new ArrayList<String>();

		ArrayList<String> serialNumbers = new ArrayList<String>();

		for (HeliosDevice device : heliosDevices)
		{
			deviceUuids.add(device.getDeviceUuid());
			deviceTypes.add(device.getDeviceType().toString());
			names.add(device.getDisplayName());
			// Helios and ICU devices report getSipForCall as their sip_uri, while proxies report
			// getSip.
			sipUris.add(device.getSipForCall());
			ips.add(device.getIpAddress());
			serialNumbers.add(device.getSerialNumber());

			dtmfs1.add("");
			dtmfs2.add("");
			dtmfs3.add("");
			dtmfs4.add("");
		}

		for (IcuDevice device : icuDevices)
		{
			deviceUuids.add(device.getDeviceUuid());
			deviceTypes.add(device.getDeviceType().toString());
			names.add(device.getDisplayName());
			sipUris.add(device.getSipForCall());
			ips.add(device.getIpAddress());
			serialNumbers.add(device.getSerialNumber());

			dtmfs1.add("");
			dtmfs2.add("");
			dtmfs3.add("");
			dtmfs4.add("");
		}

		for (ProxyDevice device : proxyDevices)
		{
			deviceUuids.add(device.getDeviceUuid());
			deviceTypes.add(device.getDeviceType().toString());
			names.add(device.getDisplayName());
			sipUris.add(device.getSip());
			ips.add(device.getIpAddress());
			serialNumbers.add("");

			dtmfs1.add(device.getDtmfById(0));
			dtmfs2.add(device.getDtmfById(1));
			dtmfs3.add(device.getDtmfById(2));
			dtmfs4.add(device.getDtmfById(3));
		}

		intentSend.putExtra("device_uuid", deviceUuids.toArray(new String[deviceUuids.size()]));
		intentSend.putExtra("device_type", deviceTypes.toArray(new String[deviceTypes.size()]));
		intentSend.putExtra("display_name", names.toArray(new String[names.size()]));
		intentSend.putExtra("sip_uri", sipUris.toArray(new String[sipUris.size()]));
		intentSend.putExtra("ip", ips.toArray(new String[ips.size()]));
		intentSend.putExtra("serial_number", serialNumbers.toArray(new String[serialNumbers.size()]));

		intentSend.putExtra("dtmf_1", dtmfs1.toArray(new String[dtmfs1.size()]));
		intentSend.putExtra("dtmf_2", dtmfs2.toArray(new String[dtmfs2.size()]));
		intentSend.putExtra("dtmf_3", dtmfs3.toArray(new String[dtmfs3.size()]));
		intentSend.putExtra("dtmf_4", dtmfs4.toArray(new String[dtmfs4.size()]));

		Log.dc("Get add device " + deviceUuids.toString());
	}

	/**
	 * Reports the current call state as the enum's toString under call_state. Any exception from
	 * the call manager is swallowed, and a null state is reported as CallReleased, so the reply
	 * always carries a value.
	 */
	private void processActionState(Context context, Intent intent)
	{
		Intent intentSend = new Intent();
		intentSend.setAction(BROADCAST_STATE);

		LinphoneCall.State callState = null;
		try
		{
			callState = App.get().getCallManager().getState();
		}
		catch (Exception e)
		{
		}

		if (callState == null)
			callState = LinphoneCall.State.CallReleased;

		intentSend.putExtra("call_state", callState.toString());
		App.get().sendActionBroadcast(intentSend);
	}

	private void processActionCallTerminate(Context context, Intent intent)
	{
		// The reply sets terminate_request_sent to true unconditionally after this call returns.
		// It does not reflect whether any call was active.
		App.get().getCallManager().terminateAllCalls(false);

		Intent responseIntent = new Intent();
		responseIntent.setAction(ACTION_CALL_TERMINATE_RESPONSE);
		responseIntent.putExtra("terminate_request_sent", true);
		App.get().sendActionBroadcast(responseIntent);
	}

	/**
	 * Starts MainActivity first if its IS_STARTED flag is false, then takes a wake lock. A Call
	 * event is posted on the bus 2000 ms later, and the "sip" extra is read from the captured
	 * intent only at that moment. The reply is sent immediately, before the call event exists, so
	 * it confirms receipt only and not the outcome of the call.
	 */
	private void processActionCall(final Context context, final Intent intent)
	{
		if (!MainActivity.IS_STARTED)
		{
			MainActivity.startActivity(context, true);
		}

		App.get().acquireWakeLock();

		Handler h = new Handler();
		h.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				App.get().getBusProvider().post(new Call(intent.getStringExtra("sip")));
			}
		}, 2000);

		Intent responseIntent = new Intent();
		responseIntent.setAction(ACTION_CALL_RESPONSE);
		App.get().sendActionBroadcast(responseIntent);
	}

	private void processActionMinimizeApp(Context context, Intent intent)
	{
		// Only posts MoveToBackground on the bus. The reply is sent right away, whether or not
		// anything handled the event.
		App.get().getBusProvider().post(new MoveToBackground());
		Log.d("processActionMinimizeApp");
		Intent responseIntent = new Intent();
		responseIntent.setAction(ACTION_APP_MINIMIZE_RESPONSE);
		App.get().sendActionBroadcast(responseIntent);
	}

	/**
	 * Finds the HeliosDevice whose serialNumber equals the request's serial_number and sends it a
	 * "trigger" switch command, using switch_id with a default of 1. The loop does not break, so
	 * the last matching device wins. The reply is final because the asynchronous callback sends it
	 * later, either plain on success or with an "error" extra on failure. When no device matches,
	 * the "Device not found." reply is sent at once.
	 */
	private void processActionOpenHipDoor(Context context, Intent intent)
	{
		final Intent responseIntent = new Intent();
		responseIntent.setAction(ACTION_OPEN_HIP_DOOR_RESPONSE);

		HeliosRestApiManager heliosRestApiManager;
		HeliosDevice deviceSelect = null;

		List<HeliosDevice> heliosDevice = new Select().from(HeliosDevice.class).execute();
		for (HeliosDevice device : heliosDevice)
		{
			if (device.serialNumber.equals(intent.getStringExtra("serial_number")))
			{
				deviceSelect = device;
			}
		}

		if (deviceSelect != null)
		{
			heliosRestApiManager = HeliosApiManagerFactory.create(deviceSelect);
			heliosRestApiManager.switchCtrl(intent.getIntExtra("switch_id", 1), "trigger", new HeliosRestApiCallback<SwitchCtrl>()
			{
				@Override
				public void onSuccess(SwitchCtrl switchCtrl, Response response)
				{
					Log.d("CallVideoFragment SwitchCtrl open: " + switchCtrl.success);
					App.get().sendActionBroadcast(responseIntent);
				}

				@Override
				public void onFailure(Response response, RetrofitError error, ResultBase heliosError)
				{
					addError(responseIntent, "error", "Failed to control switch.");
					App.get().sendActionBroadcast(responseIntent);
				}
			});
		}
		else
		{
			addError(responseIntent, "error", "Device not found.");
			App.get().sendActionBroadcast(responseIntent);
		}
	}

	/**
	 * Applies each setting in one of two ways. Keys wrapped in containsKey checks are validated
	 * and are written only when valid, otherwise an error extra named after the key is added. All
	 * other keys are written unconditionally with a default, so a request that omits "volume"
	 * stores 50, and one that omits "autosnapshot" stores false. The reply carries only error
	 * extras and has no success flag. An invalid value leaves the previous setting unchanged.
	 */
	private void processActionPutSettings(Context context, Intent intent)
	{
		Intent responseIntent = new Intent();
		responseIntent.setAction(ACTION_PUT_SETTINGS_RESPONSE);
		Boolean isProxyEnabled = false;
		Boolean isMy2nProxyEnabled = false;

		if (intent.getExtras() != null)
		{
			if (intent.getExtras().containsKey("device_name"))
			{
				String deviceName = intent.getStringExtra("device_name");
				// The device name must be non-null, pass SpaceValidator and be between 3 and 30
				// characters long.
				if (deviceName != null && new SpaceValidator().validate(deviceName) && deviceName.length() <= 30 && deviceName.length() >= 3)
				{
					App.get().getSettings().setSetting("setting_icu_reg_name", deviceName);
				}
				else
				{
					addError(responseIntent, "device_name", "Invalid device name.");
				}
			}

			App.get().getSettings().setSetting("setting_launch_at_system_start", intent.getBooleanExtra("launch_at_system_start", false));
			App.get().getSettings().setSetting("setting_auto_snapshot", intent.getBooleanExtra("autosnapshot", false));
			App.get().getSettings().setSetting("setting_password", intent.getStringExtra("settings_password"));

			if (intent.getExtras().containsKey("helios_ip_group_auth"))
			{
				String hipAccessKey = intent.getStringExtra("helios_ip_group_auth");
				// The access key must pass AlphabetNumberValidator and be at most 10 characters
				// long.
				if (new AlphabetNumberValidator().validate(hipAccessKey) && hipAccessKey.length() <= 10 && hipAccessKey.length() >= 0)
				{
					App.get().getSettings().setSetting("setting_hip_access_key", hipAccessKey);
				}
				else
				{
					addError(responseIntent, "helios_ip_group_auth", "Invalid HIP access key.");
				}
			}

			App.get().getSettings().setSetting("setting_volume", intent.getIntExtra("volume", 50));
			App.get().getSettings().setSetting("setting_microphone_volume", intent.getIntExtra("microphone", 50));

			// The SIP proxy and my2n settings exclude each other, and the my2n block runs later.
			// If both extras are true, sip_proxy is first enabled with my2n turned off, and then
			// my2n_is_enabled turns my2n on and sip proxy off again, so my2n ends enabled.
			if (intent.getExtras().containsKey("sip_proxy"))
			{
				isProxyEnabled = intent.getBooleanExtra("sip_proxy", false);
				App.get().getSettings().setSetting("setting_sip_proxy_enabled", isProxyEnabled);

				// Disable my2n if sip_proxy is enabled
				if (isProxyEnabled)
				{
					App.get().getSettings().setMy2nProxyEnabled(false);
				}
			}

			if (intent.getExtras().containsKey("sip_proxy_name"))
			{
				String sipProxyName = intent.getStringExtra("sip_proxy_name");
				// The proxy display name must be accepted by EmptyValidator and be between 3 and
				// 20 characters long, a tighter upper limit than the device name's 30.
				if (sipProxyName != null && new EmptyValidator().validate(sipProxyName) && sipProxyName.length() <= 20 && sipProxyName.length() >= 3)
				{
					App.get().getSettings().setSetting("setting_proxy_display_name", sipProxyName);
				}
				else
				{
					addError(responseIntent, "sip_proxy_name", "Invalid sip proxy display name.");
				}
			}

			if (intent.getExtras().containsKey("sip_proxy_username"))
			{
				String sipProxyUsername = intent.getStringExtra("sip_proxy_username");
				if (!new SpaceValidator().validate(sipProxyUsername))
				{
					addError(responseIntent, "sip_proxy_username", "Invalid sip proxy username.");
				}
				else
				{
					App.get().getSettings().setSetting("setting_proxy_username", sipProxyUsername);
				}
			}

			App.get().getSettings().setSetting("setting_proxy_password", intent.getStringExtra("sip_proxy_passwd"));

			if (intent.getExtras().containsKey("sip_proxy_ip"))
			{
				String sipProxyIp = intent.getStringExtra("sip_proxy_ip");
				// An error is added only when EmptyValidator accepts the value and DomainValidator
				// rejects it. A value that EmptyValidator rejects is stored as it is.
				if (new EmptyValidator().validate(sipProxyIp) && !new DomainValidator().validate(sipProxyIp))
				{
					addError(responseIntent, "sip_proxy_ip", "Invalid sip proxy address.");
				}
				else
				{
					App.get().getSettings().setSetting("setting_sip_proxy", sipProxyIp);
				}
			}

			if (intent.getExtras().containsKey("sip_proxy_port"))
			{
				// The port arrives as an int and is turned into its decimal string only so
				// PortValidator can check it. It is then stored as the int, for example 5060 is
				// checked as "5060" and stored as 5060.
				String portAsString = Integer.toString(intent.getIntExtra("sip_proxy_port", 5060));
				if (!new PortValidator().validate(portAsString))
				{
					addError(responseIntent, "sip_proxy_port", "Invalid sip proxy port.");
				}
				else
				{
					App.get().getSettings().setSetting("setting_proxy_port", intent.getIntExtra("sip_proxy_port", 5060));
				}
			}

			if (intent.getExtras().containsKey("proxy_transport"))
			{
				String transportProtocol = intent.getStringExtra("proxy_transport");
				// The transport must equal one entry of the resource array exactly, as checked by
				// arrayContainsValue.
				if (!arrayContainsValue(context, R.array.proxy_trasport_type_value, transportProtocol))
				{
					addError(responseIntent, "proxy_transport", "Invalid Transport protocol.");
				}
				else
				{
					App.get().getSettings().setSetting("setting_proxy_transport", transportProtocol);
				}
			}

			if (intent.getExtras().containsKey("my2n_is_enabled"))
			{
				isMy2nProxyEnabled = intent.getBooleanExtra("my2n_is_enabled", false);
				App.get().getSettings().setMy2nProxyEnabled(isMy2nProxyEnabled);

				// Disable sip_proxy if my2n is enabled
				if (isMy2nProxyEnabled)
				{
					App.get().getSettings().setSetting("setting_sip_proxy_enabled", false);
				}
			}

			if (intent.getExtras().containsKey("my2n_proxy_username"))
			{
				String my2nProxyUsername = intent.getStringExtra("my2n_proxy_username");
				if (!new EmptyValidator().validate(my2nProxyUsername))
				{
					addError(responseIntent, "my2n_proxy_username", "Invalid my2n proxy address.");
				}
				else
				{
					App.get().getSettings().setMy2nSipUsername(my2nProxyUsername);
				}
			}

			if (intent.getExtras().containsKey("my2n_proxy_password"))
			{
				String my2nProxyPassword = intent.getStringExtra("my2n_proxy_password");
				if (!new EmptyValidator().validate(my2nProxyPassword))
				{
					addError(responseIntent, "my2n_proxy_password", "Invalid my2n proxy password.");
				}
				else
				{
					App.get().getSettings().setMy2nSipPassword(my2nProxyPassword);
				}
			}

			if (intent.getExtras().containsKey("cast"))
			{
				// The integer cast value is checked as a string against the allowed values and
				// stored as that same decimal string, for example 1 is checked as "1" and stored
				// as "1".
				String cast = Integer.toString(intent.getIntExtra("cast", 0));
				if (!arrayContainsValue(context, R.array.multicast_enabled_values, cast))
				{
					addError(responseIntent, "cast", "Invalid cast selected.");
				}
				else
				{
					App.get().getSettings().setSetting("video_multicast_enabled", "" + intent.getIntExtra("cast", 0));
				}
			}

			if (intent.getExtras().containsKey("video_deactivation"))
			{
				// The video deactivation value follows the same pattern: the int is validated as a
				// string against the resource array and stored as a decimal string.
				String deactivation = Integer.toString(intent.getIntExtra("video_deactivation", 0));
				if (!arrayContainsValue(context, R.array.video_deactivation_timeout_in_minute_values, deactivation))
				{
					addError(responseIntent, "video_deactivation", "Invalid video deactivation.");
				}
				else
				{
					App.get().getSettings().setSetting("video_deactivation_timeout", "" + intent.getIntExtra("video_deactivation", 2));
				}
			}

			// Unlike most booleans here, earlymedia defaults to true when the extra is absent.
			App.get().getSettings().setSetting("setting_earlymedia", intent.getBooleanExtra("earlymedia", true));
			App.get().getSettings().setSetting("call_recorder_enabled", intent.getBooleanExtra("recorder", false));
			App.get().getSettings().setCallRecorderInitTimeout(intent.getIntExtra("recorder_activation_timeout", 10000));
			App.get().getSettings().setCallRecorderSelectedTone(intent.getIntExtra("recorder_selected_tone", 0));

			App.get().getSettings().setSetting("door_button_enabled", intent.getBooleanExtra("door_button", false));
			App.get().getSettings().setSetting("door_button_logical_one", intent.getBooleanExtra("door_button_inverted_input_mode", false));
			App.get().getSettings().setSetting("door_button_used_input", intent.getStringExtra("door_button_used_input"));
			App.get().getSettings().setSetting("door_button_min_time", intent.getIntExtra("door_button_minimal_ring_time", 3));
			App.get().getSettings().setSetting("door_button_max_time", intent.getIntExtra("door_button_maximal_ring_time", 30));
			App.get().getSettings().setSetting("door_button_dnd_bypass", intent.getBooleanExtra("door_button_bypass_dnd_mode", false));

			// ext_ring_enabled is written only when its extra is present, while the ext_ring
			// settings around it are always overwritten with their defaults.
			if (intent.getExtras().containsKey("external_ring_notification"))
			{
				App.get().getSettings().setSetting("ext_ring_enabled", intent.getBooleanExtra("external_ring_notification", true));
			}

			// The inverted relay output defaults to true when absent, unlike the door button's
			// inverted input mode just above, which defaults to false.
			App.get().getSettings().setSetting("ext_ring_logical_one", intent.getBooleanExtra("external_ring_inverted_relay_output", true));
			App.get().getSettings().setSetting("ext_ring_used_input", intent.getStringExtra("external_ring_used_output"));
			App.get().getSettings().setSetting("ext_ring_min_time", intent.getIntExtra("external_ring_minimal_ring_time", 3));
			App.get().getSettings().setSetting("ext_ring_max_time", intent.getIntExtra("external_ring_maximal_ring_time", 30));
			App.get().getSettings().setSetting("ext_ring_dnd_bypass", intent.getBooleanExtra("external_ring_bypass_dnd_mode", false));

			// Both dnd_enabled and dnd_timeout must be present. If the timeout is not in the
			// allowed minute list, neither the flag nor the time is stored.
			if (intent.getExtras().containsKey("dnd_enabled") && intent.getExtras().containsKey("dnd_timeout"))
			{
				String dndTime = Integer.toString(intent.getIntExtra("dnd_timeout", 15));
				if (!arrayContainsValue(context, R.array.dnd_time_value_in_minute, dndTime))
				{
					addError(responseIntent, "dnd_timeout", "Invalid DND timeout.");
				}
				else
				{
					App.get().getSettings().setSetting("setting_dnd", intent.getBooleanExtra("dnd_enabled", false));
					App.get().getSettings().setSetting("setting_dnd_time", dndTime);
				}
			}

			// Night mode is written only when all four of its keys are present. Each day index
			// must appear in R.array.dnd_days_value, and the first invalid day stops the loop so
			// that nothing is stored. The HashSet removes duplicate days, for example [1,1,3] is
			// stored as {"1","3"}. The start and end times are written as longs directly through
			// the editor from getSettings().getSettings(), and the enabled flag is stored only
			// after the days.
			if (intent.getExtras().containsKey("dnd_night_enabled") && intent.getExtras().containsKey("dnd_night_start_time") && intent.getExtras().containsKey("dnd_night_end_time") && intent.getExtras().containsKey("dnd_night_days"))
			{
				boolean success = true;
				long startTime = intent.getLongExtra("dnd_night_start_time", 0);
				long endTime = intent.getLongExtra("dnd_night_end_time", 0);
				boolean enabled = intent.getBooleanExtra("dnd_night_enabled", false);
				int dndDays[] = intent.getIntArrayExtra("dnd_night_days");
				Set<String> dayStrings = new HashSet<String>();
				if (dndDays != null)
				{
					for (int day : dndDays) {
						String dayString = Integer.toString(day);
						if (!arrayContainsValue(context, R.array.dnd_days_value, dayString))
						{
							success = false;
							addError(responseIntent, "dnd_night_days", "Invalid DND days.");
							break;
						}
						else
						{
							dayStrings.add(dayString);
						}
					}
				}
				else
				{
					addError(responseIntent, "dnd_night_days", "Invalid DND days.");
					success = false;
				}

				if (success)
				{
					App.get().getSettings().getSettings().edit().putLong("setting_night_start_time", startTime).apply();
					App.get().getSettings().getSettings().edit().putLong("setting_night_end_time", endTime).apply();
					App.get().getSettings().setSetting("setting_night_days", dayStrings);

					App.get().getSettings().setSetting("setting_dnd_night_mode", enabled);
				}
			}
		}

		// The reply is always sent. When the request has no extras at all, it goes out with no
		// extras and nothing has been changed.
		App.get().sendActionBroadcast(responseIntent);
		Log.d("processActionPutSettings Response sent");
	}

	/**
	 * Sends every setting under the same extra names that processActionPutSettings reads, so a
	 * caller can change the values and send them back. Some values are converted to the type the
	 * put handler expects: logical-one ints become booleans through == 1, used inputs and outputs
	 * become strings, and multicast becomes 1 or 0 to match the "cast" values.
	 */
	private void processActionGetSettings(Context context, Intent intent)
	{
		Log.d("processActionGetSettings Start");
		Intent intentSend = new Intent();
		intentSend.setAction(BROADCAST_SETTINGS);
		intentSend.putExtra("device_name", App.get().getSettings().getSettingIcuRegName());
		intentSend.putExtra("launch_at_system_start", App.get().getSettings().isLaunchAfterStart());
		intentSend.putExtra("autosnapshot", App.get().getSettings().isAutoSnapshotEnabled());
		intentSend.putExtra("settings_password", App.get().getSettings().getSettingPassword());
		intentSend.putExtra("helios_ip_group_auth", App.get().getSettings().getHipAccessKey());
		intentSend.putExtra("volume", App.get().getSettings().getSettingVolume());
		intentSend.putExtra("microphone", App.get().getSettings().getSettingMicVolume());
		intentSend.putExtra("sip_proxy", App.get().getSettings().isSipProxyEnabled());
		intentSend.putExtra("sip_proxy_name", App.get().getSettings().getSipProxySettings().getDisplayName());
		intentSend.putExtra("sip_proxy_username", App.get().getSettings().getSipProxySettings().getUsername());
		intentSend.putExtra("sip_proxy_passwd", App.get().getSettings().getSipProxySettings().getPassword());
		intentSend.putExtra("sip_proxy_ip", App.get().getSettings().getSipProxySettings().getSipProxy());
		intentSend.putExtra("sip_proxy_port", App.get().getSettings().getSipProxySettings().getPort());
		intentSend.putExtra("proxy_transport", App.get().getSettings().getProxyTransport());
		intentSend.putExtra("my2n_is_enabled", App.get().getSettings().isMy2nProxyEnabled());
		intentSend.putExtra("my2n_proxy_username", App.get().getSettings().getMy2nSipUsername());
		intentSend.putExtra("my2n_proxy_password", App.get().getSettings().getMy2nSipPassword());

		intentSend.putExtra("cast", App.get().getSettings().isMulticastEnabled() ? 1 : 0);
		intentSend.putExtra("video_deactivation", App.get().getSettings().getSettingVideoDeactivationTimeout());
		intentSend.putExtra("earlymedia", App.get().getSettings().isEarlyMediaEnabled());
		intentSend.putExtra("recorder", App.get().getSettings().isCallRecorderEnabled());
		intentSend.putExtra("recorder_activation_timeout", App.get().getSettings().getCallRecorderInitTimeout());
		intentSend.putExtra("recorder_selected_tone", App.get().getSettings().getCallRecorderSelectedTone());

		intentSend.putExtra("door_button", App.get().getSettings().isDoorButtonEnabled());
		intentSend.putExtra("door_button_inverted_input_mode", App.get().getSettings().getDoorButtonLogicalOne() == 1);
		intentSend.putExtra("door_button_used_input", Integer.toString(App.get().getSettings().getDoorButtonUsedInput()));
		intentSend.putExtra("door_button_minimal_ring_time", App.get().getSettings().getDoorButtonMinTime());
		intentSend.putExtra("door_button_maximal_ring_time", App.get().getSettings().getDoorButtonMaxTime());
		intentSend.putExtra("door_button_bypass_dnd_mode", App.get().getSettings().isDoorButtonDndBypass());

		intentSend.putExtra("external_ring_notification", App.get().getSettings().isExtRingEnabled());
		intentSend.putExtra("external_ring_inverted_relay_output", App.get().getSettings().getExtLogicalOne() == 1);
		intentSend.putExtra("external_ring_used_output", Integer.toString(App.get().getSettings().getExtRingUsedInput()));
		intentSend.putExtra("external_ring_minimal_ring_time", App.get().getSettings().getExtRingMinTime());
		intentSend.putExtra("external_ring_maximal_ring_time", App.get().getSettings().getExtRingMaxTime());
		intentSend.putExtra("external_ring_bypass_dnd_mode", App.get().getSettings().isExtRingDndBypass());

		intentSend.putExtra("dnd_enabled", App.get().getSettings().isDndEnabled());
		intentSend.putExtra("dnd_timeout", App.get().getSettings().getDndTimeout());

		// The stored night days are a set of decimal strings, turned here into an int array. The
		// array follows the set's iteration order and is not sorted.
		Set<String> daysStringIndexes = App.get().getSettings().getNightModeDays();
		int dayIndices[] = new int[daysStringIndexes.size()];
		int i = 0;
		for (String dayIndex : daysStringIndexes)
		{
			dayIndices[i++] = Integer.valueOf(dayIndex);
		}

		intentSend.putExtra("dnd_night_enabled", App.get().getSettings().isNightModeEnabled());
		intentSend.putExtra("dnd_night_start_time", App.get().getSettings().getNightModeStartTime());
		intentSend.putExtra("dnd_night_end_time", App.get().getSettings().getNightModeEndTime());
		intentSend.putExtra("dnd_night_days", dayIndices);

		App.get().sendActionBroadcast(intentSend);
		Log.d("processActionGetSettings Stop");
	}

	/**
	 * Returns null for a null bundle, and otherwise each key and value in the form "Bundle{ a =>
	 * 1; }Bundle". An empty bundle gives "Bundle{ }Bundle".
	 */
	public static String bundle2string(Bundle bundle)
	{
		if (bundle == null)
		{
			return null;
		}
		String string = "Bundle{";
		for (String key : bundle.keySet())
		{
			string += " " + key + " => " + bundle.get(key) + ";";
		}
		string += " }Bundle";
		return string;
	}

	/**
	 * Reports whether value exactly equals an entry of the string-array resource, using a
	 * case-sensitive equals. A null value never matches, because item.equals(null) is false. For
	 * example, "15" matches an array holding "5","15","30".
	 */
	private boolean arrayContainsValue(Context context, int resource, String value)
	{
		boolean found = false;
		String values[] = context.getResources().getStringArray(resource);
		for(String item : values) {
			if(item.equals(value)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Logs the message at error level and stores it on the reply under the field name. A second
	 * error for the same key replaces the first, which is why the dtmf checks use distinct keys
	 * from dtmf_1 to dtmf_4.
	 */
	private void addError(Intent intent, String type, String message)
	{
		Log.e(message);
		intent.putExtra(type, message);
	}
}
