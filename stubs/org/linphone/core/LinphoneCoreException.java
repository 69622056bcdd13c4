// Stand-in for the Linphone SIP engine's LinphoneCoreException: the checked error the core's calls throw.
package org.linphone.core;

public class LinphoneCoreException extends Exception {

    public LinphoneCoreException(String message) {
        super(message);
    }
}
