/*
 * A LinearLayout that inflates navigation_item_my2n into itself and fills two text lines and an
 * icon from XML attributes. It reads the same NavigationItem styleable as NavigationItem. Every
 * constructor calls init, which reads the resource ids, binds the child views and applies the ids
 * that were set; callers can then read the title, show or hide a count, or replace the icon.
 */
package cz.ixnenia.android.hipmo.app.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cz.ixnenia.android.hipmo.app.R;

public class NavigationItemMy2n extends LinearLayout {

	@InjectView(R.id.textView1) TextView mTextView1;
	@InjectView(R.id.textView2) TextView mTextView2;
	@InjectView(R.id.imageView) ImageView mIconImageView;
	@InjectView(R.id.info) TextView mInfo;
	
	/**
	 * Resource ids from the attributes; 0 means the attribute was absent.
	 */
	private int mFirstLineText;
	private int mSecondLineText;
	private int mIcon;

	public NavigationItemMy2n(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public NavigationItemMy2n(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public NavigationItemMy2n(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Reads the NavigationItem styleable by index 0, 1 and 2, so the values follow that
		// styleable's attribute order.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NavigationItem, 0, 0);

		try {
			mFirstLineText = a.getResourceId(0, 0);
			mSecondLineText = a.getResourceId(1, 0);
			mIcon = a.getResourceId(2, 0);
		} finally {
			a.recycle();
		}
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Passing this as root attaches the inflated children directly to this layout.
		View view = inflater.inflate(R.layout.navigation_item_my2n, this);
		
        ButterKnife.inject(this, view);

		if (mFirstLineText != 0) {
			mTextView1.setText(mFirstLineText);	
		}

		if (mSecondLineText != 0) {
			mTextView2.setText(mSecondLineText);	
		} else {
			mTextView2.setVisibility(View.GONE);
		}
		
		if (mIcon != 0) {
			mIconImageView.setImageResource(mIcon);
		}
	}
	
	public String getTitle() {
		// Requires the first-line attribute; with id 0, getString throws
		// Resources.NotFoundException.
		return getResources().getString(mFirstLineText);
	}

	public void setInfoCount(int count) {
		// Zero or negative counts hide the info view; a count of 3 shows the text 3.
		if (count <= 0) {
			mInfo.setVisibility(View.GONE);
		} else {
			mInfo.setVisibility(View.VISIBLE);
			mInfo.setText("" + count);
		}
	}
	
	public void setIcon(int res) {
		mIconImageView.setImageResource(res);
	}

}
