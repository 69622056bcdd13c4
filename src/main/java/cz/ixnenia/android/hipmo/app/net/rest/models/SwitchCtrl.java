package cz.ixnenia.android.hipmo.app.net.rest.models;

/**
 * Switch control response.
 *
 */
public class SwitchCtrl extends ResultBase {

}
