/*
 * Holds a proxy-enabled flag that is set once at construction.
 */
package cz.ixnenia.android.hipmo.app.my2n.otto;

public class My2nEnabled {
    private boolean mProxyEnabled;

    public My2nEnabled(boolean proxyEnabled) {
        mProxyEnabled = proxyEnabled;
    }

    public boolean isEnabled() {
        return mProxyEnabled;
    }
}
