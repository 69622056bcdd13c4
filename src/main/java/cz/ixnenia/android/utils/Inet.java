package cz.ixnenia.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class Inet {

    /**
     * Connection types returned by getConnectivityStatus. Only TYPE_NOT_CONNECTED is not positive,
     * so "> 0" means connected.
     */
    public static class Connection {
        public static final int TYPE_NOT_CONNECTED = 0;
        public static final int TYPE_WIFI = 1;
        public static final int TYPE_MOBILE = 2;
        /** Any other connected network, for example ethernet. */
        public static final int TYPE_OTHER = 3;
    }

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return Connection.TYPE_NOT_CONNECTED;
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return Connection.TYPE_WIFI;
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            return Connection.TYPE_MOBILE;
        }
        return Connection.TYPE_OTHER;
    }

    /**
     * Returns the first non-loopback address of this device's network interfaces, IPv4 or IPv6
     * as asked (IPv6 without its zone suffix), or "" if there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    boolean isIPv4 = addr instanceof Inet4Address;
                    if (useIPv4 == isIPv4) {
                        String host = addr.getHostAddress();
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("getIPAddress failed", e);
        }
        return "";
    }

    /**
     * The IPv4 address with its dots removed, as a number (192.168.1.10 gives 192168110), or 0 if
     * there is no IPv4 address.
     */
    public static long IPv4AddressWithoutDot() {
        String ip = getIPAddress(true);
        if (ip.isEmpty()) {
            return 0;
        }
        return Long.parseLong(ip.replace(".", ""));
    }
}
