/*
 * Shows a toast-like PopupWindow near the bottom of the screen with a text and a circular
 * thumbnail loaded from a file. It dismisses itself after a delay, and a tap opens the file in an
 * activity that views images. The constructor inflates toast_popup and binds its views; callers
 * set the text, the thumbnail path and the timeout before calling show. show uses the path to load
 * the thumbnail and to build the click intent, and it posts the dismiss callback on a Handler.
 */
package cz.ixnenia.android.hipmo.app.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cz.ixnenia.android.hipmo.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

/**
 * A toast-like popup window with a text and a snapshot thumbnail. It hides
 * itself after a timeout and opens the snapshot when clicked.
 */
public class ToastPopUp {

	@InjectView(R.id.text) TextView mHelpTextView;
	@InjectView(R.id.snapshot_small_thumbnail) CircleImageView mSnapshotSmallThumbnail;

	/**
	 * Created with the constructing thread's Looper, so the object must be built on a Looper
	 * thread, and the timeout callback runs there.
	 */
	private Handler mTimeoutToHideHandler = new Handler();
	
	private Context mContext;
	private final PopupWindow mWindow;
	private View mView;

	/**
	 * In milliseconds; if left at 0, the dismiss callback is posted with no delay.
	 */
	private int mTimeoutToHide;
	private String mThumbnailPath;

    private Runnable mTimeoutToHideCallback = new Runnable() {
		@Override public void run()	{
			// Exceptions from dismiss are printed and swallowed so the delayed callback cannot
			// crash the Handler's thread.
			try {
				mWindow.dismiss();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// open the snapshot in an image viewer
			Intent intent = new Intent();
	        intent.setAction(android.content.Intent.ACTION_VIEW);
	        intent.setDataAndType(Uri.fromFile(new File(mThumbnailPath)),"image/*");
	        mContext.startActivity(intent);				
		}

	};
	

	/**
	 * Constructor for default popup window.
	 */
	public ToastPopUp(Context context) {
		mContext = context;

		mWindow = new PopupWindow(context);

		setContentView(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_popup, null));
	}

	public void setText(String text) {
		mHelpTextView.setText(text);
	}

	public void setThumbnailPath(String thumbnailPath) {
		mThumbnailPath = thumbnailPath;
	}

	public void setTimeoutToHide(int timeoutToHide) {
		mTimeoutToHide = timeoutToHide;
	}
	/**
	 * Sets the PopupWindow content view.
	 * 
	 * @param root
	 *            view.
	 */
	public void setContentView(View root) {
		mView = root;
		mWindow.setContentView(root);
		ButterKnife.inject(this, root);
	}

	public void show() {
		preShow();

		mView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Centred horizontally and lifted 40 px from the bottom edge.
		mWindow.showAtLocation(mView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 40);
      
		// setThumbnailPath must come first, because new File(null) throws NullPointerException
		// here and in the click listener.
		File imgFile = new  File(mThumbnailPath);
		 
		if(imgFile.exists()) {
	        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	        mSnapshotSmallThumbnail.setImageBitmap(myBitmap);
		} else {
			// When the file is missing, a drawable made from color 0 replaces any thumbnail left
			// from an earlier show.
			ColorDrawable cd = new ColorDrawable(0);
			cd.setAlpha(255);
			mSnapshotSmallThumbnail.setImageDrawable(cd);
		}

		mTimeoutToHideHandler.postDelayed(mTimeoutToHideCallback, mTimeoutToHide);
		mView.setOnClickListener(clickListener);
	}

	protected void preShow() {
		if (mView == null)
			throw new IllegalStateException("view undefined");

		mWindow.setBackgroundDrawable(new BitmapDrawable());
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Touchable and focusable so the click listener receives taps; with a background set, an
		// outside touch dismisses the window before the timeout.
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mView);
	}
}
