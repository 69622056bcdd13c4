/*
 * Callback for objects that react when the inactivity timeout fires.
 */
package cz.ixnenia.android.hipmo.app.service;

public interface IDeactivable {
    void onDeactivation();
}
