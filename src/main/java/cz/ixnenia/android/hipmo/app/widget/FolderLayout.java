package cz.ixnenia.android.hipmo.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder and file browser: the current path above a list of its entries. A folder opens on click,
 * ".." goes up to the parent, and a clicked file becomes the current file. An unreadable folder is
 * reported to the listener and not opened.
 */
public class FolderLayout extends LinearLayout implements AdapterView.OnItemClickListener {

	private IFolderItemListener mFolderListener;
	private TextView mPath;
	private ListView mListView;
	private final List<File> mFiles = new ArrayList<File>();
	private File mCurrentDir;
	/**
	 * Last clicked file; null until a file is clicked, and again after moving to another folder.
	 */
	private File mCurrentFile;

	public FolderLayout(Context context) {
		super(context);
		init(context);
	}

	public FolderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		mPath = new TextView(context);
		addView(mPath, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mListView = new ListView(context);
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mListView.setOnItemClickListener(this);
	}

	public void setIFolderItemListener(IFolderItemListener folderItemListener) {
		mFolderListener = folderItemListener;
	}

	public void setDir(String dirPath) {
		mCurrentDir = new File(dirPath);
		mCurrentFile = null;
		mPath.setText(mCurrentDir.getAbsolutePath());

		mFiles.clear();
		List<String> names = new ArrayList<String>();
		File parent = mCurrentDir.getParentFile();
		if (parent != null) {
			mFiles.add(parent);
			names.add("..");
		}
		// listFiles returns null for a folder that cannot be listed; it is shown empty.
		File[] files = mCurrentDir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				mFiles.add(file);
				names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
			}
		}
		mListView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
	}

	public File getCurrentFile() {
		return mCurrentFile;
	}

	/**
	 * The folder shown now, the target of the export dialogs.
	 */
	public File getCurrentDir() {
		return mCurrentDir;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = mFiles.get(position);
		if (file.isDirectory()) {
			if (file.canRead()) {
				setDir(file.getAbsolutePath());
			} else if (mFolderListener != null) {
				mFolderListener.onCannotFileRead(file);
			}
		} else {
			mCurrentFile = file;
			if (mFolderListener != null)
				mFolderListener.onFileClicked(file);
		}
	}
}
