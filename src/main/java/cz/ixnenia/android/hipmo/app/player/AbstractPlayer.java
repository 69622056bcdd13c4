/*
 * Base class for the video players: it holds the device, context, REST manager, listener, surface
 * and session state that subclasses fill in, and it saves snapshot bitmaps to files. Subclasses
 * put the latest frame in mSnapshotBitmap. saveSnapshot writes that frame to the public Pictures
 * directory and shows a toast. saveSystemSnapshot writes a thumbnail and, once per session, a
 * full-size copy under the app's files directory. A repeating runnable on mSnapshotHandler calls
 * the subclass's requestSystemSnapshot; subclasses post it when a session starts and remove it in
 * stop.
 */
package cz.ixnenia.android.hipmo.app.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceView;

import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.database.model.Device;
import cz.ixnenia.android.hipmo.app.net.rest.HeliosRestApiManager;
import cz.ixnenia.android.hipmo.app.widget.ToastPopUp;
import cz.ixnenia.android.utils.Log;
import cz.ixnenia.android.utils.asyncImage.ImageSaveInfo;
import cz.ixnenia.android.utils.asyncImage.SaveImagesAsyncTask;

/**
 * Abstract video player.
 *
 */
public abstract class AbstractPlayer implements IPlayer {

    public static final int SNAPSHOT_THUMBNAIL_WIDTH = 100;
    public static final int SNAPSHOT_THUMBNAIL_HEIGHT = 100;

    /**
     * Static, so one flag covers every player instance: saveSystemSnapshot skips any call made
     * while another call is inside its body.
     */
    protected static boolean mSnapshotLock = false;
    /**
     * Static guard that VideoStreamPlayer.onMediaDecodeStart uses in the same way to skip
     * re-entry.
     */
    protected static boolean mMediaDecodingStartLock = false;
    protected OnVideoActionListener mListener;
    protected Device mDevice;
    protected boolean mAudioDisabled;
    protected ActiveMedia mActiveMedia;
    protected PlayerStatus mPlayerStatus;
    protected String mSnapshotPath;
    protected Bitmap mSnapshotBitmap;
    protected Context mContext;
    protected SurfaceView mSurfaceView;

    protected HeliosRestApiManager mManager;

    /**
     * Set after the first full-size system snapshot of a session and reset by stop; while it is
     * set, the snapshot runnable repeats every 60 s instead of every 3 s.
     */
    protected boolean mBigSnapshotTaken;

    protected final int DEFAULT_SNAPSHOT_TIMEOUT = 3000;
    protected final int SNAPSHOT_TIMEOUT = 60000;
    protected final int REQUESTED_SNAPSHOT_WIDTH = 640;
    protected final int REQUESTED_SNAPSHOT_HEIGHT = 480;

    /**
     * Bound to the looper of the thread that constructs the player, so the snapshot runnable runs
     * on that thread.
     */
    protected Handler mSnapshotHandler = new Handler();
    protected String mInputSource;
    /**
     * Requests a system snapshot and then reposts itself, so it keeps repeating until a subclass
     * removes it. The delay is read on each run, so a change to mBigSnapshotTaken applies from the
     * next post.
     */
    protected Runnable mTakeSnapshotRequestTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            requestSystemSnapshot();
            mSnapshotHandler.postDelayed(this, mBigSnapshotTaken ? SNAPSHOT_TIMEOUT : DEFAULT_SNAPSHOT_TIMEOUT);
        }
    };

    /**
     * Constructor. Sets the player status to NOT_INITIALIZED.
     */
    public AbstractPlayer(Context context) {
        mPlayerStatus = PlayerStatus.NOT_INITIALIZED;
        mContext = context;
    }

    @Override
    public void setDevice(Device device) {
        this.mDevice = device;
    }


    @Override
    public PlayerStatus getStreamerStatus() {
        return mPlayerStatus;
    }

    @Override
    public ActiveMedia getActiveMedia() {
        return mActiveMedia;
    }

    @Override
    public void setListener(OnVideoActionListener listener) {
        mListener = listener;
    }

    @Override
    public void setHeliosRestApiManager(HeliosRestApiManager manager) {
        this.mManager = manager;
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }


    /**
     * Writes the latest frame as a JPEG into the public Pictures directory, under a name built
     * from the device IP; nothing is saved while the device or the bitmap is null. mSnapshotPath
     * is set before the asynchronous save, so onScreenShotSavedCallback can show that file as its
     * thumbnail.
     */
    protected void saveSnapshot() {
        synchronized (this) {
            Log.d("onSnapshotTaken");
            if (mDevice != null && mSnapshotBitmap != null) {
                mSnapshotPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                        + "/" + Settings.getSnapShotFileName(mDevice.getIpAddress(), "jpeg");
                Bitmap newBmp = Bitmap.createScaledBitmap(mSnapshotBitmap, mSnapshotBitmap.getWidth(), mSnapshotBitmap.getHeight(), false);
                ImageSaveInfo saveInfo = new ImageSaveInfo(mSnapshotPath, newBmp, Bitmap.CompressFormat.JPEG);
                new SaveImagesAsyncTask(mContext, onScreenShotSavedCallback).execute(saveInfo);
            }
        }
    }

    /**
     * Saves a thumbnail named from the device IP under files/thumbs. On the first call of a
     * session it also saves the full-size bitmap under the big snapshot name. The lock is cleared
     * only at the end, so an overlapping call is dropped rather than queued.
     */
    protected void saveSystemSnapshot() {
        if (mSnapshotLock == false) {
            mSnapshotLock = true;
            Log.d("onSystemSnapshotTaken");
            if (mDevice != null && mSnapshotBitmap != null) {
                Bitmap newBmp = Bitmap.createScaledBitmap(mSnapshotBitmap, mSnapshotBitmap.getWidth(), mSnapshotBitmap.getHeight(), false);
                ImageSaveInfo saveInfo = new ImageSaveInfo(mContext.getFilesDir() + "/thumbs/"
                        + Settings.getThumbFileName(mDevice.getIpAddress(), "jpeg"), newBmp,
                        Bitmap.CompressFormat.JPEG, SNAPSHOT_THUMBNAIL_WIDTH, SNAPSHOT_THUMBNAIL_HEIGHT);
                new SaveImagesAsyncTask(mContext, null).execute(saveInfo);

                if (mBigSnapshotTaken == false) {
                    mBigSnapshotTaken = true;
                    String snapshotPath = mContext.getFilesDir() + "/thumbs/" + Settings.getBigSnapShotFileName("jpeg");
                    ImageSaveInfo bigSaveInfo = new ImageSaveInfo(snapshotPath, mSnapshotBitmap, Bitmap.CompressFormat.JPEG);
                    Log.d("BIG SNAPSHOT: BEFORE");
                    new SaveImagesAsyncTask(mContext, new Runnable() {
                        @Override
                        public void run() {
                            Log.d("BIG SNAPSHOT: AFTER");
                        }
                    }).execute(bigSaveInfo);
                }
            }
            mSnapshotLock = false;
        }
    }

    /**
     * Starts a new named HandlerThread on each call and posts the task to it. The thread quits
     * once the task has run.
     */
    protected synchronized void runInBackground(final Runnable task, final String handlerThreadName) {
        final HandlerThread handlerThread = new HandlerThread(handlerThreadName);
        handlerThread.start();
        final Handler handler = new Handler(handlerThread.getLooper());
        handler.post(task);
        // quitSafely still delivers messages that are already due, so the task posted above runs
        // before the looper ends.
        handlerThread.quitSafely();
    }

    /**
     * Runs after the save started in saveSnapshot and shows the saved image for 4000 ms.
     */
    protected Runnable onScreenShotSavedCallback = new Runnable() {
        @Override
        public void run() {
            ToastPopUp toastPopUp = new ToastPopUp(mContext);
            toastPopUp.setText(mContext.getString(R.string.screenshot_saved));
            toastPopUp.setThumbnailPath(mSnapshotPath);
            toastPopUp.setTimeoutToHide(4000);
            toastPopUp.show();
        }
    };

    @Override
    public abstract void disableAudio(boolean isDisabled);

    @Override
    public abstract void play(ActiveMedia activeMedia, String stream);

    @Override
    public abstract void requestSnapshot();

    /**
     * Called by the repeating snapshot runnable; each subclass decides how the frame is captured.
     */
    protected abstract void requestSystemSnapshot();

    @Override
    public abstract void setSurfaceView(SurfaceView surfaceView);

    @Override
    public abstract void stop();
}
