/*
 * Plays a stream through native methods backed by the FFmpeg libraries loaded in the static block,
 * drawing into the SurfaceView's Surface. Native playback needs a surface, so play starts at once
 * only after the first surfaceChanged; otherwise the next surfaceChanged starts it. The native
 * side gets a snapshot bitmap through naUpdateSnapshotBitmap, and that bitmap is reallocated when
 * the resolution changes. The public on... methods save snapshots, resize the bitmap and start the
 * auto snapshot cycle. Methods that touch session state synchronize on the player.
 */
package cz.ixnenia.android.hipmo.app.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.utils.FileUtils;
import cz.ixnenia.android.utils.Log;

import java.io.IOException;

public class VideoStreamPlayer
        extends AbstractPlayer
        implements SurfaceHolder.Callback{

    private boolean mIsSurfaceCreated = false;
    /**
     * Set by play so that the next surfaceChanged starts the session; stop clears it only after
     * the first surfaceChanged.
     */
    private boolean mStartAfterLoad = false;
    private boolean mFirstTimeInitialized = false;
    private int mSnapshotWidth = REQUESTED_SNAPSHOT_WIDTH;
    private int mSnapshotHeight = REQUESTED_SNAPSHOT_HEIGHT;
    private boolean mStopRequested = false;

    ///////////////////
    /// JNI Methods ///
    ///////////////////
    private native void naOneTimeInit();
    private native void naSurfaceChanged(Surface surface);
    private native int naSetup(int activeMedia, String url, int width, int height);

    private native int  naInit(int activeMedia, String url);
    private native void naRestart();

    private native void naPlay(int activeMedia);
    private native void naStop();
    private native void naRequestSnapshot();
    private native void naRequestSystemSnapshot();
    private native int  naUpdateSnapshotBitmap(Bitmap texture, int width, int height);
    private native int[] naGetVideoRes();
    private native void naOneTimeShutdown();
    private native void naEnableAudio(int enable);

    static {
        System.loadLibrary("avutil-54");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("swscale-3");
        System.loadLibrary("ffmpeg-streamer");
    }

    public VideoStreamPlayer(Context context) {
        super(context);
        mIsSurfaceCreated = false;
        naOneTimeInit();
    }

    @Override
    protected void requestSystemSnapshot() {
        naRequestSystemSnapshot();
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        this.mSurfaceView = surfaceView;
        this.mSurfaceView.getHolder().addCallback(this);
    }

    @Override
    public synchronized void play(ActiveMedia activeMedia, String stream) {
        Log.d("VideoStreamPlayer open:  " + stream);
        mBigSnapshotTaken = false;
        mInputSource = stream;
        mActiveMedia = activeMedia;
        mStopRequested = false;

        // mStartAfterLoad is set in both cases, so a later surfaceChanged initializes and starts
        // again at the new size unless stop clears the flag first.
        if (mSurfaceView != null && mFirstTimeInitialized){
            naInit(mActiveMedia.ordinal(), mInputSource);
            startPlay(mSurfaceView.getWidth(), mSurfaceView.getHeight());
        }

        mStartAfterLoad = true;
    }

    @Override
    public synchronized void stop() {
        // Calls naStop once per session; a second call, such as from surfaceDestroyed after an
        // explicit stop, is skipped. Before any play the status is NOT_INITIALIZED, so a first
        // stop still calls naStop.
        if(!mStopRequested && mPlayerStatus != PlayerStatus.INITIALIZED){

            mStopRequested = true;
            Log.d("Stop");
            naStop();
            mPlayerStatus = PlayerStatus.INITIALIZED;
            mSnapshotHandler.removeCallbacks(mTakeSnapshotRequestTimeoutCallback);
            mBigSnapshotTaken = false;
            // Before the first surfaceChanged the pending start is kept, so an earlier play still
            // starts when the surface arrives.
            if (mFirstTimeInitialized){
                mStartAfterLoad = false;
            }
            Log.d("mPlayerStatus change: " + mPlayerStatus);
        }
    }

    @Override
    public void requestSnapshot() {
        naRequestSnapshot();
    }

    /**
     * The snapshot bitmap is handed to native code before setup, at the current snapshot size,
     * which is 640x480 until a resolution change.
     */
    private synchronized void startPlay(int width, int height){
        Log.d("width " + width + ", height:" + height);
        initSnapshotTexture(mSnapshotWidth, mSnapshotHeight);
        naSetup(mActiveMedia.ordinal(), mInputSource, width, height);
        naPlay(mActiveMedia.ordinal());
        this.mPlayerStatus = PlayerStatus.PLAYING;
        Log.d("mPlayerStatus change: " + mPlayerStatus);
    }

    /**
     * ARGB_8888 uses 4 bytes per pixel, so 640x480 takes 1,228,800 bytes.
     */
    private void initSnapshotTexture(int width, int height){
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        mSnapshotBitmap = Bitmap.createBitmap(width, height, conf);
        naUpdateSnapshotBitmap(mSnapshotBitmap, width, height);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("surfacechanged: " + width + ":" + height + " / " + format);
        synchronized (this){
            // The Surface is passed on every change, before any pending start uses it.
            naSurfaceChanged(holder.getSurface());
            if (mStartAfterLoad){
                mStartAfterLoad = false;
                naInit(mActiveMedia.ordinal(), mInputSource);
                startPlay(width, height);
            }
            mFirstTimeInitialized = true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mIsSurfaceCreated = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("surfaceDestroyed");
        stop();
        mIsSurfaceCreated = false;
    }

    /**
     * Both save the bitmap registered through naUpdateSnapshotBitmap, using the base class.
     */
    public void onSnapshotTaken() throws IOException {
        saveSnapshot();
    }

    public void onSystemSnapshotTaken() throws IOException {
        saveSystemSnapshot();
    }

    public void onVideoResolutionChange(int width, int height){
        synchronized (this){
            Log.d("videoResolutionChange W = " + width + " H = " + height);

            // Reallocates only on a real change: 1280x720 after 640x480 replaces the bitmap, while
            // the same size again does nothing.
            if (mSnapshotWidth != width || mSnapshotHeight != height){
                mSnapshotWidth = width;
                mSnapshotHeight = height;

                initSnapshotTexture(width, height);
            }
        }
    }

    /**
     * Deletes the previous full-size system snapshot. It starts the repeating snapshot runnable
     * only when auto snapshots are enabled and the media includes video, then tells the listener
     * if one is set. The static lock drops any call made while another is running.
     */
    public void onMediaDecodeStart() {

        if (!mMediaDecodingStartLock) {
            mMediaDecodingStartLock = true;
            Log.d("onMediaDecodeStart");
            FileUtils.deleteFile(mContext.getFilesDir() + "/thumbs/" + Settings.getBigSnapShotFileName("jpeg"));

            if (App.get().getSettings().isAutoSnapshotEnabled() &&
                    (mActiveMedia == ActiveMedia.AUDIO_VIDEO || mActiveMedia == ActiveMedia.VIDEO)) {
                mSnapshotHandler.postDelayed(mTakeSnapshotRequestTimeoutCallback, DEFAULT_SNAPSHOT_TIMEOUT);
            }

            if (mListener != null) {
                mListener.onMediaDecoderStart();
            }

            mMediaDecodingStartLock = false;
        }
    }

    public void onMediaDecodeFinished() {}

    @Override
    public void disableAudio(boolean isDisabled) {
        mAudioDisabled = isDisabled;
        // The native side takes an enable flag, so disabling audio sends 0.
        naEnableAudio(mAudioDisabled ? 0 : 1);
    }
}
