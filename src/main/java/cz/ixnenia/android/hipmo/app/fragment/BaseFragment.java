/*
 * Fragment base class that makes subclasses accept refreshed arguments through update.
 */
package cz.ixnenia.android.hipmo.app.fragment;

import android.app.Fragment;
import android.os.Bundle;

public abstract class BaseFragment extends Fragment {

	public abstract void update(Bundle args);
}
