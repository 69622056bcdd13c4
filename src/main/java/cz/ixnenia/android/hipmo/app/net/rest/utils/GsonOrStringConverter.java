package cz.ixnenia.android.hipmo.app.net.rest.utils;

import com.google.gson.Gson;

import cz.ixnenia.android.utils.Log;

import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;

/**
 * Custom gson converter that return String convresion instead of exception
 * Error in non-Gson type target when using GsonConverter
 *
 */
public class GsonOrStringConverter extends GsonConverter {

    public GsonOrStringConverter(Gson gson) {
        super(gson);
    }

    public GsonOrStringConverter(Gson gson, String charset) {

        super(gson, charset);
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {

        Object result;

        Log.d("MimeType: " + body.mimeType());

        // Only an exact application/json type goes to Gson. A value with a suffix, such as
        // application/json; charset=UTF-8, does not match and takes the string branch.
        if(body.mimeType().equalsIgnoreCase("application/json")){
            result = super.fromBody(body,type);
        }else{
            result = body.toString();
        }
        return result;
    }
}
