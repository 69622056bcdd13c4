/*
 * Lists switches with whether each is active; the JSON key switch, a Java keyword, is read into
 * switchId.
 */
package cz.ixnenia.android.hipmo.app.net.rest.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Switch status information.
 *
 */
public class SwitchStatus {

    public List<Switch> switches;

    private class Switch {

        @SerializedName("switch")
        public int switchId;
        public boolean active;
    }
}
