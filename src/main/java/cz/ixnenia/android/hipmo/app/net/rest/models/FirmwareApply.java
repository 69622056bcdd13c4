/*
 * Carries only ResultBase's success flag and error; it adds no fields.
 */
package cz.ixnenia.android.hipmo.app.net.rest.models;

public class FirmwareApply extends ResultBase {

}
