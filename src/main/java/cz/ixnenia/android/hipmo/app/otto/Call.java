/*
 * Wraps a single public sip string passed to its constructor.
 */
package cz.ixnenia.android.hipmo.app.otto;

public class Call {

    public String sip = null;

    public Call(String sip) {
        this.sip = sip;
    }
}
