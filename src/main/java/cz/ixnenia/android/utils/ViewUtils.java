/*
 * Turns a view's position on screen and its current size into a Rect.
 */
package cz.ixnenia.android.utils;

import android.graphics.Rect;
import android.view.View;

public class ViewUtils {

    /**
     * The view's rectangle in screen coordinates.
     */
    public static Rect locateView(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Right is left plus width and bottom is top plus height; a view not yet laid out has zero
        // size.
        return new Rect(location[0], location[1], location[0] + view.getWidth(),
                location[1] + view.getHeight());
    }
}
