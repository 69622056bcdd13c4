/*
 * Adds matching configuration-download callbacks, so one listener can follow both downloads of a
 * login.
 */
package cz.ixnenia.android.hipmo.app.my2n.asyncHttp;

public interface HttpAsyncTaskListener extends HttpAsyncTaskContactsListener  {
    void onGetConfigurationStart();
    void onGetConfigurationCompleted();
    void onGetConfigurationError(final int responseCode);
    void onGetConfigurationFinish(final String result);
}
