/*
 * Checked parse exception for a multicast packet whose header is not accepted; it extends
 * MulticastParseExeption, so catching the base type also catches it.
 */
package cz.ixnenia.android.hipmo.app.net.multicast.exeption;

public class HeaderMulticastException extends MulticastParseExeption {
    public HeaderMulticastException(String detailMessage) {
        super("Not correct packet header");
    }

    public HeaderMulticastException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public HeaderMulticastException(Throwable throwable) {
        super(throwable);
    }
}
