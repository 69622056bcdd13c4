/*
 * Lists displays, each pairing a display string with a nested resolution of integer width and
 * height.
 */
package cz.ixnenia.android.hipmo.app.net.rest.models;

import java.util.List;

/**
 * Display capabilities.
 *
 */
public class DisplayCaps {

    public List<Display> display;

    public class Display {

        public String display;
        public Resolution resolution;

        private class Resolution {

            public int width;
            public int height;
        }
    }
}
