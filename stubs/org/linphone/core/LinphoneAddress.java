// Stand-in for the Linphone SIP engine's LinphoneAddress: a SIP address parsed from its text,
// e.g. "Door" <sip:door@host:5060;transport=udp>.
package org.linphone.core;

import java.util.Locale;

public class LinphoneAddress {

    private final String mDisplayName;
    private final String mScheme;
    private final String mUserName;
    private final String mDomain;
    private final int mPort;
    private final String mParams;

    LinphoneAddress(String displayName, String scheme, String userName, String domain, int port, String params) {
        mDisplayName = displayName;
        mScheme = scheme;
        mUserName = userName;
        mDomain = domain;
        mPort = port;
        mParams = params;
    }

    /**
     * Parses [display name] <sip:[user[:password]@]host[:port][;params][?headers]> or the bare URI,
     * scheme sip or sips. Returns null when the text is not such an address.
     */
    static LinphoneAddress parse(String text) {
        String s = text.trim();
        String displayName = null;
        int lt = s.indexOf('<');
        if (lt >= 0) {
            int gt = s.indexOf('>', lt);
            if (gt < 0) {
                return null;
            }
            displayName = s.substring(0, lt).trim();
            if (displayName.length() >= 2 && displayName.startsWith("\"") && displayName.endsWith("\"")) {
                displayName = displayName.substring(1, displayName.length() - 1);
            }
            if (displayName.isEmpty()) {
                displayName = null;
            }
            s = s.substring(lt + 1, gt).trim();
        }

        int colon = s.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String scheme = s.substring(0, colon).toLowerCase(Locale.US);
        if (!scheme.equals("sip") && !scheme.equals("sips")) {
            return null;
        }
        String rest = s.substring(colon + 1);
        // Anything after '?' is cut off here, so the address and asStringUriOnly carry no URI
        // headers, whereas a Linphone address keeps them.
        int question = rest.indexOf('?');
        if (question >= 0) {
            rest = rest.substring(0, question);
        }

        String userName = null;
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            userName = rest.substring(0, at);
            // The password is dropped and nothing in this class gives it back, while a Linphone
            // address keeps the password it was parsed with.
            int password = userName.indexOf(':');
            if (password >= 0) {
                userName = userName.substring(0, password);
            }
            if (!userName.matches("[^\\s<>\"]+")) {
                return null;
            }
            rest = rest.substring(at + 1);
        }

        String params = "";
        int semicolon = rest.indexOf(';');
        if (semicolon >= 0) {
            params = rest.substring(semicolon);
            rest = rest.substring(0, semicolon);
        }

        String domain = rest;
        String port = null;
        if (rest.startsWith("[")) {
            int end = rest.indexOf(']');
            if (end < 0 || !(end + 1 == rest.length() || rest.charAt(end + 1) == ':')) {
                return null;
            }
            domain = rest.substring(1, end);
            if (end + 1 < rest.length()) {
                port = rest.substring(end + 2);
            }
            if (!domain.matches("[0-9A-Fa-f:.]+")) {
                return null;
            }
        } else {
            int portColon = rest.indexOf(':');
            if (portColon >= 0) {
                domain = rest.substring(0, portColon);
                port = rest.substring(portColon + 1);
            }
            if (!domain.matches("[A-Za-z0-9._-]+")) {
                return null;
            }
        }
        if (port != null && !port.matches("[0-9]{1,5}")) {
            return null;
        }
        return new LinphoneAddress(displayName, scheme, userName, domain, port == null ? 0 : Integer.parseInt(port), params);
    }

    public String asStringUriOnly() {
        return mScheme + ":"
                + (mUserName != null ? mUserName + "@" : "")
                + (mDomain.indexOf(':') >= 0 ? "[" + mDomain + "]" : mDomain)
                + (mPort > 0 ? ":" + mPort : "")
                + mParams;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
