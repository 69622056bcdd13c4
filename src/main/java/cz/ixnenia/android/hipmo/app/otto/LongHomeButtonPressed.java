package cz.ixnenia.android.hipmo.app.otto;

/**
 * This value is used when user via long pressed check applications.
 */
public class LongHomeButtonPressed {

}
