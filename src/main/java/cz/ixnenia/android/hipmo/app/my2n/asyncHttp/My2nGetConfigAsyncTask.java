/*
 * Downloads the configuration on a background thread and reports to an HttpAsyncTaskListener. Tags
 * published in doInBackground become start, completed or error callbacks in onProgressUpdate on
 * the UI thread. onPostExecute then hands the body to onGetConfigurationFinish unless isError was
 * set, so a failed call gets an error callback but no finish.
 */
package cz.ixnenia.android.hipmo.app.my2n.asyncHttp;

import android.os.AsyncTask;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class My2nGetConfigAsyncTask extends AsyncTask<String, String, String> {
    private boolean isError = false;
    private static final String URL = "https://service.example/middleware/api/hipmo/proxy";
    private HttpAsyncTaskListener listener = null;

    public My2nGetConfigAsyncTask(HttpAsyncTaskListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String result) {
        // isError is set when the call fails or its body is not JSON.
        if (!isError) {
            listener.onGetConfigurationFinish(result);
        }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        Log.d("Progress Update: " + progress[0]);
        switch (progress[0]) {
            case "conf_start":
                listener.onGetConfigurationStart();
                break;

            case "conf_completed":
                listener.onGetConfigurationCompleted();
                break;

            case "conf_error":
                // Error updates always carry the response code as their second element.
                listener.onGetConfigurationError(Integer.parseInt(progress[1]));
                break;

        }
    }

    @Override
    protected String doInBackground(final String... param) {
        publishProgress("conf_start");
        ResponseData resData = App.get().getMy2nManager().apiCall(URL);
        // A negative code is an error, and the body is not parsed.
        if(resData.responseCode > -1 ) {
            try {
                // Parsed only to check that the body is a JSON object; the object is discarded.
                JSONObject jsonObject = new JSONObject(resData.responseString);
                publishProgress("conf_completed");
            } catch (JSONException ex) {
                //Avoid onPostExecute when error to not parse a null value
                isError = true;
                publishProgress("conf_error", Integer.toString(resData.responseCode));
            }
        } else {
            isError = true;
            publishProgress("conf_error", Integer.toString(resData.responseCode));
        }
        try {
            // Holds the worker 1.5 s, so onPostExecute comes at least that long after the last
            // update; cancel(true) interrupts the wait.
            Thread.sleep(1500);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        return resData.responseString;
    }


}
