/*
 * Keeps at most one proxy configuration and one set of credentials, created by this object, on the
 * shared LinphoneCore, built from the app's SIP proxy settings. reloadRegistration first checks
 * shouldReload. If it passes, the previous configuration and credentials are removed and rebuilt
 * from the current settings; if not, every proxy configuration on the core is unregistered and
 * removed. In both cases a SipProxyChange event is then posted on the app bus.
 */
package cz.ixnenia.android.hipmo.app.linphone;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.otto.SipProxyChange;
import cz.ixnenia.android.utils.Log;

import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;

/**
 * For registration to SIP Proxy server
 */
public class SipProxy {

    private LinphoneCore mLinphoneCore;
    LinphoneProxyConfig mProxyConfig;
    private LinphoneAuthInfo mAuthInfo;

    public SipProxy(LinphoneCore linphoneCore) {
        mLinphoneCore = linphoneCore;
    }

    /**
     * Check if SIP PROXY or My2nManager is enable
     * @return
     */
    public boolean shouldReload() {
        // Because && binds tighter than ||, this reads as (SIP proxy enabled and host not empty)
        // or My2n proxy enabled. Either way, the settings must then pass isValid, which requires a
        // username and a password.
        if(App.get().getSettings().isSipProxyEnabled() && !App.get().getSettings().getSipProxySettings().getSipProxy().isEmpty()
                || App.get().getSettings().isMy2nProxyEnabled()) {
            SipProxySettings sipProxySettings = App.get().getSettings().getSipProxySettings();
            if(sipProxySettings.isValid())
                return true;
        }
        return false;
    }

    public void reloadRegistration() {
        if (shouldReload()) {
            SipProxySettings sipProxySettings = App.get().getSettings().getSipProxySettings();
            try {
                Log.d("SipProxy: " + sipProxySettings.toString());
                // On the first call the field is null and nothing is removed. Later calls drop the
                // previous configuration, so registrations do not pile up.
                if(mProxyConfig != null)
                    mLinphoneCore.removeProxyConfig(mProxyConfig);

                mProxyConfig = mLinphoneCore.createProxyConfig(sipProxySettings.getSipAddressUrl(),
                        sipProxySettings.getProxyAddressUrl(), null, true);
                // Expiry is EXPIRE_TIME_IN_S = 300 seconds. ProxyRegistrationService re-registers
                // every EXPIRE_TIME_IN_MS_HALF = 150000 ms, half that time.
                mProxyConfig.setExpires(ProxyRegistrationService.EXPIRE_TIME_IN_S);
                mProxyConfig.setPublishExpires(ProxyRegistrationService.EXPIRE_TIME_IN_S);
                mProxyConfig.enableAvpf(false);
                mProxyConfig.enableQualityReporting(false);
                mLinphoneCore.addProxyConfig(mProxyConfig);

                mLinphoneCore.setFirewallPolicy(LinphoneCore.FirewallPolicy.fromInt(sipProxySettings.getFirewall()));

                if(mAuthInfo != null)
                    mLinphoneCore.removeAuthInfo(mAuthInfo);

                // The username fills both the username and the user id, with the SIP address URL
                // as the domain.
                mAuthInfo = org.linphone.core.LinphoneCoreFactory.instance().createAuthInfo(sipProxySettings.getUsername(), sipProxySettings.getUsername(), sipProxySettings.getPassword(), null, null, sipProxySettings.getSipAddressUrl());

                mLinphoneCore.addAuthInfo(mAuthInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            disableAllRegistration();
        }

        // The event carries the SIP-proxy-enabled setting, not the outcome of the registration.
        App.get().getBusProvider().post(new SipProxyChange(App.get().getSettings().isSipProxyEnabled()));
    }

    /**
     * Return SIP or Proxy is registered
     * @return
     */
    public boolean isRegistered() {
        // Reads a stored settings flag and does not query the core.
        return App.get().getSettings().isRegisteredToProxy();
    }

    public void disableAllRegistration() {
        for(LinphoneProxyConfig linphoneProxyConfig : mLinphoneCore.getProxyConfigList()) {
            // Registration is switched off through an edit/done pair before each configuration is
            // removed from the core.
            LinphoneProxyConfig editLinphoneProxyConfig  = linphoneProxyConfig.edit();
            editLinphoneProxyConfig.enableRegister(false);
            editLinphoneProxyConfig.done();
            mLinphoneCore.removeProxyConfig(linphoneProxyConfig);
        }
    }

}
