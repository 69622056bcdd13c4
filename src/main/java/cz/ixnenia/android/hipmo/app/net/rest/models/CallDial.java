/*
 * Holds the integer session a dial response reports; it does not extend ResultBase.
 */
package cz.ixnenia.android.hipmo.app.net.rest.models;

/**
 * Call response.
 *
 */
public class CallDial {

    public int session;
}
