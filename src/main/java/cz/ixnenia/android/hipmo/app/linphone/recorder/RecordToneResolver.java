/*
 * Resolves the file paths of the announcement tones under the app's private "tones" folder. init
 * fills a map from each CallRecorderSelectedTone to a fixed WAV path. The imported tone instead
 * takes its path from settings. getCurrentRecordPath reads the selected tone index from settings,
 * converts it to the enum, and returns its path if the file exists, otherwise the default path.
 * The temporary and finish tone paths are fixed and built once in the constructor.
 */
package cz.ixnenia.android.hipmo.app.linphone.recorder;

import android.content.Context;

import cz.ixnenia.android.hipmo.app.App;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RecordToneResolver
{
    /**
     * init fills an entry for every enum value, so the containsKey check fails only for a null
     * tone.
     */
    private Map<CallRecorderSelectedTone, String> mRecords = new HashMap<>();
    private Context mContext;
    private String mTemporaryTonePath;
    private String mFinishTonePath;

    public RecordToneResolver(Context context)
    {
        mContext = context;
        mTemporaryTonePath = mContext.getFilesDir() + "/tones/temp_tone.wav";
        mFinishTonePath = mContext.getFilesDir() + "/tones/recorder_finish_tone.wav";
        init();
    }

    private void init()
    {
        mRecords.put(CallRecorderSelectedTone.DEFAULT, mContext.getFilesDir() + "/tones/default_recorder_tone.wav");
        mRecords.put(CallRecorderSelectedTone.RECORDED, mContext.getFilesDir() + "/tones/recorded_recorder_tone.wav");
        mRecords.put(CallRecorderSelectedTone.IMPORTED_FILE, mContext.getFilesDir() + "/tones/imported_recorder_tone.wav");
    }

    public String getCurrentRecordPath()
    {
        // An out-of-range stored index resolves to DEFAULT.
        final CallRecorderSelectedTone tone = CallRecorderSelectedTone.getByInt(App.get().getSettings().getCallRecorderSelectedTone());
        return getValidRecordPathByTone(tone);
    }

    public String getRecordPath(String name)
    {
        return mContext.getFilesDir() + "/tones/" + name;
    }

    /**
     * Returns null when the tone has no entry, its path is null, or checkExists is set and the
     * file is missing; with checkExists false, a path is returned without touching the disk.
     */
    public String getValidRecordPathByToneWithNoDefault(CallRecorderSelectedTone tone, boolean checkExists)
    {
        if (mRecords.containsKey(tone))
        {
            String path;
            if (tone == CallRecorderSelectedTone.IMPORTED_FILE)
            {
                // The imported tone uses the path saved in settings rather than the map entry,
                // which is only used as the key check.
                path = App.get().getSettings().getCallRecorderImportedFilePath();
            }
            else
            {
                path = mRecords.get(tone);
            }

            if (path != null)
            {
                if (!checkExists)
                {
                    return path;
                }

                File toneFile = new File(path);
                if (toneFile.exists())
                {
                    return path;
                }
            }
        }

        return null;
    }

    public String getValidRecordPathByTone(CallRecorderSelectedTone tone)
    {
        // default path never null
        String defaultPath = getValidRecordPathByToneWithNoDefault(tone, true);
        // The default path is returned without checking that its file exists.
        if (defaultPath == null)
        {
            defaultPath = mRecords.get(CallRecorderSelectedTone.DEFAULT);
        }

        return defaultPath;
    }

    public String getTemporaryTonePath()
    {
        return mTemporaryTonePath;
    }

    public String getFinishTonePath()
    {
        return mFinishTonePath;
    }

}
