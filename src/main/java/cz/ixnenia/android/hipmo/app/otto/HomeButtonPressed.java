package cz.ixnenia.android.hipmo.app.otto;

/**
 * This value is used when application go to home menu.
 */
public class HomeButtonPressed {

}
