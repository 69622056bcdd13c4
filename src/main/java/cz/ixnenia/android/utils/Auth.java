package cz.ixnenia.android.utils;

import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import java.nio.charset.Charset;

public class Auth {

    /**
     * Base64 of the SHA-1 of the text in the default charset. It must hash exactly as
     * HeliosDatagramPacket.generateAuthKey does, because the device checks the result.
     */
    public static String getBase64SHA1(String text) {
        return BaseEncoding.base64().encode(Hashing.sha1().hashString(text,
                Charset.defaultCharset()).asBytes());
    }
}
