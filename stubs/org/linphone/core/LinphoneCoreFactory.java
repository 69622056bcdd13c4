// Stand-in for the Linphone SIP engine's LinphoneCoreFactory: makes the core and auth infos.
package org.linphone.core;

public abstract class LinphoneCoreFactory {

    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory() {
    };

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    /** The configs and user data are not used: the stand-in core starts from its defaults. */
    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig, String factoryConfig,
                                           Object userData, Object context) throws LinphoneCoreException {
        return new LinphoneCoreImpl(listener);
    }

    public LinphoneAuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm,
                                           String domain) {
        return new LinphoneAuthInfo(username, userid, passwd, ha1, realm, domain);
    }
}
