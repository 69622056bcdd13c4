package cz.ixnenia.android.hipmo.app.net.rest.models;

/**
 * Result of request.
 *
 */
public class Result<T> extends ResultBase {

    /**
     * Holds the payload of type T, next to the success flag and error from ResultBase.
     */
    public T result;
}
