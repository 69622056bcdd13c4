// Stand-in for the Linphone SIP engine's LpConfig: the core's section/key settings.
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

public class LpConfig {

    /**
     * Settings stay in this map, unlike Linphone, which applies them.
     */
    private final Map<String, String> mValues = new HashMap<>();

    public void setInt(String section, String key, int value) {
        mValues.put(section + "/" + key, String.valueOf(value));
    }

    public void setFloat(String section, String key, float value) {
        mValues.put(section + "/" + key, String.valueOf(value));
    }

    public void setBool(String section, String key, boolean value) {
        mValues.put(section + "/" + key, value ? "1" : "0");
    }
}
