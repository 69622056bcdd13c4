/*
 * Carries the new developer mode state as a public, mutable flag.
 */
package cz.ixnenia.android.hipmo.app.otto;

public class DeveloperModeChange {

    public boolean enabled;

    public DeveloperModeChange(boolean enabled) {
        this.enabled = enabled;
    }
}
