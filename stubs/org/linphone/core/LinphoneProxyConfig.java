// Stand-in for the Linphone SIP engine's LinphoneProxyConfig: one account (identity, proxy,
// register flag) that the core registers once it is added.
package org.linphone.core;

public class LinphoneProxyConfig {

    private final LinphoneCoreImpl mCore;
    final String mIdentity;
    final String mProxy;
    boolean mRegister;
    private boolean mRegisterBeforeEdit;
    private int mExpires = 3600;

    LinphoneProxyConfig(LinphoneCoreImpl core, String identity, String proxy, boolean enableRegister) {
        mCore = core;
        mIdentity = identity;
        mProxy = proxy;
        mRegister = enableRegister;
    }

    public void setExpires(int seconds) {
        mExpires = seconds;
    }

    public int getExpires() {
        return mExpires;
    }

    /** No effect: the stand-in publishes no presence. */
    public void setPublishExpires(int seconds) {
    }

    /** No effect: the stand-in sends no RTP feedback. */
    public void enableAvpf(boolean enable) {
    }

    /** No effect: the stand-in sends no quality reports. */
    public void enableQualityReporting(boolean enable) {
    }

    public LinphoneProxyConfig edit() {
        mRegisterBeforeEdit = mRegister;
        return this;
    }

    public void enableRegister(boolean value) {
        mRegister = value;
    }

    /** Applies the edit: a changed register flag registers or unregisters an added config. */
    public void done() {
        if (mRegister != mRegisterBeforeEdit) {
            mCore.registerChanged(this);
        }
    }
}
