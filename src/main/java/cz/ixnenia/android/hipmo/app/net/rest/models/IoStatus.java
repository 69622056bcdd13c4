/*
 * Lists ports, each identified by a string and holding an integer state.
 */
package cz.ixnenia.android.hipmo.app.net.rest.models;

import java.util.List;

/**
 * IO status information.
 *
 */
public class IoStatus {

    public List<Port> ports;

    private class Port {

        public String port;
        public int state;

    }
}
