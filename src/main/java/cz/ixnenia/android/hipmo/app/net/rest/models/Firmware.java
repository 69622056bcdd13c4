/*
 * Holds a firmware version string and a boolean downgrade flag.
 */
package cz.ixnenia.android.hipmo.app.net.rest.models;

/**
 * Firmware information.
 *
 */
public class Firmware {

    public String version;
    public boolean downgrade;
}
