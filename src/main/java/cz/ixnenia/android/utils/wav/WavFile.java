package cz.ixnenia.android.utils.wav;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads or writes an uncompressed PCM RIFF/WAV file with 8-bit (unsigned) or 16-bit (signed,
 * little-endian) samples. Samples are exchanged as doubles in [-1, 1), interleaved by channel.
 * A file is either opened for reading (openWavFile) or created for writing (newWavFile).
 */
public class WavFile {

    private static final int FORMAT_PCM = 1;
    private static final int HEADER_SIZE = 44;

    private InputStream mIn;
    private OutputStream mOut;

    private int mNumChannels;
    private long mSampleRate;
    private int mBitsPerSample;
    private int mBytesPerSample;
    private long mNumFrames;
    // Frames read or written so far
    private long mFrameCounter = 0;

    private WavFile() {
    }

    public int getNumChannels() {
        return mNumChannels;
    }

    public long getSampleRate() {
        return mSampleRate;
    }

    public long getNumFrames() {
        return mNumFrames;
    }

    /**
     * Opens a WAV file for reading. The chunks are walked until the data chunk; a "fmt " chunk
     * must come before it.
     */
    public static WavFile openWavFile(File file) throws IOException, WavFileException {
        WavFile wav = new WavFile();
        wav.mIn = new BufferedInputStream(new FileInputStream(file));
        try {
            wav.readHeader();
        } catch (IOException | WavFileException e) {
            wav.mIn.close();
            throw e;
        }
        return wav;
    }

    /**
     * Creates a WAV file for writing numFrames frames. The header is written now with the sizes
     * of numFrames; writeFrames accepts no more than numFrames frames in total.
     */
    public static WavFile newWavFile(File file, int numChannels, long numFrames, int validBits,
                                     long sampleRate) throws IOException, WavFileException {
        if (validBits != 8 && validBits != 16) {
            throw new WavFileException("Unsupported bits per sample: " + validBits);
        }
        WavFile wav = new WavFile();
        wav.mNumChannels = numChannels;
        wav.mSampleRate = sampleRate;
        wav.mBitsPerSample = validBits;
        wav.mBytesPerSample = validBits / 8;
        wav.mNumFrames = numFrames;

        wav.mOut = new BufferedOutputStream(new FileOutputStream(file));
        long dataSize = wav.getDataSize();
        int blockAlign = numChannels * wav.mBytesPerSample;
        byte[] header = new byte[HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        putLE(header, 4, 4, HEADER_SIZE - 8 + dataSize + (dataSize & 1));
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putLE(header, 16, 4, 16);
        putLE(header, 20, 2, FORMAT_PCM);
        putLE(header, 22, 2, numChannels);
        putLE(header, 24, 4, sampleRate);
        putLE(header, 28, 4, sampleRate * blockAlign);
        putLE(header, 32, 2, blockAlign);
        putLE(header, 34, 2, validBits);
        putAscii(header, 36, "data");
        putLE(header, 40, 4, dataSize);
        wav.mOut.write(header);
        return wav;
    }

    /**
     * Reads up to numFrames frames into buffer, interleaved by channel. A file cut short of the
     * size in its header ends where its bytes end.
     * @return the number of frames read, 0 at the end of the data
     */
    public int readFrames(double[] buffer, int numFrames) throws IOException, WavFileException {
        if (mIn == null) {
            throw new WavFileException("File is not open for reading");
        }
        int frameSize = mNumChannels * mBytesPerSample;
        byte[] bytes = new byte[(int) Math.min(numFrames, mNumFrames - mFrameCounter) * frameSize];
        int frames = readAvailable(mIn, bytes) / frameSize;
        for (int i = 0; i < frames * mNumChannels; i++) {
            if (mBitsPerSample == 8) {
                buffer[i] = ((bytes[i] & 0xff) - 128) / 128.0;
            } else {
                int sample = (bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8);
                buffer[i] = sample / 32768.0;
            }
        }
        mFrameCounter += frames;
        return frames;
    }

    /**
     * Writes up to numFrames frames from buffer, interleaved by channel, but no more than the
     * frames left of the count given to newWavFile. Values are clipped to the sample range.
     * @return the number of frames written
     */
    public int writeFrames(double[] buffer, int numFrames) throws IOException, WavFileException {
        if (mOut == null) {
            throw new WavFileException("File is not open for writing");
        }
        int frames = (int) Math.min(numFrames, mNumFrames - mFrameCounter);
        byte[] bytes = new byte[frames * mNumChannels * mBytesPerSample];
        for (int i = 0; i < frames * mNumChannels; i++) {
            if (mBitsPerSample == 8) {
                long sample = clip(Math.round(buffer[i] * 128.0), -128, 127);
                bytes[i] = (byte) (sample + 128);
            } else {
                long sample = clip(Math.round(buffer[i] * 32768.0), -32768, 32767);
                bytes[2 * i] = (byte) sample;
                bytes[2 * i + 1] = (byte) (sample >> 8);
            }
        }
        mOut.write(bytes);
        mFrameCounter += frames;
        return frames;
    }

    /**
     * Closes the file. A written file gets the pad byte RIFF requires after odd-sized data.
     */
    public void close() throws IOException {
        if (mIn != null) {
            mIn.close();
            mIn = null;
        }
        if (mOut != null) {
            if ((getDataSize() & 1) != 0) {
                mOut.write(0);
            }
            mOut.close();
            mOut = null;
        }
    }

    private long getDataSize() {
        return mNumFrames * mNumChannels * mBytesPerSample;
    }

    private void readHeader() throws IOException, WavFileException {
        byte[] riff = new byte[12];
        readFully(mIn, riff);
        if (!"RIFF".equals(getAscii(riff, 0)) || !"WAVE".equals(getAscii(riff, 8))) {
            throw new WavFileException("Not a RIFF/WAVE file");
        }

        boolean formatFound = false;
        byte[] chunkHeader = new byte[8];
        while (true) {
            readFully(mIn, chunkHeader);
            String chunkId = getAscii(chunkHeader, 0);
            long chunkSize = getLE(chunkHeader, 4, 4);

            if ("fmt ".equals(chunkId)) {
                if (chunkSize < 16) {
                    throw new WavFileException("Bad fmt chunk");
                }
                byte[] fmt = new byte[(int) chunkSize];
                readFully(mIn, fmt);
                skipFully(mIn, chunkSize & 1);
                int format = (int) getLE(fmt, 0, 2);
                mNumChannels = (int) getLE(fmt, 2, 2);
                mSampleRate = getLE(fmt, 4, 4);
                mBitsPerSample = (int) getLE(fmt, 14, 2);
                if (format != FORMAT_PCM) {
                    throw new WavFileException("Not PCM, format " + format);
                }
                if (mBitsPerSample != 8 && mBitsPerSample != 16) {
                    throw new WavFileException("Unsupported bits per sample: " + mBitsPerSample);
                }
                if (mNumChannels < 1) {
                    throw new WavFileException("Bad channel count: " + mNumChannels);
                }
                mBytesPerSample = mBitsPerSample / 8;
                formatFound = true;
            } else if ("data".equals(chunkId)) {
                if (!formatFound) {
                    throw new WavFileException("data chunk before fmt chunk");
                }
                mNumFrames = chunkSize / (mNumChannels * mBytesPerSample);
                return;
            } else {
                skipFully(mIn, chunkSize + (chunkSize & 1));
            }
        }
    }

    private static long clip(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    private static void readFully(InputStream in, byte[] bytes) throws IOException {
        if (readAvailable(in, bytes) < bytes.length) {
            throw new EOFException();
        }
    }

    /**
     * Fills bytes until it is full or the stream ends.
     * @return the number of bytes read
     */
    private static int readAvailable(InputStream in, byte[] bytes) throws IOException {
        int offset = 0;
        while (offset < bytes.length) {
            int n = in.read(bytes, offset, bytes.length - offset);
            if (n < 0) {
                break;
            }
            offset += n;
        }
        return offset;
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                n = 1;
            }
            count -= n;
        }
    }

    private static String getAscii(byte[] bytes, int offset) {
        return new String(bytes, offset, 4, StandardCharsets.US_ASCII);
    }

    private static long getLE(byte[] bytes, int offset, int count) {
        long value = 0;
        for (int i = count - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xff);
        }
        return value;
    }

    private static void putAscii(byte[] bytes, int offset, String text) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putLE(byte[] bytes, int offset, int count, long value) {
        for (int i = 0; i < count; i++) {
            bytes[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
