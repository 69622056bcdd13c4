/*
 * Two callbacks cooperate to draw the divider. getItemOffsets reserves DIVIDER_HEIGHT pixels below
 * a row, and onDraw paints into that strip. Both use the same test against state.getItemCount() -
 * 1, so the painted lines match the reserved space.
 */
package cz.ixnenia.android.hipmo.app.decorator;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a 1 px grey line between rows of a vertical list; no line follows the last row.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * This is in raw pixels, not dp, so the line is one physical pixel thick on every screen
     * density.
     */
    private static final int DIVIDER_HEIGHT = 1; // px

    private final Paint mPaint = new Paint();

    public SimpleDividerItemDecoration(Resources resources) {
        mPaint.setColor(resources.getColor(android.R.color.darker_gray));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Room for the divider under every row except the last
        if (parent.getChildAdapterPosition(view) < state.getItemCount() - 1) {
            // With 5 items, positions 0 to 3 get a 1 px bottom offset and position 4 gets none.
            outRect.set(0, 0, 0, DIVIDER_HEIGHT);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The line spans the list's inner width, from the left padding to the right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // This is the same last-row test as in getItemOffsets, so no line is painted where no
            // gap was reserved.
            if (parent.getChildAdapterPosition(child) >= state.getItemCount() - 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The reserved strip begins below the child's bottom margin, so the line starts there
            // and not at the view's own bottom.
            int top = child.getBottom() + params.bottomMargin;
            c.drawRect(left, top, right, top + DIVIDER_HEIGHT, mPaint);
        }
    }
}
