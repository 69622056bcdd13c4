/*
 * A folder-picker dialog that serialises the current preferences. onCreateDialog builds a
 * FolderLayout rooted at external storage. The OK handler joins the browser's current folder with
 * the fixed file name and calls writeConfig, which streams the preference map through an
 * XmlSerializer. writeValue chooses an element for each value type. Success and IOException each
 * end in a toast naming the full path.
 */
package cz.ixnenia.android.hipmo.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Xml;
import android.widget.Toast;

import org.xmlpull.v1.XmlSerializer;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.core.SettingsPrefs;
import cz.ixnenia.android.hipmo.app.widget.FolderLayout;
import cz.ixnenia.android.hipmo.app.widget.IFolderItemListener;
import cz.ixnenia.android.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The user browses to a folder; on OK the app's preferences, minus
 * SettingsPrefs.EXCLUDE_FROM_EXPORT, are written there as Settings.FILE_CONFIGURATION_XML. The
 * file has the shape of Android's shared_prefs XML, so ImportConfigDialogFragment reads every
 * value back with its type:
 * <map><string name="k">v</string><int name="k" value="1"/><set name="k"><string>v</string></set></map>
 */
public class ExportConfigDialogFragment extends DialogFragment implements IFolderItemListener {

	/**
	 * This is read once when the class loads, and every dialog opens the browser here.
	 */
	private static final String DEFAULT_FILE_SYSTEM_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * Set in onCreateDialog and read later by the OK handler to get the chosen folder.
	 */
	FolderLayout mFolderLayout;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mFolderLayout = new FolderLayout(getActivity());
		mFolderLayout.setIFolderItemListener(this);
		mFolderLayout.setDir(DEFAULT_FILE_SYSTEM_PATH);
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(Settings.FILE_CONFIGURATION_XML)
			.setView(mFolderLayout)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						File file = new File(mFolderLayout.getCurrentDir(), Settings.FILE_CONFIGURATION_XML);
						try {
							writeConfig(file);
							Toast.makeText(getActivity(), "Exported " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
						} catch (IOException e) {
							Log.e("Could not export configuration", e);
							Toast.makeText(getActivity(), "Could not export " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
						}
					}
				})
			.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	private void writeConfig(File file) throws IOException {
		// The exclusion array is wrapped in a list only so that contains() can test each key.
		List<String> excluded = Arrays.asList(SettingsPrefs.EXCLUDE_FROM_EXPORT);
		// FileOutputStream creates or truncates the file, so an earlier export in the same folder
		// is replaced.
		FileOutputStream out = new FileOutputStream(file);
		try {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, "utf-8");
			// The encoding here must match the one given to setOutput. The true argument writes
			// standalone="yes" in the declaration.
			serializer.startDocument("utf-8", true);
			serializer.startTag(null, "map");
			// Elements appear in the file in the preference map's iteration order, not sorted by
			// key.
			for (Map.Entry<String, ?> entry : App.get().getSettings().getSettings().getAll().entrySet()) {
				if (excluded.contains(entry.getKey()))
					continue;
				writeValue(serializer, entry.getKey(), entry.getValue());
			}
			serializer.endTag(null, "map");
			serializer.endDocument();
		} finally {
			// Closed in finally, so the handle is released even if serialising throws; a partly
			// written file is left in place.
			out.close();
		}
	}

	/**
	 * Strings are written as element text so any characters survive XML escaping. A set nests one
	 * unnamed string element per item. Every other type goes in a value attribute.
	 */
	private void writeValue(XmlSerializer serializer, String name, Object value) throws IOException {
		if (value instanceof String) {
			serializer.startTag(null, "string");
			serializer.attribute(null, "name", name);
			serializer.text((String) value);
			serializer.endTag(null, "string");
		} else if (value instanceof Set) {
			serializer.startTag(null, "set");
			serializer.attribute(null, "name", name);
			for (Object item : (Set<?>) value) {
				serializer.startTag(null, "string");
				// The cast holds because shared preferences store sets only as string sets.
				serializer.text((String) item);
				serializer.endTag(null, "string");
			}
			serializer.endTag(null, "set");
		} else {
			String tag;
			if (value instanceof Boolean) {
				tag = "boolean";
			} else if (value instanceof Integer) {
				tag = "int";
			} else if (value instanceof Long) {
				tag = "long";
			} else {
				// Float is the fallback, so any type not matched above is written as a float
				// element.
				tag = "float";
			}
			serializer.startTag(null, tag);
			serializer.attribute(null, "name", name);
			// String.valueOf yields forms such as true, 42 or 3.5, which the importer's valueOf
			// calls parse back.
			serializer.attribute(null, "value", String.valueOf(value));
			serializer.endTag(null, tag);
		}
	}

	/**
	 * This only reports the unreadable folder by its name.
	 */
	@Override
	public void onCannotFileRead(File file) {
		Toast.makeText(getActivity(), "[" + file.getName() + "] folder can't be read!", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onFileClicked(File file) {
		// Only the folder matters here.
	}
}
