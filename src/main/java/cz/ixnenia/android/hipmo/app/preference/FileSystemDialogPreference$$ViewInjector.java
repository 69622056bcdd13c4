/*
 * Binds a FileSystemDialogPreference's mFileSystemExplorer field to the FolderLayout with id
 * localfolders in the given source, failing if that view is absent. reset sets the field back to
 * null.
 */
package cz.ixnenia.android.hipmo.app.preference;

import android.view.View;

import butterknife.ButterKnife;

import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.widget.FolderLayout;

public class FileSystemDialogPreference$$ViewInjector<T extends FileSystemDialogPreference> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.localfolders, "field 'mFileSystemExplorer'");
    target.mFileSystemExplorer = finder.castView(view, R.id.localfolders, "field 'mFileSystemExplorer'");
  }

  @Override public void reset(T target) {
    target.mFileSystemExplorer = null;
  }
}
