/*
 * setText must run before the dialog is created, because onCreateDialog copies mTextStr into the
 * builder. Later calls do not change a dialog already shown.
 */
package cz.ixnenia.android.hipmo.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import cz.ixnenia.android.hipmo.app.R;

/**
 * Yes/no question. Only OK reaches the listener; cancel just closes the dialog.
 */
public class TextDialogFragment extends DialogFragment {

	/**
	 * Empty by default, so without setText the dialog shows no message.
	 */
	private String mTextStr = "";
	private OnTextDialogListener mListener;

	public interface OnTextDialogListener {
		void onClickOK();
	}

	public void setText(final String textStr) {
		this.mTextStr = textStr;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(mTextStr)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Without a listener OK only closes the dialog.
						if (mListener != null)
							mListener.onClickOK();
					}
				})
			.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	public void setListener(OnTextDialogListener dialogListener) {
		mListener = dialogListener;
	}
}
