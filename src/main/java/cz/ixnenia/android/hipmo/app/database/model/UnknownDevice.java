/*
 * In-memory device with no @Table annotation, built by set from nothing but a SIP address, with a
 * display name derived by Device.getDisplaySipName. It reports itself as a proxy device with no
 * lock and no IP address, and it calls the raw SIP address without expanding it.
 */
package cz.ixnenia.android.hipmo.app.database.model;

/**
 * Pokud se změní atributy tak změnit i {@link #set(String)}
 */
public class UnknownDevice extends Device {

	/**
	 * Marks the device as not added and sets timestamp to -1; returns this for chaining.
	 */
	public UnknownDevice set(String sip) {
		this.sipUri = sip;
		this.deviceAdd = false;
		this.timestamp = -1;
		this.localDeviceName = Device.getDisplaySipName(sip);
		return this;
	}

	@Override
	public String[] getSips() {
		return new String[]{sipUri};
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.UNKNOWN;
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
		return "";
	}

	/**
	 * Reports true like ProxyDevice, although getSipForCall here does not expand the address.
	 */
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
		return sipUri;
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
		return false;
	}
}
