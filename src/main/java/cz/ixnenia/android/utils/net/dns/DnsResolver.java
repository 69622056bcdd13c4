/*
 * Resolves a host name on a separate thread, waiting at most TIMEOUT milliseconds, and returns the
 * address text or an empty string. The last thread and its unknown-host flag stay in fields, so
 * callers can query them after getAddressByHost.
 */
package cz.ixnenia.android.utils.net.dns;

import java.net.InetAddress;
import java.net.URL;

public class DnsResolver {

    private static final int TIMEOUT = 1000;
    private Thread mThread;
    private boolean mIsUnknownHost = false;

    public String getAddressByHost(String host) {
        String res = "";

        try {
            DnsResolverThread resolver = new DnsResolverThread(host);
            mThread = new Thread(resolver);
            mThread.start();
            // The result is read even if the thread is still running after 1000 ms.
            mThread.join(TIMEOUT);
            InetAddress inetAddr = resolver.get();
            if (inetAddr != null) {
                res = inetAddr.getHostAddress();
            }
            mIsUnknownHost = resolver.isUnknownHost();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public boolean isThreadAlive() {
        boolean res = false;
        try {
            // Before any lookup mThread is null; the exception is swallowed and false returned.
            res = mThread.isAlive();
        } catch (Exception e) {

        }

        return res;
    }

    public boolean isUnknownHost() {
        return mIsUnknownHost;
    }

    public static String getHostFromUri(String uri) {
        String res = "";
        URL url;

        try {
            url = new URL(uri);
            res = url.getHost();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

}
