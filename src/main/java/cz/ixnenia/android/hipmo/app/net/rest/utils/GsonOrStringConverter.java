package cz.ixnenia.android.hipmo.app.net.rest.utils;

import com.google.common.io.CharStreams;
import com.google.gson.Gson;

import cz.ixnenia.android.utils.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.MimeUtil;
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

        // application/json, with or without parameters such as a charset, and a missing type go to
        // Gson. Any other type is read as text in its charset.
        if(body.mimeType() == null || body.mimeType().split(";")[0].trim().equalsIgnoreCase("application/json")){
            result = super.fromBody(body,type);
        }else{
            try {
                result = CharStreams.toString(new InputStreamReader(body.in(), MimeUtil.parseCharset(body.mimeType(), "UTF-8")));
            } catch (IOException e) {
                throw new ConversionException(e);
            }
        }
        return result;
    }
}
