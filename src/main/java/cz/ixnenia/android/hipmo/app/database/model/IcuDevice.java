/*
 * Persistent ActiveAndroid model of a device described by an IcuPacket from the multicast model,
 * stored one row per name in the IcuDevices table. copyFrom is the only path that fills the fields
 * from a packet. It also derives the inherited expiry timestamp from the packet's lifetime. The
 * Device overrides give fixed answers for this type: never a proxy, no lock, no private call and
 * no streamed media, and it is called at its raw sipUri.
 */
package cz.ixnenia.android.hipmo.app.database.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import cz.ixnenia.android.hipmo.app.net.multicast.model.IcuPacket;

/**
 * Pokud se změní atributy tak změnit i {@link #copyFrom(IcuPacket)} a případně i název sloupce (COLUMN_XXX)
 */
@Table(name = "IcuDevices")
public class IcuDevice extends Device {

	public static final String COLUMN_SEQUENCE = "sequence";
	public static final String COLUMN_SERIAL_NUMBER = "SerialNumber";
	public static final String COLUMN_IP = "ipAddress";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_WATCH_LIST = "watchList";
	public static final String COLUMN_EXPIRE_TIME = "expireTime";
	public static final String COLUMN_SESSION = "session";
	public static final String COLUMN_AUTH = "auth";

	/**
	 * unique with REPLACE means saving a device whose name already has a row replaces that row
	 * instead of failing, so a repeated packet for the same name updates it in place.
	 */
	@Column(name = COLUMN_NAME,
			onUniqueConflict = Column.ConflictAction.REPLACE,
			unique = true)
	public String name;

	/**
	 * Indexed, so lookups of a device by IP address can use the index.
	 */
	@Column(index = true, name = COLUMN_IP)
	public String ipAddress;

	@Column(name = COLUMN_SEQUENCE)
	public int seq;

	@Column(name = COLUMN_SERIAL_NUMBER)
	public String serialNumber;

	// watch list
	@Column(name = COLUMN_WATCH_LIST)
	public String watchList;

	@Column(name = COLUMN_EXPIRE_TIME)
	public long expireTime; // s

	@Column(name = COLUMN_SESSION)
	public String session;

	@Column(name = COLUMN_AUTH)
	public String auth;

	/**
	 * Overwrites every persisted column except watchList, which keeps its stored value, and also
	 * sets the inherited localDeviceName, sipUri and timestamp.
	 */
	public void copyFrom(IcuPacket icuPacket) {
		seq = icuPacket.seq;
		session = icuPacket.session;
		serialNumber = icuPacket.serialNumber;
		ipAddress = icuPacket.ipAddress;
		name = icuPacket.name;
		localDeviceName = name;
		sipUri = icuPacket.sipUri;
		expireTime = icuPacket.expireTime;
		auth = icuPacket.auth;
		// expireTime is in seconds and timestamp in milliseconds, so it is scaled by 1000L in long
		// arithmetic; for example expireTime 60 at time T gives T + 60000.
		timestamp = System.currentTimeMillis() + (icuPacket.expireTime * 1000L);
	}

	@Override
	public String[] getSips() {
		return new String[]{sipUri};
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.ICU;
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
		return ipAddress;
	}

	@Override
	public boolean isProxyDevice() {
		return false;
	}

	@Override
	public String getSip() {
		return sipUri;
	}

	@Override
	public String getSipForCall() {
		// Unlike ProxyDevice, the stored SIP URI is used for calls as is, without being expanded.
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

	public String getSerialNumber() { return serialNumber; }

	@Override
	public boolean hasLock() {
		return false;
	}

	@Override
	public String toString() {
		// Multi-line dump of the ICU-specific fields only; inherited sipUri, localDeviceName and
		// timestamp are not shown.
		return "IcuDevice{" +
				"\nseq=" + seq +
				"\n, session='" + session + '\'' +
				"\n, serialNumber='" + serialNumber + '\'' +
				"\n, ipAddress='" + ipAddress + '\'' +
				"\n, name='" + name + '\'' +
				"\n, watchList='" + watchList + '\'' +
				"\n, expireTime=" + expireTime +
				"\n, auth='" + auth + '\'' +
				"\n}";
	}
}
