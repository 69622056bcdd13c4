/*
 * Lists switches, each with an id, type, mode, long on-duration and enabled flag.
 */
package cz.ixnenia.android.hipmo.app.net.rest.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Switch capabilities.
 *
 */
public class SwitchCaps {

    public List<Switch> switches;

    public class Switch {

        /**
         * The JSON key switch is a Java keyword, so Gson maps it to switchId.
         */
        @SerializedName("switch")
        public int switchId;
        public String type;
        public String mode;
        public long switchOnDuration;
        public boolean enabled;
    }
}
