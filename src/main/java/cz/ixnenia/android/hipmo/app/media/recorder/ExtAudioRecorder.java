package cz.ixnenia.android.hipmo.app.media.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cz.ixnenia.android.utils.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone with AudioRecord into a 16-bit PCM mono WAV file. prepare() writes the
 * 44-byte header, a reader thread appends the samples while recording, and stop() writes the
 * final sizes into the header. An instance records one file: stop() also frees the microphone.
 */
public class ExtAudioRecorder {

	private static final int SAMPLE_RATE = 44100; // the only rate every device must support
	private static final int CHANNELS = 1;
	private static final int BITS_PER_SAMPLE = 16;
	private static final int HEADER_SIZE = 44;

	private String mFilePath;
	private AudioRecord mAudioRecord;
	private RandomAccessFile mFile;
	private int mReadSize;
	private Thread mReaderThread;
	private volatile boolean mIsRecording = false;
	private long mDataSize = 0;

	/**
	 * Only uncompressed (WAV) recording is implemented, so compressed must be false.
	 */
	public static ExtAudioRecorder getInstance(boolean compressed) {
		if (compressed) {
			throw new UnsupportedOperationException("Compressed recording is not supported");
		}
		return new ExtAudioRecorder();
	}

	public void setOutputFile(String path) {
		mFilePath = path;
	}

	/**
	 * Opens the microphone and the output file and writes the WAV header with zero sizes.
	 */
	public void prepare() throws IOException {
		int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mReadSize = minBufferSize;
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);

		mFile = new RandomAccessFile(mFilePath, "rw");
		mFile.setLength(0);
		mDataSize = 0;
		mFile.write(createHeader(0));
	}

	/**
	 * Throws IllegalStateException when the microphone could not be opened (no device or no
	 * RECORD_AUDIO permission).
	 */
	public void start() {
		mAudioRecord.startRecording();
		mIsRecording = true;
		mReaderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[mReadSize];
				while (mIsRecording) {
					int read = mAudioRecord.read(buffer, 0, buffer.length);
					if (read > 0) {
						try {
							mFile.write(buffer, 0, read);
							mDataSize += read;
						} catch (IOException e) {
							Log.e("ExtAudioRecorder write failed", e);
							mIsRecording = false;
						}
					}
				}
			}
		}, "ExtAudioRecorder");
		mReaderThread.start();
	}

	/**
	 * Stops recording, frees the microphone and completes the WAV header.
	 */
	public void stop() throws IOException, InterruptedException {
		mIsRecording = false;
		mAudioRecord.stop();
		mReaderThread.join();
		mReaderThread = null;
		mAudioRecord.release();
		mAudioRecord = null;

		mFile.seek(0);
		mFile.write(createHeader(mDataSize));
		mFile.close();
		mFile = null;
	}

	/**
	 * Frees what is still held; a recording still running is stopped and its file completed.
	 */
	public void release() {
		try {
			if (mReaderThread != null) {
				stop();
			}
			if (mAudioRecord != null) {
				mAudioRecord.release();
				mAudioRecord = null;
			}
			if (mFile != null) {
				mFile.close();
				mFile = null;
			}
		} catch (Exception e) {
			Log.e("ExtAudioRecorder release failed", e);
		}
	}

	private static byte[] createHeader(long dataSize) {
		int blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
		byte[] header = new byte[HEADER_SIZE];
		putText(header, 0, "RIFF");
		putInt(header, 4, 4, HEADER_SIZE - 8 + dataSize);
		putText(header, 8, "WAVE");
		putText(header, 12, "fmt ");
		putInt(header, 16, 4, 16); // fmt chunk size
		putInt(header, 20, 2, 1); // PCM
		putInt(header, 22, 2, CHANNELS);
		putInt(header, 24, 4, SAMPLE_RATE);
		putInt(header, 28, 4, SAMPLE_RATE * blockAlign); // byte rate
		putInt(header, 32, 2, blockAlign);
		putInt(header, 34, 2, BITS_PER_SAMPLE);
		putText(header, 36, "data");
		putInt(header, 40, 4, dataSize);
		return header;
	}

	private static void putText(byte[] bytes, int offset, String text) {
		for (int i = 0; i < text.length(); i++) {
			bytes[offset + i] = (byte) text.charAt(i);
		}
	}

	/**
	 * Little-endian, as RIFF requires.
	 */
	private static void putInt(byte[] bytes, int offset, int count, long value) {
		for (int i = 0; i < count; i++) {
			bytes[offset + i] = (byte) (value >> (8 * i));
		}
	}
}
