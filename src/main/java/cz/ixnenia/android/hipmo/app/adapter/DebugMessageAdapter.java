/*
 * An ArrayAdapter of strings that passes its layout, text view id and list straight to
 * ArrayAdapter, adding nothing else.
 */
package cz.ixnenia.android.hipmo.app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class DebugMessageAdapter extends ArrayAdapter<String>
{
	public DebugMessageAdapter(Context context, int resource, int textViewResourceId, List<String> objects)
	{
		super(context, resource, textViewResourceId, objects);
	}
}
