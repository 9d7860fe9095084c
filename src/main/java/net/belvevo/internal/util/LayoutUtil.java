package net.belvevo.internal.util;

import android.content.Context;
import android.widget.RelativeLayout;

import net.belvevo.internal.model.Size;

/**
 * Layout parameters for the ad web views, which sit in a RelativeLayout.
 */
public class LayoutUtil {

    /**
     * The config size is in dp; at density 2.0, 320x50 becomes 640x100 px.
     */
    public static RelativeLayout.LayoutParams getLayoutParams(Context context, Size size) {
        float density = context.getResources().getDisplayMetrics().density;
        return new RelativeLayout.LayoutParams(
                (int) (size.width * density + 0.5f),
                (int) (size.height * density + 0.5f));
    }

    /**
     * The width fills the given length in px and the height keeps the aspect ratio (height / width).
     */
    public static RelativeLayout.LayoutParams getAdjustSizeLayoutParams(int width, float aspectRatio) {
        return new RelativeLayout.LayoutParams(width, (int) (width * aspectRatio + 0.5f));
    }
}
