package cz.ixnenia.android.hipmo.app;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out:
 * - a phone has a default ringtone, which the app reads when it seeds its settings at start, and
 *   which RingtoneManager opens with a MediaPlayer;
 * - a MediaPlayer plays the phone's media and the files that exist, for as long as a WAV file's
 *   header says (other media: the default ringtone's length);
 * - a microphone delivers its samples in real time, so AudioRecord.read blocks until they are
 *   captured (Robolectric's returns at once, so a recording grows without bound).
 */
public class HostSettings implements TestEnvironmentLifecyclePlugin {

    /** Length of the phone's default ringtone. */
    static final int RINGTONE_MS = 3000;

    @Override
    public void onSetupApplicationState() {
        Settings.System.putString(null, Settings.System.RINGTONE, "content://media/internal/audio/media/1");
        ShadowMediaPlayer.setMediaInfoProvider(HostSettings::media);
        ShadowAudioRecord.setSourceProvider(HostSettings::microphone);
    }

    private static ShadowMediaPlayer.MediaInfo media(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        if (name.startsWith("content://media/") || name.startsWith("content://settings/")) {
            return new ShadowMediaPlayer.MediaInfo(RINGTONE_MS, 0);
        }
        File file = new File(name.startsWith("file://") ? name.substring(7) : name);
        if (!file.isFile()) {
            return null;
        }
        try (RandomAccessFile wav = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[44];
            wav.readFully(header);
            if (header[0] != 'R' || header[1] != 'I' || header[2] != 'F' || header[3] != 'F') {
                return null;
            }
            long byteRate = le(header, 28);
            return new ShadowMediaPlayer.MediaInfo((int) ((file.length() - 44) * 1000 / byteRate), 0);
        } catch (IOException e) {
            return null;
        }
    }

    private static long le(byte[] bytes, int offset) {
        return (bytes[offset] & 0xffL) | (bytes[offset + 1] & 0xffL) << 8
                | (bytes[offset + 2] & 0xffL) << 16 | (bytes[offset + 3] & 0xffL) << 24;
    }

    private static ShadowAudioRecord.AudioRecordSource microphone(AudioRecord record) {
        int bytesPerFrame = record.getChannelCount()
                * (record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
        long bytesPerSecond = (long) record.getSampleRate() * bytesPerFrame;
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes * 1000L / bytesPerSecond);
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInBytes;
            }
        };
    }
}
