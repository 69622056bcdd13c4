package cz.ixnenia.android.hipmo.app.otto;

import cz.ixnenia.android.hipmo.app.database.model.HeliosDevice;

/**
 * This class encapsulate RestSnapshot for MissingCall event.
 */

public class MissingCallSnapshotRequest {

    /**
     * The null default is always replaced by the constructor argument, which may itself be null.
     */
    public HeliosDevice heliosDevice = null;

    public MissingCallSnapshotRequest(HeliosDevice heliosDevice) {

        this.heliosDevice = heliosDevice;
    }
}
