/*
 * Gives responses that subclass it a success flag and an Error object for failure details.
 */
package cz.ixnenia.android.hipmo.app.net.rest.models;

/**
 * Base for all responses.
 *
 */
public class ResultBase {

    public boolean success;

    public Error error;

    public static void createTestOk(){
        ResultBase test = new ResultBase();
        test.success = true;
        test.error = null;
    }
}
