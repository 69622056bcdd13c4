package cz.ixnenia.android.hipmo.app.interfaces;

import cz.ixnenia.android.hipmo.app.otto.MoveCallLogSnapshot;

/**
 * Listener for moving a call log snapshot
 */
public interface IMoveScreenShotListener {

    /**
     * Called when a call log snapshot is moved.
     */
    void onMoveCallLogSnapshot(MoveCallLogSnapshot moveCallLogSnapshot);

}
