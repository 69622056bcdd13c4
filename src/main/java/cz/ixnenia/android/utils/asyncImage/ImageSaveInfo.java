/*
 * Describes one bitmap to be written to a file path in a given compression format, with a target
 * size that defaults to the bitmap's own dimensions.
 */
package cz.ixnenia.android.utils.asyncImage;

import android.graphics.Bitmap;

public class ImageSaveInfo {

    private String mPath;
    private Bitmap mBitmap;
    private Bitmap.CompressFormat mCompressionFormat;
    private int mWidth;
    private int mHeight;

    public ImageSaveInfo(String path, Bitmap bitmap, Bitmap.CompressFormat compressionFormat) {
        mPath = path;
        mBitmap = bitmap;
        mCompressionFormat = compressionFormat;

        // Reads the size from the bitmap, so a null bitmap throws here, while the five-argument
        // constructor accepts null.
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
    }

    public ImageSaveInfo(String path, Bitmap bitmap, Bitmap.CompressFormat compressionFormat, int width, int height) {
        mPath = path;
        mBitmap = bitmap;
        mCompressionFormat = compressionFormat;

        mWidth = width;
        mHeight = height;
    }

    public String getPath() {
        return mPath;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Bitmap.CompressFormat getCompressionFormat() {
        return mCompressionFormat;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * True only when a bitmap exists and the target differs from it, e.g. a 200x100 bitmap with
     * target 100x50; a null bitmap gives false.
     */
    public boolean shouldResize() {
        return mBitmap != null && (mWidth != mBitmap.getWidth() || mHeight != mBitmap.getHeight());
    }

    public boolean isValid() {
        return mBitmap != null;
    }
}
