/*
 * Describes the device: name, hardware and software versions, serial number, build type and
 * variant.
 */
package cz.ixnenia.android.hipmo.app.net.rest.models;

/**
 * System information.
 *
 */
public class SystemInfo {

    public String deviceName;
    public String hwVersion;
    public String serialNumber;
    public String buildType;
    public String swVersion;
    public String variant;
}
