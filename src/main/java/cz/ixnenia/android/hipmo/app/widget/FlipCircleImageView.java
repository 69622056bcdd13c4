package cz.ixnenia.android.hipmo.app.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cz.ixnenia.android.hipmo.app.R;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Round device image with two sides: the front shows the drawable given by setDrawable, the
 * flipped side marks a selected device with a check mark. The side can change with a flip
 * around the vertical axis.
 */
public class FlipCircleImageView extends CircleImageView {

	private static final long FLIP_DURATION_MS = 300;

	private Drawable mDrawable;
	private boolean mFlipped;

	public FlipCircleImageView(Context context) {
		super(context);
	}

	public FlipCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlipCircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDrawable(Drawable drawable) {
		mDrawable = drawable;
		showSide();
	}

	public void setFlipped(boolean selected, boolean animate) {
		if (animate && selected != mFlipped) {
			// The side changes at the half-way point, when the view is edge-on.
			ObjectAnimator firstHalf = ObjectAnimator.ofFloat(this, "rotationY", 0f, 90f);
			firstHalf.setDuration(FLIP_DURATION_MS / 2);
			firstHalf.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					showSide();
					ObjectAnimator secondHalf = ObjectAnimator.ofFloat(FlipCircleImageView.this, "rotationY", -90f, 0f);
					secondHalf.setDuration(FLIP_DURATION_MS / 2);
					secondHalf.start();
				}
			});
			mFlipped = selected;
			firstHalf.start();
		} else {
			mFlipped = selected;
			setRotationY(0f);
			showSide();
		}
	}

	private void showSide() {
		if (mFlipped) {
			setImageResource(R.drawable.checkbox_selected);
		} else {
			setImageDrawable(mDrawable);
		}
	}
}
