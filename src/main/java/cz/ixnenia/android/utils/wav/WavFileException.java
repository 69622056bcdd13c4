package cz.ixnenia.android.utils.wav;

/**
 * A file that is not a PCM RIFF/WAV file this package can read or write.
 */
public class WavFileException extends Exception {

    public WavFileException(String message) {
        super(message);
    }
}
