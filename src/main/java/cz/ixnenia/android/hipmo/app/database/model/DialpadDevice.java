/*
 * A Device holding only a SIP URI. It reports type PROXY and proxy status, takes its address from
 * the current SIP proxy settings, and has no private call, streaming or lock. getSip,
 * getSipForCall and getSips all return the stored sipUri.
 */
package cz.ixnenia.android.hipmo.app.database.model;

import cz.ixnenia.android.hipmo.app.App;

public class DialpadDevice extends Device {

    @Override
    public String[] getSips() {
       return new String[]{sipUri};
    }

    /**
     * loadDeviceFromDb maps the PROXY ordinal to ProxyDevice, so it never loads this class.
     */
    @Override
    public DeviceType getDeviceType() {
        return DeviceType.PROXY;
    }

    @Override
    public boolean isDeviceAdd() {
        return this.deviceAdd;
    }

    @Override
    public boolean isDeviceVisible() {
        return this.deviceVisible;
    }

    @Override
    public void setDeviceVisible(boolean visible) {
        this.deviceVisible = visible;
    }

    @Override
    public void setDeviceAdd(boolean isAdd) {
        this.deviceAdd = isAdd;
    }

    /**
     * Read from settings on every call rather than stored per device.
     */
    @Override
    public String getIpAddress() {
        return App.get().getSettings().getSipProxySettings().getSipProxy();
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
