/*
 * A single shared instance tracks the connection state of a remote proxy account, saves that state
 * as JSON in Settings and posts each change on the app's event bus. init restores the saved state
 * and registers for bus events; after that, onSipProxyStateChange moves a logged-in account
 * between LOGGED_IN and PROXY_REGISTERED. saveConfiguration and saveContacts store SIP settings
 * and phonebook entries parsed from JSON strings such as the body that apiCall returns. afterLogin
 * starts the periodic alarm, and afterLogout stops it and undoes the stored settings. init must
 * run before any state query, because mState stays null until then.
 */
package cz.ixnenia.android.hipmo.app.my2n;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.otto.Subscribe;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.adapter.DevicesAdapter;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.database.model.ProxyDevice;
import cz.ixnenia.android.hipmo.app.linphone.SipProxySettings;
import cz.ixnenia.android.hipmo.app.my2n.asyncHttp.ResponseData;
import cz.ixnenia.android.hipmo.app.my2n.otto.My2nConnState;
import cz.ixnenia.android.hipmo.app.my2n.otto.My2nEnabled;
import cz.ixnenia.android.hipmo.app.net.AuthHttpClient;
import cz.ixnenia.android.hipmo.app.net.rest.utils.DigestAuthenticator;
import cz.ixnenia.android.utils.Log;
import cz.ixnenia.android.utils.NetworkManager;
import cz.ixnenia.android.utils.net.dns.DnsResolver;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneCore;

public class My2nManager {
	/**
	 * Created eagerly when the class loads. The constructor's null check makes any second
	 * construction, e.g. through reflection, throw.
	 */
	private static final My2nManager sInstance = new My2nManager();

	// singleton impl. begin
	private My2nManager() {
		if (sInstance != null) {
			throw new IllegalStateException("Already instantiated");
		}
	}

	public static My2nManager getInstance() {
		return sInstance;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException("Cannot clone instance of this class");
	}

	// singleton impl. end

	// general = private properties
	private My2nConnState mState;

	// general = methods
	public synchronized void init() {
		String savedState = App.get().getSettings().getMy2nState();

		// A non-empty saved value is parsed back with Gson, and JSON that does not parse throws
		// from here.
		if (!"".equals(savedState)) {
			mState = new Gson().fromJson(savedState, My2nConnState.class);
		} else {
			mState = My2nConnState.INITIAL;
		}

		// Registration comes last, so bus events arrive only after mState is set.
		App.get().getBusProvider().register(this);
	}

	/**
	 * Re-applies stored settings. When the proxy is enabled it posts My2nEnabled(true) and reloads
	 * SIP registration, and when logged in it restarts the alarm.
	 */
	public void reloadProxyRegistration() {
		Context context = App.get().getApplicationContext();
		if (App.get().getSettings().isMy2nProxyEnabled()) {
			App.get().getBusProvider().post(new My2nEnabled(true));
			App.get().getCallManager().getSipProxy().reloadRegistration();
		}

		if (isLogged()) {
			afterLogin();
			// If no connection, set state to LOGGED_IN.
			if(!NetworkManager.getInstance().isNetworkConnected(context)) {
				setState(My2nConnState.LOGGED_IN);
			}
		}
	}

	/**
	 * The annotation stands before the doc comment but still applies to the method, so the bus
	 * calls it for each posted RegistrationState.
	 */
	@Subscribe
	/**
	 * Listens to the Sip connection state change. If we are already logged in
	 * my2n set my2n to registered
	 * 
	 * @param sipState
	 */
	public void onSipProxyStateChange(LinphoneCore.RegistrationState sipState) {
		// Any registration state other than RegistrationOk demotes a logged-in account to
		// LOGGED_IN. Outside the logged-in range, the state is left as it is.
		if (isLogged()) {
			if (sipState.equals(LinphoneCore.RegistrationState.RegistrationOk)) {
				setState(My2nConnState.PROXY_REGISTERED);
			} else {
				setState(My2nConnState.LOGGED_IN);
			}
		}
	}

	/**
	 * All fields are read before any Settings write, so a missing key raises JSONException and
	 * leaves the current SIP settings untouched, with only the hash cleared.
	 */
	public void saveConfiguration(String strConf) {
		try {
			JSONObject obj = new JSONObject(strConf);
			JSONObject jObj = obj.getJSONObject("sip");
			String hash = jObj.getString("sip_hash");
			String sipName = jObj.getString("sip_name");
			String password = jObj.getString("sip_password");
			String address = jObj.getString("sip_address");
			int port = Integer.parseInt(jObj.getString("sip_port"));
			// The stun and sip_type values are read only so that a response lacking them fails
			// before anything is saved.
			jObj.getString("stun_address");
			jObj.getString("stun_port");
			jObj.getString("stun_refresh_rate");
			jObj.getString("sip_type");

			// Save settings
			App.get().getSettings()
					.setPreviousSipProxySettings(App.get().getSettings().getSipProxySettings());
			App.get().getSettings()
					.setSipProxySettings(new SipProxySettings(sipName, sipName, password, address, port, "UDP", 0));
			App.get().getSettings().setMy2nProxyHash(hash);

		} catch (JSONException jex) {
			Log.d(jex.toString());
			// Set empty hash.
			App.get().getSettings().setMy2nProxyHash("");
		}
	}

	/**
	 * Old proxied contacts are deleted outside the transaction, and the new ones are saved inside
	 * it. A JSONException skips setTransactionSuccessful, so endTransaction rolls back the inserts
	 * while the deletion stays.
	 */
	public void saveContacts(String strConf) {

		// First delete old contacts.
		try {
			deleteContacts();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		ActiveAndroid.beginTransaction();
		try {
			String contact_name;
			String sip_id;
			String contact_type;
			// One array is reused for every contact, so each contact first resets all four slots
			// to the default code.
			String[] dtmf_codes = new String[4];

			JSONObject jRoot = new JSONObject(strConf);
			JSONObject jObjPhones = jRoot.getJSONObject("phonebook");
			JSONArray jArrayContacts = jObjPhones.getJSONArray("contacts");
			for (int i = 0; i < jArrayContacts.length(); i++) {
				JSONObject jObj = jArrayContacts.getJSONObject(i);

				jObj.getString("contact_id");
				contact_name = jObj.getString("contact_name");
				sip_id = jObj.getString("sip_number");
				contact_type = jObj.getString("contact_type");

				JSONArray dtmf = jObj.getJSONArray("dtmf");
				dtmf_codes[0] = Settings.DEFAULT_DTMF_CODE;
				dtmf_codes[1] = Settings.DEFAULT_DTMF_CODE;
				dtmf_codes[2] = Settings.DEFAULT_DTMF_CODE;
				dtmf_codes[3] = Settings.DEFAULT_DTMF_CODE;
				// code_number is 1-based: an entry with code_number "2" and code "5" fills slot 1,
				// the second DTMF field. An empty code keeps the default.
				for (int j = 0; j < dtmf.length(); j++) {
					int keyCode = Integer.parseInt(dtmf.getJSONObject(j).getString("code_number"));
					String keyValue = dtmf.getJSONObject(j).getString("code");
					if (keyValue.length() > 0) {
						dtmf_codes[keyCode - 1] = keyValue;
					}
				}

				ProxyDevice pDevice = new ProxyDevice().set(contact_name, sip_id, dtmf_codes[0], dtmf_codes[1],
						dtmf_codes[2], dtmf_codes[3], true);

				pDevice.setDeviceAdd(true);
				pDevice.setDeviceVisible(true);
				pDevice.setDeviceMy2n(true);
				pDevice.setMy2nDeviceType(contact_type);

				pDevice.save();
			}

			ActiveAndroid.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	private void deleteContacts() {
		// Deletes only rows whose isMy2n column is true, which matches the rows saveContacts marks
		// with setDeviceMy2n(true).
		new Delete().from(ProxyDevice.class).where("isMy2n = ? ", true).execute();
	}

	/**
	 * A throwaway adapter is built only to call showHideProxyDevice. Enabling passes (false,
	 * true), and disabling passes (true, true).
	 */
	public void my2nEnable() {
		App.get().getBusProvider().post(new My2nEnabled(true));
		DevicesAdapter adapter = new DevicesAdapter(App.get().getApplicationContext(), null);
		adapter.showHideProxyDevice(false, true);
		adapter.notifyDataSetChanged();
	}

	/**
	 * A logged-in account is logged out first, so contacts, proxy settings and the alarm are
	 * cleared before subscribers hear that the feature is disabled.
	 */
	public void my2nDisable() {
		if (isLogged()) {
			App.get().getMy2nManager().afterLogout();
		}

		App.get().getBusProvider().post(new My2nEnabled(false));
		DevicesAdapter adapter = new DevicesAdapter(App.get().getApplicationContext(), null);
		adapter.showHideProxyDevice(true, true);
		adapter.notifyDataSetChanged();
	}

	public void afterLogin() {
		// 12 hours.
		My2nTimerManager.getInstance().startAlarm(App.get().getApplicationContext(), Settings.MY2N_API_CONTACT_DOWNLOAD_INTERVAL);
	}

	/**
	 * Subscribers see INITIAL before the registrations are disabled. The previous proxy settings
	 * saved by saveConfiguration are restored, and the hash is cleared last, the same way the
	 * saveConfiguration error path clears it.
	 */
	public void afterLogout() {
		deleteContacts();
		setState(My2nConnState.INITIAL);

		// Disable all sip registrations when suddenly disabling my2n proxy
		// registration
		App.get().getCallManager().getSipProxy().disableAllRegistration();

		// Restore sip proxy settings
		SipProxySettings previousSettings = App.get().getSettings().getPreviousSipProxySettings();
		App.get().getSettings().setSipProxySettings(previousSettings);
		My2nTimerManager.getInstance().stopAlarm(App.get().getApplicationContext());
		App.get().getSettings().setMy2nProxyHash("");
	}

	/**
	 * Method to connect to the specified url with the credentials mentioned in
	 * the settings calculates the password hash appends password salt and sends
	 * the hashvalue
	 * 
	 * @param url
	 * @return Response from the server.
	 */
	public ResponseData apiCall(String url) {
		// Calculate password hash
		HashFunction hf = Hashing.sha256();
		// The digest password is the hex SHA-256 of the stored password followed by the salt,
		// encoded with the platform default charset. For example, password "p" and salt "s" hash
		// the string "ps".
		String username = App.get().getSettings().getMy2nSipUsername();
		String pwdSalted = App.get().getSettings().getMy2nSipPassword() + App.get().getSettings().getMy2nProxySalt();
		String pwd = hf.hashString(pwdSalted, Charset.defaultCharset()).toString();

		// responseString starts empty, so callers get "" rather than null on failure. responseCode
		// holds the HTTP status on success, -3 for a malformed URL, -2 for other I/O errors (an
		// unresolved host included) and -1 for anything else.
		ResponseData responseData = new ResponseData();
		responseData.responseString = "";
		try {

			Log.d("Connecting to " + url);
			OkHttpClient client = new AuthHttpClient(true, new DigestAuthenticator(username, pwd));

			client.setConnectTimeout(Settings.MY2N_CONNECT_TIMEOUT, TimeUnit.SECONDS);
			client.setReadTimeout(5, TimeUnit.SECONDS);
			client.setWriteTimeout(5, TimeUnit.SECONDS);
			// Fail early if the host can't be resolved.
			DnsResolver nsr = new DnsResolver();
			// An empty address from the resolver counts as an unresolvable host and becomes the -2
			// result without any request being sent.
			if (nsr.getAddressByHost(DnsResolver.getHostFromUri(url)).equals("")) {
				throw new IOException();
			}

			Request request = new Request.Builder().url(url).build();
			Response response = client.newCall(request).execute();

			// A non-2xx status is returned as is, together with its body; only exceptions produce
			// the negative codes.
			responseData.responseCode = response.code();
			responseData.responseString = response.body().string();
		} catch (MalformedURLException mue) {
			responseData.responseCode = -3;
		} catch (IOException ioe) {
			responseData.responseCode = -2;
		} catch (Exception e) {
			responseData.responseCode = -1;
		}

		return responseData;
	}

	/**
	 * Both ends are exclusive and are compared by getValue, not by declaration order, so a state
	 * equal to start or end gives false. Like the other state checks, it needs init to have set
	 * mState.
	 */
	public boolean isBetweenStates(My2nConnState start, My2nConnState end) {
		return start.getValue() < mState.getValue() && mState.getValue() < end.getValue();
	}

	public boolean isInStates(My2nConnState start, My2nConnState end) {
		return start.getValue() <= mState.getValue() && mState.getValue() <= end.getValue();
	}

	public boolean isState(My2nConnState state) {
		return mState == state;
	}

	/**
	 * Each call, even one with the state unchanged, writes the JSON to Settings and posts the
	 * My2nConnState object itself on the bus.
	 */
	public void setState(My2nConnState state) {
		mState = state;

		String savedState = new Gson().toJson(mState);
		App.get().getSettings().setMy2nState(savedState);

		App.get().getBusProvider().post(mState);
	}

	public My2nConnState getState() {
		return mState;
	}

	/**
	 * True for any state whose value lies from LOGGED_IN to PROXY_REGISTERED inclusive. The result
	 * is returned as a boxed Boolean.
	 */
	public Boolean isLogged() {
		return isInStates(My2nConnState.LOGGED_IN, My2nConnState.PROXY_REGISTERED);
	}
}
