package cz.ixnenia.android.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Image {

    /**
     * Compresses the bitmap in the given format at full quality (lossless formats ignore it).
     */
    public static byte[] getBitmapBytes(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(format, 100, stream);
        return stream.toByteArray();
    }
}
