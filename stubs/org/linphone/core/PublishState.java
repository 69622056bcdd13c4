// Stand-in for the Linphone SIP engine's PublishState: only a parameter type of LinphoneCoreListener;
// the stand-in has no publish or subscribe support, so it has no states to report.
package org.linphone.core;

public final class PublishState {

    private PublishState() {
    }
}
