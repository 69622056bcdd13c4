/*
 * Carries one public, mutable enabled flag given at construction.
 */
package cz.ixnenia.android.hipmo.app.otto;

public class DNDUpdate {

    public boolean enabled;

    public DNDUpdate(boolean enabled) {
        this.enabled = enabled;
    }
}
