/*
 * Shows a dialog with an HTML heading, a text shown as a link, a "do not show again" checkbox and
 * an OK button, and reports each user action to an optional listener. The setters only store
 * strings. setUpDialog reads them when onCreateDialog runs, so they must be set before the dialog
 * is shown. Pressing OK reports onEolClickOK and then cancels the dialog. That cancel reaches
 * onCancel, so OK is followed by onEolClose, the same callback a back press or other cancel
 * produces.
 */
package cz.ixnenia.android.hipmo.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.R;

public class EndOfLifeDialogFragment extends DialogFragment {

	/**
	 * The string fields start empty, so any part whose setter was not called is shown blank.
	 */
	TextView mHead;
	private String mHeadStr = "";
	TextView mText;
	private String mTextStr = "";
	private String mLinkStr = "";
	CheckBox mDoNotShowAgain;
	private String mCheckBoxStr = "";
	View mLayout;
	private OnEndOfLifeDialogListener mListener;

	public interface OnEndOfLifeDialogListener {
		void onEolClickOK();
		void onEolClose();
		void onEolCheckBoxChanged(boolean isChecked);
		void onEolClickLink(String link);
	}

	public void setHead(final String headStr) {
		this.mHeadStr = headStr;
	}

	public void setText(final String textStr) {
		this.mTextStr = textStr;
	}

	public void setLink(final String linkStr) {
		this.mLinkStr = linkStr;
	}

	public void setCheckBoxText(final String checkBoxStr) {
		this.mCheckBoxStr = checkBoxStr;
	}

	private void setUpDialog() {
		// Inflated with a null parent because the view is placed into the AlertDialog through
		// setView, not into a container.
		mLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_end_of_life, null);
		mHead = (TextView) mLayout.findViewById(R.id.eol_head);
		mHead.setText(Html.fromHtml(mHeadStr));
		mText = (TextView) mLayout.findViewById(R.id.eol_text);
		// The anchor only makes the text look like a link; no movement method is set, so the tap
		// is reported through the click listener below with mLinkStr.
		final String str = "<a href=\"" + mLinkStr + "\">" + mTextStr + "</a>";
		mText.setText(Html.fromHtml(str));
		mDoNotShowAgain = (CheckBox) mLayout.findViewById(R.id.eol_donotshowagain);
		// Checked when the setting says the dialog is disabled. This happens before the change
		// listener is attached, so the initial state does not fire onEolCheckBoxChanged.
		mDoNotShowAgain.setChecked(!App.get().getSettings().isEndOfLifeDialogShowEnagled());
		mDoNotShowAgain.setText(mCheckBoxStr);

		// Setting listeners
		mText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mListener != null)
					mListener.onEolClickLink(mLinkStr);
			}
		});
		mDoNotShowAgain.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				if (mListener != null)
					mListener.onEolCheckBoxChanged(checked);
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setUpDialog();
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(mLayout)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (mListener != null)
							mListener.onEolClickOK();
						// Cancel rather than dismiss, so onCancel runs and the listener gets
						// onEolClose.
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
			mListener.onEolClose();
	}

	public void setListener(OnEndOfLifeDialogListener dialogListener) {
		mListener = dialogListener;
	}
}
