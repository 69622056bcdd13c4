/*
 * Declares two callbacks that each receive a java.io.File; implementers decide what each event
 * means.
 */
package cz.ixnenia.android.hipmo.app.widget;

import java.io.File;

public interface IFolderItemListener {

	public void onCannotFileRead(File file);
	public void onFileClicked(File file);
}
