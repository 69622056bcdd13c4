package cz.ixnenia.android.hipmo.app.net.rest.models;

/**
 * Upload display image response.
 *
 */
public class DisplayImage extends ResultBase {

}
