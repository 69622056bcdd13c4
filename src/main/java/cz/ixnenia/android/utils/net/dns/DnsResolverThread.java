package cz.ixnenia.android.utils.net.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Looks up one host name on its own thread. The result is volatile, because the caller reads it
 * after a join with a timeout, possibly while the lookup is still running.
 */
public class DnsResolverThread implements Runnable {

    private final String mHost;
    private volatile InetAddress mInetAddress;
    private volatile boolean mIsUnknownHost = false;

    public DnsResolverThread(String host) {
        mHost = host;
    }

    @Override
    public void run() {
        try {
            mInetAddress = InetAddress.getByName(mHost);
        } catch (UnknownHostException e) {
            mIsUnknownHost = true;
        }
    }

    /**
     * Null until the lookup has succeeded.
     */
    public InetAddress get() {
        return mInetAddress;
    }

    public boolean isUnknownHost() {
        return mIsUnknownHost;
    }
}
