package cz.ixnenia.android.hipmo.app.net.rest.models;

/**
 * Call response.
 *
 */
public class CallAnswer extends ResultBase {

}
