/*
 * Lets the user browse external storage in a folder list and import the chosen file as the call
 * recorder's imported tone. On construction, the summary shows the name of the existing imported
 * file if that file exists. The dialog view is inflated, injected and pointed at the storage root,
 * and item callbacks arrive through IFolderItemListener. When the dialog closes positively, the
 * explorer's current file is cropped into a temporary WAV, moved into the recording folder under
 * its own name, and its path saved in settings.
 */
package cz.ixnenia.android.hipmo.app.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.linphone.recorder.CallRecorderSelectedTone;
import cz.ixnenia.android.hipmo.app.widget.FolderLayout;
import cz.ixnenia.android.hipmo.app.widget.IFolderItemListener;
import cz.ixnenia.android.utils.FileUtils;
import cz.ixnenia.android.utils.wav.WavUtil;

import java.io.File;

public class FileSystemDialogPreference extends BaseDialogPreference implements IFolderItemListener {

    /**
     * Evaluated once when the class loads. The explorer starts at this external storage root every
     * time the dialog view is created.
     */
    private static final String DEFAULT_FILE_SYSTEM_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * The length limit in milliseconds (15 000 ms, or 15 seconds) passed to cropWavFile for
     * imported files.
     */
    private static final int MAX_WAV_LENGTH_IN_MS = 15000;

    public FileSystemDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference(context, attrs);
    }

    public FileSystemDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPreference(context, attrs);
    }

    public FileSystemDialogPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initPreference(context, attrs);
    }

    @InjectView(R.id.localfolders)
    FolderLayout mFileSystemExplorer;

    /**
     * Sets the summary only when a saved imported path resolves to an existing file. Otherwise the
     * summary from XML stays.
     */
    private void initPreference(Context context, AttributeSet attrs) {
        setDialogLayoutResource(R.layout.settings_filesystem_preference);

        String recorderFolder = App.get().getRecordToneResolver().getValidRecordPathByToneWithNoDefault(CallRecorderSelectedTone.IMPORTED_FILE, false);
        if (recorderFolder != null) {
            File settingRecorderPath = new File(recorderFolder);
            if (settingRecorderPath.exists()) {
                setSummary(settingRecorderPath.getName());
            }
        }
    }

    @Override
    protected View onCreateDialogView() {
        View dialogView = super.onCreateDialogView();
        ButterKnife.inject(this, dialogView);

        mFileSystemExplorer.setIFolderItemListener(this);
        mFileSystemExplorer.setDir(DEFAULT_FILE_SYSTEM_PATH);

        return dialogView;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        ButterKnife.inject(this, view);
    }

    /**
     * A null file means nothing was selected and is ignored. The selection is first cropped into
     * temp.wav in the recording folder. Only if that succeeds is the temporary file moved to a
     * file with the selected name and the settings path and summary updated. Example: selecting
     * ring.wav anywhere on storage ends as ring.wav in the recording folder.
     */
    private void updateImportedFile(File selectedFile) {
        if (selectedFile != null) {
            File croppedTempFile = new File(App.get().getRecordToneResolver().getRecordPath("temp.wav"));
            boolean succ = WavUtil.cropWavFile(selectedFile, croppedTempFile, MAX_WAV_LENGTH_IN_MS);

            if (succ) {
                File finalFile = new File(App.get().getRecordToneResolver().getRecordPath(selectedFile.getName()));
                FileUtils.moveFile(croppedTempFile, finalFile);
                App.get().getSettings().setCallRecorderImportedFilePath(finalFile.getAbsolutePath());
                setSummary(finalFile.getName());
                Toast.makeText(getContext(), getContext().getString(R.string.selected, finalFile.getAbsoluteFile()), Toast.LENGTH_LONG).show();
            } else {
                 Toast.makeText(getContext(), getContext().getString(R.string.file_must_be_wav, selectedFile.getAbsoluteFile()), Toast.LENGTH_LONG).show();
            }
            // Removes the temporary file whether or not cropping succeeded.
            croppedTempFile.delete();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Only a positive close imports anything. updateImportedFile ignores a null current file.
        if (positiveResult) {
            File lastSelectedWav = mFileSystemExplorer.getCurrentFile();
            updateImportedFile(lastSelectedWav);
        }
    }

    @Override
    public void onCannotFileRead(File file) {
        new AlertDialog.Builder(getContext()).setTitle("[" + file.getName() + "] folder can't be read!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    @Override
    public void onFileClicked(File file) {
        Toast.makeText(getContext(), getContext().getString(R.string.selected, file.getAbsoluteFile()), Toast.LENGTH_LONG).show();
    }
}
