package cz.ixnenia.android.hipmo.app.otto;

/**
 * This value will fire when application go to background from all activities.
 */
public class MoveToBackground {
}
