/*
 * Persistent model of a device reached through the SIP proxy, with four stored DTMF strings for
 * its buttons. set fills all fields at once and returns the same object for chaining.
 * getSipForCall expands a short SIP address into a full URI using the proxy host from the app
 * settings. It reports itself as a proxy device with a lock and no IP address.
 */
package cz.ixnenia.android.hipmo.app.database.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import cz.ixnenia.android.hipmo.app.App;

/**
 * Pokud se změní atributy tak změnit i {@link #set(String, String, String, String, String, String, boolean)} a případně i název sloupce (COLUMN_XXX)
 */
@Table(name = "ProxyDevices")
public class ProxyDevice extends Device {

	private static final String COLUMN_DTMF1 = "dtmf1";
	private static final String COLUMN_DTMF2 = "dtmf2";
	private static final String COLUMN_DTMF3 = "dtmf3";
	private static final String COLUMN_DTMF4 = "dtmf4";

	@Column(name = COLUMN_DTMF1)
	public String dtmf1;
	@Column(name = COLUMN_DTMF2)
	public String dtmf2;
	@Column(name = COLUMN_DTMF3)
	public String dtmf3;
	@Column(name = COLUMN_DTMF4)
	public String dtmf4;


	/**
	 * Writes displayName rather than localDeviceName, and sets timestamp to -1 instead of a real
	 * time.
	 */
	public ProxyDevice set(String localDeviceName, String sip,
						   String dt1, String dt2, String dt3, String dt4, boolean isDeviceAdd) {
		this.displayName = localDeviceName;
		this.sipUri = sip;
		this.dtmf1 = dt1;
		this.dtmf2 = dt2;
		this.dtmf3 = dt3;
		this.dtmf4 = dt4;
		this.deviceAdd = isDeviceAdd;
		this.timestamp = -1;
		return this;
	}

	/**
	 * Button ids 0 to 3 select dtmf1 to dtmf4, and any other id falls back to dtmf1 through the
	 * initial value; for example id 2 gives dtmf3 and id 7 gives dtmf1.
	 */
	public String getDtmfById(int buttonID) {
		String dtmf = dtmf1;

		switch (buttonID) {
			case 0:
				dtmf = dtmf1;
				break;
			case 1:
				dtmf = dtmf2;
				break;
			case 2:
				dtmf = dtmf3;
				break;
			case 3:
				dtmf = dtmf4;
				break;
		}

		return dtmf;
	}

	@Override
	public String[] getSips() {
		return new String[]{sipUri};
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.PROXY;
	}

	@Override
	public boolean isDeviceAdd() {
		return deviceAdd;
	}

	@Override
	public void setDeviceAdd(boolean isAdd) {
		deviceAdd = isAdd;
	}

	@Override
	public boolean isDeviceVisible() {
		return deviceVisible;
	}

	@Override
	public void setDeviceVisible(boolean visible) {
		deviceVisible = visible;
	}

	@Override
	public String getIpAddress() {
		// No IP address is kept for proxy devices, so an empty string is returned.
		return "";
	}

	@Override
	public boolean isProxyDevice() {
		return true;
	}

	@Override
	public String getSip() {
		return sipUri;
	}

	@Override
	public String getSipForCall() {
		return getSipStringUri(sipUri);
	}

	@Override
	public boolean isInPrivateCall() {
		return false;
	}

	@Override
	public boolean isStreamedAudioEnabled() {
		return false;
	}

	@Override
	public boolean isStreamedVideoEnabled() {
		return false;
	}

	@Override
	public boolean hasLock() {
		return true;
	}

	/**
	 * Adds only what is missing: "100" becomes "sip:100@" plus the configured proxy, "100@host"
	 * becomes "sip:100@host", and "sip:100@host" or an empty string is returned unchanged. A null
	 * sip throws on isEmpty.
	 */
	public static String getSipStringUri(String sip) {
		// sip addr
		if (!sip.isEmpty() && (!sip.contains(":") || !sip.contains("@"))) {
			if (sip.contains("@"))
				sip = "sip:" + sip;
			else
				sip = "sip:" + sip + "@" + App.get().getSettings().getSipProxySettings().getSipProxy();
		}
		return sip;
	}

	@Override
	public String toString() {
		// Shows the display name and DTMF strings but not the SIP URI.
		return "ProxyDevice{" +
				"\ndisplayName='" + displayName + '\'' +
				"\n, dtmf1='" + dtmf1 + '\'' +
				"\n, dtmf2='" + dtmf2 + '\'' +
				"\n, dtmf3='" + dtmf3 + '\'' +
				"\n, dtmf4='" + dtmf4 + '\'' +
				"\n}";
	}
}
