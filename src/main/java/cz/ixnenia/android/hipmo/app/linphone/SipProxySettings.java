/*
 * Holds one SIP account and proxy setup: display name, credentials, proxy host, port, transport
 * and an integer firewall policy. It builds the SIP URI strings that SipProxy uses for proxy
 * configuration and authentication. The plain getters and setters read and write the public fields
 * directly. toString masks the password. isValid checks only the credentials.
 */
package cz.ixnenia.android.hipmo.app.linphone;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.utils.Log;

/**
 * Object for SIP Proxy settings
 * Request format: sip:user@sipproxy
 */
public class SipProxySettings {
    public String mDisplayName;
    public String mUsername;
    public String mPassword;
    public String mSipProxy;
    public int mPort;
    public String mTransport;
    /**
     * Passed unchanged to LinphoneCore.FirewallPolicy.fromInt by SipProxy.
     */
    public int mFirewall;

    public SipProxySettings(String displayName, String username, String password, String sipProxy, int port, String transport, int firewall) {
        mDisplayName = displayName;
        mUsername = username;
        mPassword = password;
        mSipProxy = sipProxy;
        mPort = port;
        mTransport = transport;
        mFirewall = firewall;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getSipProxy() {
        return mSipProxy;
    }

    public void setSipProxy(String sipProxy) {
        mSipProxy = sipProxy;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public String getTransport() {
        return mTransport;
    }

    public void setTransport(String transport) {
        mTransport = transport;
    }

    public int getFirewall() {
        return mFirewall;
    }

    public void setFirewall(int firewall) {
        mFirewall = firewall;
    }

    /**
     * Get sip:username@sipproxy with transport
     * @return
     */
    public String getSipAddressUrl() {
        String sipAddressUrl = "sip:" + mUsername + "@" + mSipProxy + ";transport=" + mTransport;
        Log.d("Sip proxy settings " + sipAddressUrl);
        return sipAddressUrl;
    }

    public String createSipLine(String toCall) {
        String sipAddressUrl = "sip:" + toCall + "@" + getSipProxy() + ":" + getPort();
        Log.d("Sip proxy settings " + sipAddressUrl);
        return sipAddressUrl;
    }

    /**
     * Get sip:sipproxy:port with transport
     * @return
     */
    public String getProxyAddressUrl() {
        String proxyAddressUrl = "sip:" + getSipProxy() + ":" + getPort();
        Log.d("Sip proxy settings " + proxyAddressUrl);
        return proxyAddressUrl + ";transport=" + mTransport;
    }

    public boolean isRegistered() {
        // Asks the app's SipProxy, which in turn reads the stored registration flag from settings.
        return App.get().getCallManager().getSipProxy().isRegistered();
    }

    @Override
    public String toString() {
        // The password is printed as *** when set and as null when absent, so SipProxy can log
        // this object without showing the password.
        return "SipProxySettings{" +
                "mDisplayName='" + mDisplayName + '\'' +
                ", mUsername='" + mUsername + '\'' +
                ", mPassword='" + (mPassword != null ? "***" : null) + '\'' +
                ", mSipProxy='" + mSipProxy + '\'' +
                ", mPort=" + mPort +
                ", mTransport='" + mTransport + '\'' +
                ", mFirewall=" + mFirewall +
                '}';
    }

    public boolean isValid() {
        boolean isValid = true;

        // Null and empty strings both fail. Host, port and transport are not checked here; only
        // the SIP-proxy branch of SipProxy.shouldReload checks that the host is not empty.
        isValid &= mUsername != null && !mUsername.isEmpty();
        isValid &= mPassword != null && !mPassword.isEmpty();

        return isValid;
    }

}
