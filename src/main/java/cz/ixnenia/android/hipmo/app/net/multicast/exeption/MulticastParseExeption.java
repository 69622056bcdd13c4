/*
 * Checked base exception for failures while parsing multicast packets, so callers must catch or
 * declare it; HeaderMulticastException is one subtype.
 */
package cz.ixnenia.android.hipmo.app.net.multicast.exeption;

public class MulticastParseExeption extends Exception {
    public MulticastParseExeption(String detailMessage) {
        super(detailMessage);
    }

    public MulticastParseExeption(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public MulticastParseExeption(Throwable throwable) {
        super(throwable);
    }
}
