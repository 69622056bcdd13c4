/*
 * One shared instance reports whether any network is connected, based on
 * Inet.getConnectivityStatus; wifi, mobile and other connections all count.
 */
package cz.ixnenia.android.utils;

import android.content.Context;

public class NetworkManager {

    private static final NetworkManager INSTANCE = new NetworkManager();

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    public boolean isNetworkConnected(Context context) {
        return Inet.getConnectivityStatus(context) != Inet.Connection.TYPE_NOT_CONNECTED;
    }
}
