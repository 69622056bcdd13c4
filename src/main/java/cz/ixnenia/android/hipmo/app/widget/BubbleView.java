/*
 * Shows a help bubble in a PopupWindow, either beside an anchor view with an arrow pointing at it
 * or at a spot given as screen fractions. The constructor inflates the bubble layout through
 * setContentView, which installs it in the window and binds the text and arrow fields. Each show
 * method runs preShow first, then measures the content, computes an absolute position, shows the
 * window there and attaches a floating animation.
 */
package cz.ixnenia.android.hipmo.app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.utils.Log;

/**
 * A bubble popup window with a help text and an arrow pointing at an anchor view.
 */
public class BubbleView {
	/**
	 * Bound by ButterKnife.inject in setContentView; show reads them to choose, size and place the
	 * arrow.
	 */
	@InjectView(R.id.text) TextView mHelpTextView;
	@InjectView(R.id.arrow_up) ImageView mUpImageView;
	@InjectView(R.id.arrow_down) ImageView mDownImageView;
	
    private Context mContext;
    private final PopupWindow mWindow;
    /**
     * Current content root; preShow throws while it is null, and both show methods measure it.
     */
    private View mView;
    private ShowListener showListener;

    private final android.view.WindowManager mWindowManager;

    /**
     * Constructor for default popup window.
     */
    public BubbleView(Context context) {
        mContext = context;

        mWindow = new PopupWindow(context);

        mWindowManager = (android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Routed through setContentView so the text and arrow fields are bound before setText or
        // show runs.
        setContentView(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bubble_popup_window, null));
    }

    public void setText(String text) {
    	mHelpTextView.setText(text);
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
		// The new root must contain text, arrow_up and arrow_down, because the injector looks each
		// one up as required.
		ButterKnife.inject(this, root);
    }

    /**
     * Inflates the given layout and uses it as the content view.
     *
     * @param layoutResID
     */
    public void setContentView(int layoutResID) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(inflater.inflate(layoutResID, null));
    }

    /**
     * Puts the bubble above the anchor when the anchor's top is in the lower half of the screen,
     * otherwise below it, and moves the arrow under the anchor's centre.
     */
    public void show(View anchor) {
        preShow();

        int[] location = new int[2];

        anchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0]
                + anchor.getWidth(), location[1] + anchor.getHeight());

        // we need to pre-measure the view size so we can work with it later
        mView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootHeight    = mView.getMeasuredHeight();
        int rootWidth     = mView.getMeasuredWidth();

        int screenWidth   = mWindowManager.getDefaultDisplay().getWidth();
        int screenHeight  = mWindowManager.getDefaultDisplay().getHeight();

        int xPos          = 0;
        int yPos          = anchorRect.top - rootHeight;

        boolean onTop     = true;

        // display on bottom
        if (anchorRect.top < screenHeight / 2) {
            // With a 1920 px screen, an anchor top at 600 is in the upper half, so the bubble
            // hangs from the anchor's bottom.
            yPos = anchorRect.bottom;
            onTop = false;
        }

        int whichArrow = onTop ? R.id.arrow_down : R.id.arrow_up;
        int requestedX = anchorRect.centerX();

        View arrow = (whichArrow == R.id.arrow_up) ? mUpImageView : mDownImageView;
        View hideArrow = (whichArrow == R.id.arrow_up) ? mDownImageView : mUpImageView;

        int arrowWidth = arrow.getMeasuredWidth();

        arrow.setVisibility(View.VISIBLE);
       
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)arrow.getLayoutParams();
        
        // INVISIBLE rather than GONE keeps the hidden arrow's space in the layout.
        hideArrow.setVisibility(View.INVISIBLE);
        
        // try to align / center it on the middle of anchor view
        if (anchorRect.left + rootWidth > screenWidth) {
            // Right-aligned to the screen when starting at the anchor's left would overflow:
            // screen 1080, width 400 and anchor left 800 give 680.
            xPos = screenWidth - rootWidth;
        } else {
            if (anchorRect.left - (rootWidth / 2) < 0) {
                xPos = anchorRect.left;
            } else {
                xPos = anchorRect.centerX() - (rootWidth / 2);
            }
        }

        // This is the arrow's left margin within the bubble. When the anchor centre is at or right
        // of xPos, a whole arrow width is subtracted, so centre 300, xPos 200 and arrow 40 give
        // 60. Otherwise the two halves cancel and the margin is centre minus xPos.
        int margin = requestedX - xPos - arrowWidth/2; 
        
        if (requestedX >= xPos)
        	margin -= arrowWidth/2;
        else 
        	margin += arrowWidth/2;

       	param.leftMargin = margin;
        mUpImageView.setImageResource(requestedX >= xPos ? R.drawable.help_bubble_right : R.drawable.help_bubble_left);
        mDownImageView.setImageResource(requestedX >= xPos ? R.drawable.help_bubble_right_down : R.drawable.help_bubble_left_down);
        
        if (onTop) {
        	// Above the anchor, the text height is capped at the anchor's top minus its height;
        	// below it, at the space from yPos to the screen bottom.
        	mHelpTextView.setMaxHeight(anchorRect.top - anchorRect.height());
        } else {
        	mHelpTextView.setMaxHeight(screenHeight - yPos);
        }
        
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);

        Animation animation = AnimationUtils.loadAnimation(mContext,
                R.anim.float_anim);

        mView.setAnimation(animation);
    }

     /**
      * Hides both arrows and positions the bubble by dividing the screen size, using the anchor
      * only as the window's parent.
      */
     public void showWithCustomPosition(View anchor, float horizontal, float vertical, boolean topArrowVisible) {
        preShow();

        int sideMenuWidth = 0;
        
        if (mContext.getResources().getBoolean(R.bool.isTablet)) {
        	sideMenuWidth = mContext.getResources().getDimensionPixelSize(R.dimen.side_menu_width);
        }
        
        mDownImageView.setVisibility(View.INVISIBLE);
        mUpImageView.setVisibility(View.INVISIBLE);

        DisplayMetrics displaymetrics = mContext.getResources().getDisplayMetrics();
        int screenWidth   = displaymetrics.widthPixels;
        int screenHeight  = displaymetrics.heightPixels;

        // we need to pre-measure the view size so we can work with it later
        mView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootHeight    = mView.getMeasuredHeight();
        int rootWidth     = mView.getMeasuredWidth();

        // The usable width is divided by horizontal and the bubble is centred on the result: width
        // 1080, no side menu, horizontal 2 and bubble_width 300 give 390. A zero divisor gives
        // float infinity, which the int cast clamps to Integer.MAX_VALUE.
        int xPos          = (int)((screenWidth-sideMenuWidth) / horizontal) - mContext.getResources().getDimensionPixelSize(R.dimen.bubble_width)/2 + sideMenuWidth;
        // Counts back from the bottom: height 1920 and vertical 4 give 1440.
        int yPos 		  = screenHeight - (int)(screenHeight / vertical);
        
        Log.d(xPos + "/" + yPos + "/" + mContext.getResources().getDimensionPixelSize(R.dimen.bubble_width));
        
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
        
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.float_anim);

        mView.setAnimation(animation);
    }
    
    
    /**
     * Fires onPreShow and then onShow before either show method computes a position or shows the
     * window.
     */
    protected void preShow() {
        if (mView == null)
            throw new IllegalStateException("view undefined");

        if (showListener != null) {
        	showListener.onPreShow();
            showListener.onShow();
        }

        mWindow.setBackgroundDrawable(new BitmapDrawable());
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setContentView(mView);
    }

    /**
     * Callbacks around showing and dismissing this popup window.
     */
    public interface ShowListener {

        public void onShow();
    	
        public void onDismiss();

        public void onPreShow();
    }

    public void setShowListener(ShowListener showListener) {
        this.showListener = showListener;
    }
    
    public void destroy() {
    	// A bubble that is not showing has nothing to dismiss.
    	if (mWindow.isShowing()) {
    		mWindow.showAsDropDown(mView);
    		mWindow.dismiss();
    	}
    }
    
}
