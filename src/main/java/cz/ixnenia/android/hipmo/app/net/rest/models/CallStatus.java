/*
 * Lists call sessions, each with an integer session plus direction and state strings.
 */
package cz.ixnenia.android.hipmo.app.net.rest.models;

import java.util.List;

/**
 * Call status information.
 *
 */
public class CallStatus {

    public List<Session> sessions;

    private class Session {

        public int session;
        public String direction;
        public String state;
    }
}
