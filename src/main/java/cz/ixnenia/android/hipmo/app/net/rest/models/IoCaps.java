/*
 * Lists ports, each with a port string and a type string.
 */
package cz.ixnenia.android.hipmo.app.net.rest.models;

import java.util.List;

public class IoCaps {

    public List<Port> ports;

    private class Port {

        public String port;
        public String type;
    }
}
