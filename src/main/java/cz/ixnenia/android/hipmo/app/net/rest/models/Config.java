package cz.ixnenia.android.hipmo.app.net.rest.models;

/**
 * Device configuration response.
 *
 */
public class Config extends ResultBase {

}
