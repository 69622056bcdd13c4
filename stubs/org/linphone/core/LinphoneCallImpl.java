// Stand-in for the Linphone SIP engine's call object. Its state is set by LinphoneCoreImpl while
// iterate() runs. It keeps the DTMF digits sent during the call (getSentDtmf), writes a
// placeholder JPEG for takeSnapshot and a small Matroska file (an audio track header and the
// recorded duration, no frames) for startRecording/stopRecording.
package org.linphone.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class LinphoneCallImpl implements LinphoneCall {

    final boolean mIncoming;
    private final LinphoneAddress mRemote;
    private final LinphoneCallLog mCallLog;
    volatile State mState = State.Idle;
    LinphoneCallParams mParams;
    private long mConnectedAt = -1;
    private long mEndedAt = -1;
    private long mRecordingSince = -1;
    private final StringBuffer mSentDtmf = new StringBuffer();
    private final LinphonePlayerImpl mPlayer = new LinphonePlayerImpl();

    LinphoneCallImpl(boolean incoming, LinphoneAddress remote, LinphoneAddress local, LinphoneCallParams params) {
        mIncoming = incoming;
        mRemote = remote;
        mCallLog = incoming ? new LinphoneCallLog(remote, local) : new LinphoneCallLog(local, remote);
        mParams = params;
    }

    /** The DTMF digits sent during this call, in order. */
    public String getSentDtmf() {
        return mSentDtmf.toString();
    }

    void sendDtmf(char digit) {
        mSentDtmf.append(digit);
    }

    boolean isEnded() {
        return mState == State.CallEnd || mState == State.CallReleased || mState == State.Error;
    }

    boolean isIncomingPending() {
        return mIncoming && (mState == State.IncomingReceived || mState == State.CallIncomingEarlyMedia);
    }

    boolean hasVideo() {
        return mParams.mVideoEnabled;
    }

    void connected() {
        mConnectedAt = SystemClock.elapsedRealtime();
    }

    /** The call's media stops: the duration stops counting, a recording is closed, the player stops. */
    void ended() {
        mEndedAt = SystemClock.elapsedRealtime();
        stopRecording();
        mPlayer.close();
    }

    @Override
    public LinphoneAddress getRemoteAddress() {
        return mRemote;
    }

    @Override
    public String getRemoteContact() {
        // Linphone gives the far end's Contact header here; this class has no such header and
        // returns the remote address's URI instead.
        return mRemote.asStringUriOnly();
    }

    @Override
    public LinphoneCallLog getCallLog() {
        return mCallLog;
    }

    @Override
    public int getDuration() {
        if (mConnectedAt < 0) {
            return 0;
        }
        long end = mEndedAt >= 0 ? mEndedAt : SystemClock.elapsedRealtime();
        return (int) ((end - mConnectedAt) / 1000);
    }

    /** No effect: the stand-in captures no camera. */
    @Override
    public void enableCamera(boolean enabled) {
    }

    /** Writes a grey placeholder frame as JPEG, only while the call receives video. */
    @Override
    public void takeSnapshot(String path) {
        if (!hasVideo() || !(mState == State.OutgoingEarlyMedia || mState == State.CallIncomingEarlyMedia
                || mState == State.Connected || mState == State.StreamsRunning)) {
            Log.w("LinphoneCallImpl", "No video stream for a snapshot to " + path);
            return;
        }
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        try (FileOutputStream out = new FileOutputStream(path)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            Log.e("LinphoneCallImpl", "Snapshot to " + path + " failed", e);
        }
        frame.recycle();
    }

    @Override
    public void startRecording() {
        // When no record file was set in the params, Linphone logs an error; here the call returns
        // without a word. A second start while recording keeps the first start time.
        if (mParams.mRecordFile == null || mRecordingSince >= 0) {
            return;
        }
        mRecordingSince = SystemClock.elapsedRealtime();
    }

    @Override
    public void stopRecording() {
        if (mRecordingSince < 0) {
            return;
        }
        long durationMs = SystemClock.elapsedRealtime() - mRecordingSince;
        mRecordingSince = -1;
        // The file is only created at stop, with a header and the duration but no audio, whereas
        // Linphone writes the recorded audio into the file while the call records.
        try (FileOutputStream out = new FileOutputStream(mParams.mRecordFile)) {
            out.write(matroska(durationMs));
        } catch (IOException e) {
            Log.e("LinphoneCallImpl", "Record to " + mParams.mRecordFile + " failed", e);
        }
    }

    @Override
    public LinphonePlayer getPlayer() {
        return mPlayer;
    }

    /** EBML header, then a Segment with Info (duration in ms) and one 8 kHz 16-bit mono PCM track. */
    private static byte[] matroska(long durationMs) {
        byte[] app = "linphone stand-in".getBytes(StandardCharsets.US_ASCII);
        byte[] header = element(0x1A45DFA3,
                element(0x4286, uint(1)),
                element(0x42F7, uint(1)),
                element(0x42F2, uint(4)),
                element(0x42F3, uint(8)),
                element(0x4282, "matroska".getBytes(StandardCharsets.US_ASCII)),
                element(0x4287, uint(2)),
                element(0x4285, uint(2)));
        byte[] info = element(0x1549A966,
                element(0x2AD7B1, uint(1000000)),
                element(0x4489, ByteBuffer.allocate(8).putDouble(durationMs).array()),
                element(0x4D80, app),
                element(0x5741, app));
        byte[] tracks = element(0x1654AE6B,
                element(0xAE,
                        element(0xD7, uint(1)),
                        element(0x73C5, uint(1)),
                        element(0x83, uint(2)),
                        element(0x86, "A_PCM/INT/LIT".getBytes(StandardCharsets.US_ASCII)),
                        element(0xE1,
                                element(0xB5, ByteBuffer.allocate(8).putDouble(8000).array()),
                                element(0x9F, uint(1)),
                                element(0x6264, uint(16)))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, header.length);
        byte[] segment = element(0x18538067, info, tracks);
        out.write(segment, 0, segment.length);
        return out.toByteArray();
    }

    /** An EBML element: its id bytes, an 8-byte size and the concatenated body. */
    private static byte[] element(int id, byte[]... body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) {
            if ((id >>> shift) != 0) {
                out.write(id >>> shift);
            }
        }
        long size = 0;
        for (byte[] part : body) {
            size += part.length;
        }
        out.write(0x01);
        for (int shift = 48; shift >= 0; shift -= 8) {
            out.write((int) (size >>> shift));
        }
        for (byte[] part : body) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] uint(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }
}
