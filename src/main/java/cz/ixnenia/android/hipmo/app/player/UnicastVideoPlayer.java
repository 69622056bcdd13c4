/*
 * Shows a camera's image stream on a SurfaceView. play requests the stream through the REST
 * manager, and a HandlerThread then reads images one after another; each image is preceded by a
 * header block that ends in a blank line and carries a Content-Length. Each image is decoded into
 * mSnapshotBitmap, scaled to the surface and drawn, and each drawn frame refreshes a timestamp. A
 * checker on the constructing thread's looper restarts the session when frames stop for more than
 * 2.5 s. stop ends a session by changing the status and dropping mStream, which the reader loop
 * tests on each pass.
 */
package cz.ixnenia.android.hipmo.app.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UnicastVideoPlayer
        extends AbstractPlayer
        implements SurfaceHolder.Callback {

    private static final String CONTENT_LENGTH = "Content-Length: ";
    private static final String HEADERS_DELIMITER = "\r\n\r\n";
    private static final int READ_CHUNK_SIZE = 8192;

    private static final int FRAMES_CHECKER_PERIOD = 4000;
    private static final long MAX_FRAME_DELAY = 2500;

    private SurfaceHolder mHolder;

    private boolean mAlreadyGotFrame = false;
    private int mDefaultColor = 0xFF000000;
    private long mLastFrameTimestamp = 0;
    private HandlerThread mDecodingThread = null;
    /** The stream of the current session; the reader of any other stream ends and closes it. */
    private volatile InputStream mStream = null;
    private Handler mFramesCheckerHandler = new Handler();

    /**
     * Compares the current time with the last drawn frame. Example: a last frame at 10000 ms and a
     * check at 14000 ms give 4000 > 2500, so the session is stopped and play is called again 1000
     * ms later with the same media and source. A session with no frame by its first check, 8000 ms
     * after play, is therefore restarted.
     */
    private Runnable mFramesCheckerCallBack = new Runnable() {
        @Override
        public void run() {
            long time = System.currentTimeMillis();
            if (time-mLastFrameTimestamp > MAX_FRAME_DELAY) {
                stop();
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        play(mActiveMedia, mInputSource);
                    }
                }, 1000);
            }
            // This repost also happens after the stop above; the delayed play calls stop again,
            // which removes it before play posts its own.
            mFramesCheckerHandler.postDelayed(mFramesCheckerCallBack, FRAMES_CHECKER_PERIOD);
        }
    };

    public UnicastVideoPlayer(Context context) {
        super(context);
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
        mSurfaceView.getHolder().addCallback(this);
    }

    @Override
    public void requestSnapshot() {
        saveSnapshot();
    }

    /**
     * Returns the text after headerKey up to the next newline, trimmed, so "Content-Length:
     * 1234\r\n" gives "1234". Any exception yields null.
     */
    private String getHeaderValue(String headerKey, String header){
        String retVal = null;
        try {
            int keyPos = header.indexOf(headerKey);
            int keyLength = headerKey.length();
            int lineEndPos = header.indexOf('\n', keyPos);
            retVal = header.substring(keyPos+keyLength, lineEndPos).trim();
        } catch (Exception ex){}
        return retVal;
    }

    /**
     * Reads byte by byte until the text contains CRLF CRLF and returns all the text read, or null
     * at end of stream or on an IO error. The loop reads the next byte before it tests
     * captureHeader, so one byte after the delimiter is consumed and not kept.
     */
    private String readHeaders(InputStream stream){
        String headers = null;

        int currByte = -1;
        boolean captureHeader = true;

        try {
            StringWriter stringWriter = new StringWriter(128);

            while ((currByte = stream.read()) > -1 && captureHeader) {
                stringWriter.write(currByte);
                String tempString = stringWriter.toString();
                int delimPos = tempString.indexOf(HEADERS_DELIMITER);
                if (delimPos > 0) {
                    headers = tempString;
                    captureHeader = false;
                }
            }
        } catch (IOException ex) {
            Log.e("Could not read headers.");
            ex.printStackTrace();
        }
        return headers;
    }

    /**
     * Returns length + 1 bytes: a written 0xFF, then up to Content-Length bytes from the stream.
     * Returns null when there are no headers or no positive length.
     */
    private byte[] receiveNextImage(InputStream stream) throws IOException {
        byte[] retVal = null;
        String headers = readHeaders(stream);

        if (headers != null) {
            int length = 0;
            try {
                String sz = getHeaderValue(CONTENT_LENGTH, headers);
                length = Integer.parseInt(sz);
            } catch (Exception ex) {}
            // The upper bound keeps length + 1 below from overflowing.
            if (length > 0 && length < Integer.MAX_VALUE) {
                ByteArrayOutputStream imageStream = new ByteArrayOutputStream(Math.min(length + 1, READ_CHUNK_SIZE));
                // Occupies the position of the byte that readHeaders consumed after the delimiter.
                imageStream.write(0xFF);
                byte[] chunk = new byte[Math.min(length, READ_CHUNK_SIZE)];
                int remaining = length;
                // Each read asks for at most the remaining count, so the next header stays in the
                // stream. Example: length 20000 reads 8192, 8192 and 3616. If the stream ends
                // early, the loop breaks and the partial image is returned.
                while (remaining > 0) {
                    int receivedBytes = stream.read(chunk, 0, Math.min(chunk.length, remaining));
                    if (receivedBytes < 0) { break; }
                    imageStream.write(chunk, 0, receivedBytes);
                    remaining -= receivedBytes;
                }
                retVal = imageStream.toByteArray();
            }
        }
        return retVal;
    }

    /**
     * The first image read here only serves to enter the loop and is never drawn. The loop ends on
     * a null image, when the status leaves PLAYING or when the stream is no longer the session's.
     */
    private void readImageStream(InputStream stream) throws IOException {
        byte[] imageBuffer = receiveNextImage(stream);
        while ((imageBuffer != null) && mPlayerStatus == PlayerStatus.PLAYING && stream == mStream) {
            try{
                // Without a holder, the loop repeats without reading until a surface callback sets
                // one.
                if (mHolder ==null){
                    continue;
                }

                imageBuffer = receiveNextImage(stream);
                if (imageBuffer != null){
                    //Image preprocessing
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    // Kept as the latest frame for snapshots, even when it is not drawn.
                    mSnapshotBitmap = BitmapFactory.decodeByteArray(imageBuffer, 0 ,imageBuffer.length, options);

                    if (mSurfaceView != null){
                        // Stretched to the exact surface size with filtering, so the image's
                        // aspect ratio is not kept.
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                                mSnapshotBitmap,
                                mSurfaceView.getWidth(),
                                mSurfaceView.getHeight(),
                                true);

                        if (scaledBitmap != null) {
                            Rect r = new Rect(0, 0, mSurfaceView.getWidth(), mSurfaceView.getHeight());
                            Canvas canvas = mHolder.lockCanvas(r);
                            if (canvas != null){
                                Paint p = new Paint();
                                p.setAntiAlias(true);
                                p.setFilterBitmap(true);
                                canvas.drawBitmap(scaledBitmap, 0, 0, p);
                                mHolder.unlockCanvasAndPost(canvas);
                                scaledBitmap.recycle();
                                // Only frames actually posted to the surface count for the frame
                                // checker.
                                onFrameReceived();
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Each call starts a new HandlerThread and stores it in mDecodingThread so that stop can quit
     * it. The try-with-resources closes the stream when the reader loop ends, whether normally or
     * by exception.
     */
    private void runImageStreamReaderThread(final InputStream stream) {
        mDecodingThread = new HandlerThread("Unicaster");
        mDecodingThread.start();
        Handler h = new Handler(mDecodingThread.getLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = stream) {
                    readImageStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void play(final ActiveMedia activeMedia, final String inputSource){
        // Only logs unless both the surface and the REST manager are set. Otherwise it stops the
        // previous session, marks PLAYING before the stream exists, starts the snapshot runnable
        // after 3000 ms and the frame checker after 8000 ms, and asks the camera for a 640x480
        // stream at Settings.UNICAST_FPS.
        if (mSurfaceView != null && mManager != null){

            stop();

            mPlayerStatus = PlayerStatus.PLAYING;
            mInputSource = inputSource;
            mActiveMedia = activeMedia;
            mAlreadyGotFrame = false;

            clearSurface(mDefaultColor);

            mSnapshotHandler.postDelayed(mTakeSnapshotRequestTimeoutCallback,DEFAULT_SNAPSHOT_TIMEOUT );
            mFramesCheckerHandler.postDelayed(mFramesCheckerCallBack, 8000 );

            mManager.cameraDefaultStream(REQUESTED_SNAPSHOT_WIDTH, REQUESTED_SNAPSHOT_HEIGHT, Settings.UNICAST_FPS, new Callback<Response>() {
                @Override
                public void success(Response response, Response rawResponse) {
                    try {
                        // Stored before the reader starts, so the reader's stream == mStream test
                        // holds for this session until a later play or stop replaces or clears it.
                        mStream = response.getBody().in();
                        runImageStreamReaderThread(mStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // A failed request leaves the status PLAYING with no reader, and the frame checker
                // then restarts the session.
                @Override
                public void failure(RetrofitError error) {

                }
            });

        }else{
            Log.e("Surface & Helios Rest Api manager must be set.");
        }
    }

    /**
     * Setting INITIALIZED and dropping the session's stream end the reader loop, and its thread
     * quits. The join waits at most 200 ms.
     */
    @Override
    public void stop(){
        clearSurface(mDefaultColor);

        mSnapshotHandler.removeCallbacks(mTakeSnapshotRequestTimeoutCallback);
        mFramesCheckerHandler.removeCallbacks(mFramesCheckerCallBack);
        mPlayerStatus = PlayerStatus.INITIALIZED;
        mStream = null;

        if (mDecodingThread != null) {
            mDecodingThread.quit();
            try {
                mDecodingThread.join(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Lets the next session save a new full-size system snapshot.
        mBigSnapshotTaken = false;
    }

    @Override
    public void disableAudio(boolean isDisabled) {
        this.mAudioDisabled = isDisabled;
    }

    @Override
    protected void requestSystemSnapshot() {
        saveSystemSnapshot();
    }

    /**
     * lockCanvas returns null when the surface is not ready, and then nothing is drawn.
     */
    private void clearSurface(int color){
        if(mSurfaceView==null){
            return;
        }
        Canvas canvas = mSurfaceView.getHolder().lockCanvas(null);
        if(canvas!=null){
            canvas.drawColor(color);
            mSurfaceView.getHolder().unlockCanvasAndPost(canvas);
        }
    }

    /**
     * The listener hears only of the first drawn frame after each play, so it must be set before
     * that frame arrives. Every frame refreshes the timestamp the checker compares against.
     */
    private void onFrameReceived(){

        if (!mAlreadyGotFrame){
            mAlreadyGotFrame = true;
            mListener.onMediaDecoderStart();
        }

        mLastFrameTimestamp = System.currentTimeMillis();
    }

    /**
     * Each surface callback stores the holder that the reader loop draws through.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        mHolder = surfaceHolder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        mHolder = surfaceHolder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        mHolder = surfaceHolder;
    }
}
