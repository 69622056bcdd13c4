package cz.ixnenia.android.hipmo.app.interfaces;

/**
 * Interface for BackPressButton action, every Fragment that require it must implement this action
 */
public interface IBackPressButtonCallback {

    /**
     * Process action for BackPressButton click
     */
    boolean onBackButtonPressed();
}
