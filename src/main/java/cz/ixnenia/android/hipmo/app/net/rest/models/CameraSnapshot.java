package cz.ixnenia.android.hipmo.app.net.rest.models;

/**
 * Camera snapshot response.
 *
 */
public class CameraSnapshot extends ResultBase {

}
