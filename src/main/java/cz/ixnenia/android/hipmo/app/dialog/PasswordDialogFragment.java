/*
 * A dialog with a single masked EditText. The OK handler reads the field at click time and passes
 * the text to the listener set through setListener.
 */
package cz.ixnenia.android.hipmo.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import cz.ixnenia.android.hipmo.app.R;

/**
 * Asks for the settings password. The typed text goes to the listener on OK; checking it is the
 * caller's job. Cancel only closes the dialog.
 */
public class PasswordDialogFragment extends DialogFragment {

	/**
	 * Recreated in every onCreateDialog call and read only by the OK handler.
	 */
	EditText mPassword;
	private OnPasswordListener mListener;

	public interface OnPasswordListener {
		void onClickOK(String password);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mPassword = new EditText(getActivity());
		// The password variation masks typed characters, but only when combined with
		// TYPE_CLASS_TEXT.
		mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(mPassword)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Without a listener OK only closes the dialog. The text passed on may be
						// empty.
						if (mListener != null)
							mListener.onClickOK(mPassword.getText().toString());
					}
				})
			.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	/**
	 * The listener is held only on this instance and must be set before OK is pressed.
	 */
	public void setListener(OnPasswordListener passwordListener) {
		mListener = passwordListener;
	}
}
