/*
 * Carries whether headphones are plugged in; the constructor overwrites the false default.
 */
package cz.ixnenia.android.hipmo.app.otto;

public class HeadphonesPlugStateChange {

    public boolean pluggedIn = false;

    public HeadphonesPlugStateChange(boolean pluggedIn){
        this.pluggedIn = pluggedIn;
    }
}
