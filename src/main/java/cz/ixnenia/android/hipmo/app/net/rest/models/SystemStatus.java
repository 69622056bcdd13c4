/*
 * Holds the device's system time and uptime as long values.
 */
package cz.ixnenia.android.hipmo.app.net.rest.models;

/**
 * System status.
 *
 */
public class SystemStatus {

    public long systemTime;

    public long upTime;
}
