package cz.ixnenia.android.hipmo.app.net.rest.models;

/**
 * IO control response.
 *
 */
public class IoCtrl extends ResultBase {

}
