package cz.ixnenia.android.hipmo.app.net.rest.models;

/**
 * Faktory reset response.
 *
 */
public class ConfigFaktoryReset extends ResultBase {

}
