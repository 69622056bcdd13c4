package cz.ixnenia.android.utils;

/**
 * Keeps one toast on screen for the whole app: showing a new toast cancels the previous one.
 */
public class Toast {

    private android.widget.Toast mToast;

    public void showToast(android.widget.Toast toast) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = toast;
        mToast.show();
    }
}
