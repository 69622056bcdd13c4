/*
 * Captures still frames from the current call into JPEG files and shows saved pictures to the
 * user. Every capture goes through takeSnapshot, which creates the parent folders and asks the
 * current call to write the frame; the delayed variants only schedule that call.
 * requestCallSnapshot writes to the public Pictures folder and then polls for the file with the
 * timeout callback, showing a thumbnail popup once it exists. takeEarlyMediaSnapshot writes a
 * temporary file under the app's thumbs folder, which onMoveCallLogSnapshot later renames to a
 * per-call-log file name.
 */
package cz.ixnenia.android.hipmo.app.service;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.google.common.io.Files;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.otto.MoveCallLogSnapshot;
import cz.ixnenia.android.hipmo.app.widget.ToastPopUp;
import cz.ixnenia.android.utils.FileUtils;
import cz.ixnenia.android.utils.Log;

import java.io.File;

/**
 * Service responsible for capturing frames from calls
 */
public final class SnapshotService {
    private boolean      mSnapshotTakeRequested = false;

    protected String mActualCallSnapshotPath = "";
    protected final static int CALL_SNAPSHOT_TIMEOUT = 1500;
    /**
     * With a 1500 ms timeout and a limit of 2, the file is checked about 1.5 s and 3 s after a
     * request: the first miss raises the counter to 1 and reposts, and the second raises it to 2,
     * which is no longer below the limit, so polling stops.
     */
    protected final static int CALL_SNAPSHOT_MAX_ITERATION = 2;
    protected int                        mCallSnapshotIteration = 0;
    /**
     * Created with the no-argument Handler constructor, so the poll callback runs on the looper of
     * the thread that constructed this service.
     */
    protected Handler                  mCallSnapshotHandler = new Handler();

    protected Runnable mOnCallSnapshotTakenTimeoutCallback = new Runnable()
    {
        @Override
        public void run()
        {
            File snapShotFile = new File(mActualCallSnapshotPath);
            ++mCallSnapshotIteration;
            if (snapShotFile.exists())
            {
                showSnapshot();
            }
            else
            {
                if (mCallSnapshotIteration < CALL_SNAPSHOT_MAX_ITERATION)
                {
                    mCallSnapshotHandler.postDelayed(mOnCallSnapshotTakenTimeoutCallback, CALL_SNAPSHOT_TIMEOUT);
                }
                else
                {
                    mCallSnapshotHandler.removeCallbacks(mOnCallSnapshotTakenTimeoutCallback);
                }
            }
        }
    };

    private void showSnapshot()
    {
        try
        {
            Context context = App.get().getApplicationContext();
            if(context!=null)
            {
                ToastPopUp toastPopUp = new ToastPopUp(context);
                toastPopUp.setText(context.getString(R.string.screenshot_saved));
                toastPopUp.setThumbnailPath(mActualCallSnapshotPath);
                toastPopUp.setTimeoutToHide(4000);
                toastPopUp.show();
            }
        }
        catch(Exception ex){
            Log.e("Could not show Snapshot Dialog: ", ex);
        }
    }

    public void takeEarlyMediaSnapshot(long timeout) {
        final Context context = App.get().getApplicationContext();
        if (context != null) {
            // Built the same way as the temporary path in onMoveCallLogSnapshot, which moves this
            // file to a name derived from a call log id.
            final String tempSnapshotFilePath = context.getFilesDir() + "/thumbs/" + Settings.getBigSnapShotFileName("jpeg");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    takeSnapshot(tempSnapshotFilePath);
                }
            }, timeout);
        }
    }

    public synchronized void takeSnapshot(String localPath) {

        if(!mSnapshotTakeRequested) {
            mSnapshotTakeRequested = true;

            try {
                File file = new File(localPath);
                Files.createParentDirs(file);
                // Any failure, including a current call that is null, is caught and ignored, so
                // the flag below is always cleared and callers see no error.
                App.get().getCallManager().getCurrentCall().takeSnapshot(localPath);
            } catch (Exception e) {

            }

            mSnapshotTakeRequested = false;
        }
    }

    public void takeSnapshotDelayed(final String localPath, int delayMillis) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                takeSnapshot(localPath);
            }
        }, delayMillis);
    }

    public void deleteSnapshot(String snapshotFullPath) {
        File file = new File(snapshotFullPath);
        // Does nothing when the file does not exist.
        if (file.exists()) {
            file.delete();
        }
    }

    public void onMoveCallLogSnapshot(MoveCallLogSnapshot moveSnapshot){

        final Context context = App.get().getApplicationContext();
        if (context != null) {
            String tempSnapshotFilePath = context.getFilesDir() + "/thumbs/" + Settings.getBigSnapShotFileName("jpeg");
            String finalSnapshotFilePath = context.getFilesDir() + "/thumbs/" +
                    Settings.getCallLogSnapShotFileName(moveSnapshot.callLogId, "jpeg");
            FileUtils.moveFile(new File(tempSnapshotFilePath), new File(finalSnapshotFilePath));
        }
    }

    public void requestCallSnapshot(String ipAddress) {
        // Cancelling a pending poll and resetting the counter first means a new request restarts
        // the 1.5 s and 3 s checks for the new path instead of continuing the old chain.
        mCallSnapshotHandler.removeCallbacks(mOnCallSnapshotTakenTimeoutCallback);
        mCallSnapshotIteration = 0;
        mActualCallSnapshotPath =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" +
                Settings.getSnapShotFileName(ipAddress, "jpeg");
        takeSnapshot(mActualCallSnapshotPath);
        mCallSnapshotHandler.postDelayed(mOnCallSnapshotTakenTimeoutCallback, CALL_SNAPSHOT_TIMEOUT);
    }
}
