/*
 * A SurfaceView whose measured width is set to four thirds of its measured height, whatever width
 * the parent offered. The constructors only forward to SurfaceView, and onDraw only calls the
 * superclass.
 */
package cz.ixnenia.android.hipmo.app.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewFixAspect extends SurfaceView {
    public SurfaceViewFixAspect(Context context) {
        super(context);
    }

    public SurfaceViewFixAspect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SurfaceViewFixAspect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SurfaceViewFixAspect(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first so that the height read below comes from the parent's constraints; the width
        // it measures is replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Keep a 4:3 aspect ratio based on the measured height
        int h 		 = getMeasuredHeight();
        // A height of 480 gives a width of 640; a height of 100 gives 133.33, truncated to 133.
        int w        = (int)(h * (4.0f / 3.0f));

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
