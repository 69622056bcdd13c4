/*
 * Lists camera sources, each a single string, and the JPEG resolutions as integer width and height
 * pairs.
 */
package cz.ixnenia.android.hipmo.app.net.rest.models;

import java.util.List;

/**
 * Camera capabilities.
 *
 */
public class CameraCaps {

    public List<Source> sources;
    public List<JpegResolution> jpegResolutions;

    public class Source {

        public String source;
    }

    public class JpegResolution {

        public int width;
        public int height;
    }
}
