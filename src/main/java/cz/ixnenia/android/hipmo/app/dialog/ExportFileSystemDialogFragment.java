/*
 * A folder-picker dialog that copies a queued list of files. Callers add paths with addFilePath
 * before showing it. onCreateDialog builds a FolderLayout starting at external storage, and the OK
 * handler passes the browser's current folder to exportFiles. Each file is copied on its own with
 * its own toast, so one failure does not stop the remaining copies.
 */
package cz.ixnenia.android.hipmo.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.google.common.io.Files;

import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.widget.FolderLayout;
import cz.ixnenia.android.hipmo.app.widget.IFolderItemListener;
import cz.ixnenia.android.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The user browses to a folder; on OK every added file that exists is copied there under its own
 * name, replacing a file of that name. Paths must be added before the dialog is shown.
 */
public class ExportFileSystemDialogFragment extends DialogFragment implements IFolderItemListener {

	/**
	 * This is read once when the class loads, and every dialog opens the browser here.
	 */
	private static final String DEFAULT_FILE_SYSTEM_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

	FolderLayout mFolderLayout;
	/**
	 * The paths are held only on this instance, in the order added. A duplicate path is copied
	 * twice, and the second copy overwrites the first.
	 */
	private final List<String> mFilePaths = new ArrayList<String>();

	public void addFilePath(String filePath) {
		mFilePaths.add(filePath);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mFolderLayout = new FolderLayout(getActivity());
		mFolderLayout.setIFolderItemListener(this);
		mFolderLayout.setDir(DEFAULT_FILE_SYSTEM_PATH);
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(mFolderLayout)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						exportFiles(mFolderLayout.getCurrentDir());
					}
				})
			.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	private void exportFiles(File dir) {
		for (String filePath : mFilePaths) {
			File file = new File(filePath);
			// A missing source is skipped silently, with no toast.
			if (!file.exists())
				continue;
			// The target keeps the source's name, so /a/log.txt becomes dir/log.txt. Two sources
			// with the same name from different folders end as one file, with the later copy
			// overwriting the earlier.
			File target = new File(dir, file.getName());
			try {
				// Guava's Files.copy replaces an existing target file of the same name.
				Files.copy(file, target);
				Toast.makeText(getActivity(), "Exported " + target.getAbsolutePath(), Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				// The log names the source path, while the toast names the target.
				Log.e("Could not export " + filePath, e);
				Toast.makeText(getActivity(), "Could not export " + target.getAbsolutePath(), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onCannotFileRead(File file) {
		Toast.makeText(getActivity(), "[" + file.getName() + "] folder can't be read!", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onFileClicked(File file) {
		// Only the folder matters here.
	}
}
