package cz.ixnenia.android.hipmo.app.otto;

/**
 * This value will fire after call state changed.
 */
public class ChangeCallState {

}
