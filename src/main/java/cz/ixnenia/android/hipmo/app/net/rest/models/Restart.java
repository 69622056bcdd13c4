package cz.ixnenia.android.hipmo.app.net.rest.models;

/**
 * Restart response.
 *
 */
public class Restart extends ResultBase {

}
