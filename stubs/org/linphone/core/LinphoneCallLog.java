// Stand-in for the Linphone SIP engine's LinphoneCallLog: who called whom.
package org.linphone.core;

public class LinphoneCallLog {

    private final LinphoneAddress mFrom;
    private final LinphoneAddress mTo;

    LinphoneCallLog(LinphoneAddress from, LinphoneAddress to) {
        mFrom = from;
        mTo = to;
    }

    public LinphoneAddress getFrom() {
        return mFrom;
    }

    public LinphoneAddress getTo() {
        return mTo;
    }
}
