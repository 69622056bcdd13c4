/*
 * Callbacks for a contacts download's start, success, error code and result body.
 */
package cz.ixnenia.android.hipmo.app.my2n.asyncHttp;

public interface HttpAsyncTaskContactsListener {
    void onGetContactsStart();
    void onGetContactsCompleted();
    void onGetContactsError(final int responseCode);
    void onGetContactsFinish(final String result);
}
