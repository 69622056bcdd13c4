package cz.ixnenia.android.hipmo.app.otto;

/**
 * This value will fire after entrance station in database.
 */
public class ChangeDevice{

}
