package cz.ixnenia.android.hipmo.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Xml;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.core.Settings;
import cz.ixnenia.android.hipmo.app.otto.UpdateSettingEvent;
import cz.ixnenia.android.hipmo.app.widget.FolderLayout;
import cz.ixnenia.android.hipmo.app.widget.IFolderItemListener;
import cz.ixnenia.android.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The user picks the configuration file written by ExportConfigDialogFragment (a clicked file, or
 * else Settings.FILE_CONFIGURATION_XML in the folder shown). On OK the whole file is parsed first;
 * only if that succeeds are its values stored, in one commit, and UpdateSettingEvent posted so the
 * settings screen reloads. A missing or broken file changes nothing and is reported with a toast.
 * Keys not in the file keep their values.
 */
public class ImportConfigDialogFragment extends DialogFragment implements IFolderItemListener {

	private static final String DEFAULT_FILE_SYSTEM_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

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
						File file = mFolderLayout.getCurrentFile();
						if (file == null)
							file = new File(mFolderLayout.getCurrentDir(), Settings.FILE_CONFIGURATION_XML);
						importConfig(file);
					}
				})
			.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	@SuppressWarnings("unchecked")
	private void importConfig(File file) {
		Map<String, Object> values;
		try {
			values = readConfig(file);
		} catch (Exception e) {
			// Missing file, bad XML, or a value that does not parse as its type.
			Log.e("Could not import configuration " + file.getAbsolutePath(), e);
			Toast.makeText(getActivity(), "Could not import " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
			return;
		}

		SharedPreferences.Editor editor = App.get().getSettings().getSettings().edit();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof String) {
				editor.putString(entry.getKey(), (String) value);
			} else if (value instanceof Set) {
				editor.putStringSet(entry.getKey(), (Set<String>) value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(entry.getKey(), (Boolean) value);
			} else if (value instanceof Integer) {
				editor.putInt(entry.getKey(), (Integer) value);
			} else if (value instanceof Long) {
				editor.putLong(entry.getKey(), (Long) value);
			} else {
				editor.putFloat(entry.getKey(), (Float) value);
			}
		}
		editor.commit();
		App.get().getBusProvider().post(new UpdateSettingEvent());
	}

	/**
	 * Reads a <map> of typed values (see ExportConfigDialogFragment) without touching the
	 * preferences.
	 */
	private Map<String, Object> readConfig(File file) throws IOException, XmlPullParserException {
		Map<String, Object> values = new HashMap<String, Object>();
		FileInputStream in = new FileInputStream(file);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "utf-8");
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "map");
			// Set while inside <set>, whose <string> items have no name.
			Set<String> set = null;
			int event = parser.next();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					String name = parser.getAttributeValue(null, "name");
					String value = parser.getAttributeValue(null, "value");
					if (tag.equals("set")) {
						set = new HashSet<String>();
						values.put(name, set);
					} else if (tag.equals("string")) {
						String text = parser.nextText();
						if (set != null) {
							set.add(text);
						} else {
							values.put(name, text);
						}
					} else if (tag.equals("boolean")) {
						values.put(name, Boolean.valueOf(value));
					} else if (tag.equals("int")) {
						values.put(name, Integer.valueOf(value));
					} else if (tag.equals("long")) {
						values.put(name, Long.valueOf(value));
					} else if (tag.equals("float")) {
						values.put(name, Float.valueOf(value));
					}
				} else if (event == XmlPullParser.END_TAG && parser.getName().equals("set")) {
					set = null;
				}
				event = parser.next();
			}
		} finally {
			in.close();
		}
		return values;
	}

	@Override
	public void onCannotFileRead(File file) {
		Toast.makeText(getActivity(), "[" + file.getName() + "] folder can't be read!", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onFileClicked(File file) {
		Toast.makeText(getActivity(), getActivity().getString(R.string.selected, file.getAbsoluteFile()), Toast.LENGTH_LONG).show();
	}
}
