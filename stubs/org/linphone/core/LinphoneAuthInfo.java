// Stand-in for the Linphone SIP engine's LinphoneAuthInfo: credentials the core answers a
// registrar's challenge with.
package org.linphone.core;

public class LinphoneAuthInfo {

    final String mUsername;
    final String mUserId;
    final String mPassword;
    final String mHa1;
    final String mRealm;
    final String mDomain;

    LinphoneAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        mUsername = username;
        mUserId = userid;
        mPassword = passwd;
        mHa1 = ha1;
        mRealm = realm;
        mDomain = domain;
    }
}
