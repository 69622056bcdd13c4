package cz.ixnenia.android.hipmo.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import cz.ixnenia.android.hipmo.app.R;

/**
 * Shows a text with an OK button. OK calls onClickOK and then cancels the dialog, so onClose
 * follows; closing it any other way (back, outside touch) calls onClose alone. A dismiss() from
 * code calls neither.
 */
public class InfoDialogFragment extends DialogFragment {

	private String mTextStr = "";
	private OnTextDialogListener mListener;

	public interface OnTextDialogListener {
		void onClickOK();
		void onClose();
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
						if (mListener != null)
							mListener.onClickOK();
						if (null != getDialog())
							getDialog().cancel();
					}
				}
			);
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mListener != null)
			mListener.onClose();
	}

	public void setListener(OnTextDialogListener dialogListener) {
		mListener = dialogListener;
	}
}
