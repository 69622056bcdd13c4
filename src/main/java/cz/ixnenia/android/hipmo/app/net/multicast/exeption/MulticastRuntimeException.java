/*
 * Unchecked multicast error that keeps the given message and cause and can propagate without being
 * declared in any method signature.
 */
package cz.ixnenia.android.hipmo.app.net.multicast.exeption;

public class MulticastRuntimeException extends RuntimeException {
    public MulticastRuntimeException(String detailMessage) {
        super(detailMessage);
    }

    public MulticastRuntimeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public MulticastRuntimeException(Throwable throwable) {
        super(throwable);
    }
}
