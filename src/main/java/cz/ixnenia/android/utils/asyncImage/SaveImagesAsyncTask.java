/*
 * Background task that writes each given image to disk, scaling it first when its target size
 * differs, then posts an optional callback to the main thread. doInBackground passes the inputs
 * one by one to saveImage. The first exception stops the loop, so later images are not written,
 * and the task result becomes false. The callback runs whether or not saving succeeded.
 */
package cz.ixnenia.android.utils.asyncImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.common.io.Files;

import cz.ixnenia.android.utils.FileUtils;
import cz.ixnenia.android.utils.Image;
import cz.ixnenia.android.utils.Log;

import java.io.File;
import java.io.IOException;

public class SaveImagesAsyncTask extends AsyncTask<ImageSaveInfo, Void, Boolean> {

    private Context mContext;
    private Runnable mOnFinishedLambda;

    public SaveImagesAsyncTask(Context context, Runnable onFinishedLambda) {
        mContext = context;
        mOnFinishedLambda = onFinishedLambda;
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * Entries without a bitmap are skipped with no error.
     */
    private synchronized void saveImage(ImageSaveInfo imageSaveInfo) throws IOException {
        if (!imageSaveInfo.isValid()) {
            return;
        }

        Log.d(imageSaveInfo.getPath());

        File file = new File(imageSaveInfo.getPath());
        Files.createParentDirs(file);

        Bitmap bitmap;
        // Only the scaled copy made here is recycled; the caller's bitmap is left alone.
        boolean shouldRecycle = false;
        if (imageSaveInfo.shouldResize()) {
            bitmap = Bitmap.createScaledBitmap(imageSaveInfo.getBitmap(), imageSaveInfo.getWidth(), imageSaveInfo.getHeight(), true);
            shouldRecycle = true;
        } else {
            bitmap = imageSaveInfo.getBitmap();
        }
        byte[] byteArray = Image.getBitmapBytes(bitmap, imageSaveInfo.getCompressionFormat());

        FileUtils.writeBytesToFile(byteArray, file);
        if (shouldRecycle) {
            bitmap.recycle();
        }
    }

    @Override
    protected Boolean doInBackground(ImageSaveInfo... imageSaveInfo) {
        try {
            for (ImageSaveInfo info : imageSaveInfo) {
                saveImage(info);
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), e);
            return false;
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mOnFinishedLambda != null) {
            // Posts to the context's main looper; the success flag is not passed on.
            Handler handler = new Handler(mContext.getMainLooper());
            handler.post(mOnFinishedLambda);
        }
    }
}
