package common;

import android.content.res.Resources;

/**
 * Converts between dp and px with the system display metrics, so it works in static fields
 * before any Context exists.
 */
public class DisplayScaler {
    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(float px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
