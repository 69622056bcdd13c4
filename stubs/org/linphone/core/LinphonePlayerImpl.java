// Stand-in for the Linphone SIP engine's call player: it reads the WAV header of the file it
// opens and, once started, reports endOfFile when the file's duration has passed (through a
// Handler on the starting thread's looper). No sound is mixed into the call.
package org.linphone.core;

import android.os.Handler;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class LinphonePlayerImpl implements LinphonePlayer {

    private State mState = State.closed;
    private Listener mListener;
    private long mDurationMs;
    private Handler mHandler;

    private final Runnable mEndOfFile = new Runnable() {
        @Override
        public void run() {
            mState = State.paused;
            mListener.endOfFile(LinphonePlayerImpl.this);
        }
    };

    @Override
    public int open(String filename, Listener listener) {
        if (mState != State.closed) {
            return -1;
        }
        long durationMs = wavDurationMs(filename);
        if (durationMs < 0) {
            return -1;
        }
        mDurationMs = durationMs;
        mListener = listener;
        mState = State.paused;
        return 0;
    }

    @Override
    public int start() {
        if (mState != State.paused) {
            return -1;
        }
        mHandler = new Handler();
        mHandler.postDelayed(mEndOfFile, mDurationMs);
        mState = State.playing;
        return 0;
    }

    @Override
    public void close() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mEndOfFile);
        }
        mState = State.closed;
    }

    @Override
    public State getState() {
        return mState;
    }

    /**
     * Walks the RIFF chunks: the "fmt " chunk gives the byte rate, the "data" chunk the length
     * (cut to what the file really holds). Returns -1 for a file that is not a readable WAV file.
     */
    private static long wavDurationMs(String filename) {
        try (RandomAccessFile file = new RandomAccessFile(filename, "r")) {
            byte[] riff = new byte[12];
            file.readFully(riff);
            if (!new String(riff, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                    || !new String(riff, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
                return -1;
            }
            long byteRate = 0;
            byte[] chunk = new byte[8];
            while (file.getFilePointer() + 8 <= file.length()) {
                file.readFully(chunk);
                String id = new String(chunk, 0, 4, StandardCharsets.US_ASCII);
                long size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
                long next = file.getFilePointer() + size + (size & 1);
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    file.readFully(fmt);
                    byteRate = ByteBuffer.wrap(fmt, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
                } else if (id.equals("data")) {
                    if (byteRate == 0) {
                        return -1;
                    }
                    long dataSize = Math.min(size, file.length() - file.getFilePointer());
                    return dataSize * 1000 / byteRate;
                }
                file.seek(next);
            }
        } catch (IOException e) {
            return -1;
        }
        return -1;
    }
}
