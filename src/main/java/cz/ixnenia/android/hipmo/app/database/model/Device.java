/*
 * Base for the stored device models: each subclass maps to its own table and inherits the shared
 * columns here, including the added and visible flags, a SIP URI string and a timestamp that
 * serves as an absolute expiry time. Static helpers build ActiveAndroid selects filtered by those
 * flags. getSelectLike, which DatabaseHelper.findDeviceByCallLog uses, drops expired rows.
 * Subclasses supply type, address, SIP and capability answers through the abstract methods.
 */
package cz.ixnenia.android.hipmo.app.database.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;
import com.google.common.base.Strings;

import cz.ixnenia.android.hipmo.app.App;

import java.util.List;
import java.util.UUID;

public abstract class Device extends Model {

    public static final String COLUMN_LOCAL_DEVICE_NAME = "localDeviceName";
    public static final String COLUMN_SIP_URI = "sipUri";
    public static final String COLUMN_UUID = "deviceUuid";
    public static final String COLUMN_TIME_STAMP_UPDATE = "timeStamp";
    public static final String COLUMN_DEVICE_ADD = "DeviceAdd";
    public static final String COLUMN_DEVICE_VISIBLE = "DeviceVisible";
    public static final String COLUMN_DISPLAY_NAME = "displayName";
    public static final String COLUMN_IS_MY2N = "isMy2n";
    public static final String COLUMN_MY2N_DEVICE_TYPE = "My2NDeviceType";

    /**
     * Ordinals are passed around as plain ints, for example to DatabaseHelper.loadDeviceFromDb, so
     * the order here must stay fixed.
     */
    public enum DeviceType {
        HELIOS, ICU, PROXY, UNKNOWN
    }

    @Column(name = COLUMN_TIME_STAMP_UPDATE)
    public long timestamp;

    @Column(name = COLUMN_DEVICE_ADD, index = true)
    public boolean deviceAdd;

    /**
     * New objects start visible, while rows that existed before the column was added hold NULL
     * instead.
     */
    @Column(name = COLUMN_DEVICE_VISIBLE, index = true)
    public boolean deviceVisible = true;

    @Column(name = COLUMN_LOCAL_DEVICE_NAME)
    public String localDeviceName;

    @Column(index = true, name = COLUMN_UUID)
    public String deviceUuid;

    @Column(index = true, name = COLUMN_SIP_URI)
    public String sipUri;

    @Column(index = true, name = COLUMN_MY2N_DEVICE_TYPE)
    public String my2nDeviceType;

    @Column(name = COLUMN_DISPLAY_NAME)
    public String displayName;

    @Column(index = true, name = COLUMN_IS_MY2N)
    public boolean isMy2n;

    /**
     * Each newly constructed device gets a random UUID string.
     */
    public Device() {
        deviceUuid = UUID.randomUUID().toString();
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public abstract DeviceType getDeviceType();
    public abstract String getIpAddress();
    public abstract boolean isProxyDevice();
    public abstract String getSip();
    public abstract String getSipForCall();
    public abstract String[] getSips();
    public abstract boolean isInPrivateCall();
    public abstract boolean isStreamedAudioEnabled();
    public abstract boolean isStreamedVideoEnabled();
    public abstract boolean isDeviceAdd();
    public abstract void setDeviceAdd(boolean isAdd);
    public abstract boolean isDeviceVisible();
    public abstract void setDeviceVisible(boolean visible);
    public abstract boolean hasLock();

    public static String getDisplaySipName(String sipUri) {
        if (sipUri == null)
            return "";
        if (sipUri.isEmpty())
            return "";
        String result = "";
        String[] sipUriParts = sipUri.split(",");
        if (sipUriParts.length > 0)
            result = sipUriParts[0];
        else
            result = sipUri;
        if (result.startsWith(CallLog.SIP_URI_PREFIX))
            result = result.substring(CallLog.SIP_URI_PREFIX.length());

        if (result.contains("@")) {
            String[] newNameTokens = result.split("@");
            if (newNameTokens.length >= 2)
                result = newNameTokens[0];
        }

        return result;
    }

    /**
     * Only devices that are both added and visible. orderColumn is a column name placed directly
     * into ORDER BY.
     */
    public static List<Device> getSelectSelectedDevice(Class table,
            String orderColumn) {
        return new Select().from(table)
                .where(Device.COLUMN_DEVICE_ADD + "=?", true)
                .where(Device.COLUMN_DEVICE_VISIBLE + "=?", true)
                .orderBy(orderColumn + " DESC").execute();
    }

    /**
     * Returns only visible rows, ordered by orderColumn descending. While
     * App.get().getMy2nManager().isLogged() is true, rows with isMy2n set are also left out.
     * orderColumn goes straight into ORDER BY.
     */
    public static List<Device> getSelectAll(Class table, String orderColumn) {

        if(App.get().getMy2nManager().isLogged())
            return new Select().from(table)
                    .where(Device.COLUMN_IS_MY2N + " = ? ", false)
                    .where(Device.COLUMN_DEVICE_VISIBLE + " = ? ", true)
                    .orderBy(orderColumn + " DESC").execute();

        return new Select().from(table).where(Device.COLUMN_DEVICE_VISIBLE + " = ? ", true)
                .orderBy(orderColumn + " DESC").execute();
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * column is the column to search, and value is matched as a substring. The first
     * non-expired row in query order wins, and null is returned if all matching rows are expired.
     */
    public static Device getSelectLike(Class table, String column, String value) {
        List<Device> devices=  new Select().from(table).where(column + " LIKE ?", "%" + value + "%").execute();
        for (Device device: devices) {
            if (!device.isTimeStampExpired())
                return device;
        }
        return null;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns displayName when it is non-empty, otherwise localDeviceName, which may be null.
     */
    public String getDisplayName() {
        return displayName!=null && !Strings.isNullOrEmpty(displayName) ? displayName : this.localDeviceName;
    }

    public String getDeviceName() {
        return this.localDeviceName;
    }

    public boolean isDeviceMy2n() {
        return isMy2n;
    }

    public void setDeviceMy2n(boolean my2n) {
        this.isMy2n = my2n;
    }

    public String getMy2nDeviceType() {
        return this.my2nDeviceType;
    }

    public void setMy2nDeviceType(String my2nDeviceType) {
        this.my2nDeviceType = my2nDeviceType;
    }

    public String getSipUriString() {
        return this.sipUri;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


    /**
     * timestamp holds the millisecond time from which the device counts as expired, and -1 means
     * it never expires. The default of 0 is already expired, since the current time is always at
     * least 0. For example, a timestamp of 1,060,000 is expired from that millisecond on.
     */
    public boolean isTimeStampExpired(){
        return ( getTimestamp() != -1 && System.currentTimeMillis() >= getTimestamp()) ;
    }

}
