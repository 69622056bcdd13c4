/*
 * Holds the response code and body string that an API call returns.
 */
package cz.ixnenia.android.hipmo.app.my2n.asyncHttp;

public class ResponseData {
    public int responseCode;
    public String responseString;

    public void responseData() {
        responseString = "";
        responseCode = 0;
    }
}
