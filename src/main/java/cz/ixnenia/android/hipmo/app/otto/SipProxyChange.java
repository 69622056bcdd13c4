/*
 * Carries a private proxy-enabled flag, set by the constructor and read through isProxyEnable.
 */
package cz.ixnenia.android.hipmo.app.otto;

public class SipProxyChange {

    private boolean mProxyEnable = false;

    public SipProxyChange(boolean proxyEnable) {
        mProxyEnable = proxyEnable;
    }

    public boolean isProxyEnable() {
        return mProxyEnable;
    }
}
