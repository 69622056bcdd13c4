// Stand-in for the Linphone SIP engine's LinphoneEvent: only a parameter type of LinphoneCoreListener;
// the stand-in has no chat, presence or event support, so it never makes one.
package org.linphone.core;

public interface LinphoneEvent {
}
