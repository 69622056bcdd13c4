/*
 * Turns Retrofit callbacks into two outcomes: onSuccess only when the parsed body reports success,
 * and onFailure otherwise. A body with success false reaches onFailure with that body and no
 * error. A transport or HTTP error reaches it with the error and its response, which may be null,
 * and no body.
 */
package cz.ixnenia.android.hipmo.app.net.rest;

import com.google.common.io.Closeables;

import cz.ixnenia.android.hipmo.app.net.rest.models.ResultBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public abstract class HeliosRestApiCallback<T extends ResultBase> implements Callback<T> {
    public static String bodyAsString(TypedInput body) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(body.in()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are appended without separators, so a body "a\nb" becomes "ab".
                sb.append(line);
            }
        } catch (IOException e) {
           // A read failure is rethrown unchecked.
           throw new RuntimeException(e);
        } finally {
            // Closes the reader even after a failure, ignoring any error on close.
            Closeables.closeQuietly(reader);
        }
        return sb.toString();
    }

    @Override
    public void success(T object, Response response) {

        // A null body would throw here.
        if(object.success) {
            onSuccess(object, response);
        } else {
            onFailure(response, null, object);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        onFailure(error.getResponse(), error, null);
    }

    public abstract void onFailure(Response response, RetrofitError error, ResultBase body);

    public abstract void onSuccess(T object, Response response);
}
