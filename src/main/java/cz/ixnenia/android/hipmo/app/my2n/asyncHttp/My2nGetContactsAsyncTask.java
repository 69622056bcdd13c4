/*
 * Downloads the contacts on a background thread and reports to an HttpAsyncTaskContactsListener,
 * using the same flow as the configuration task. Progress tags published in doInBackground become
 * start, completed or error callbacks on the UI thread, and onPostExecute passes the body to
 * onGetContactsFinish unless isError was set.
 */
package cz.ixnenia.android.hipmo.app.my2n.asyncHttp;

import android.os.AsyncTask;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class My2nGetContactsAsyncTask extends AsyncTask<String, String, String> {
    private boolean isError = false;
    private static final String URL = "https://service.example/middleware/api/hipmo/network";
    private HttpAsyncTaskContactsListener listener = null;

    public My2nGetContactsAsyncTask(HttpAsyncTaskContactsListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String result) {
        if (!isError){
            listener.onGetContactsFinish(result);
        }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        Log.d("Progress Update: " + progress[0]);
        switch (progress[0]) {
            case "contacts_start":
                listener.onGetContactsStart();
                break;

            case "contacts_completed":
                listener.onGetContactsCompleted();
                break;

            case "contacts_error":
                listener.onGetContactsError(Integer.parseInt(progress[1]));
                break;
        }
    }

    @Override
    protected String doInBackground(final String... param) {
        publishProgress("contacts_start");
        ResponseData resData = App.get().getMy2nManager().apiCall(URL);

        try {
            // Unlike the configuration task, the response code is not checked here; any body that
            // does not parse as a JSON object is an error, reported with that code.
            JSONObject jsonObject = new JSONObject(resData.responseString);
            publishProgress("contacts_completed");
        } catch (JSONException ex) {
            //Avoid onPostExecute when error to not parse a null value
            isError = true;
            publishProgress("contacts_error", Integer.toString(resData.responseCode));
        }
        try {
            // Delays the return by 1.5 s; cancel(true) interrupts the wait, and the exception is
            // only printed.
            Thread.sleep(1500);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        return resData.responseString;
    }


}
