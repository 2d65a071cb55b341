package by.eltafen.android.common.ui;

import android.content.Context;

/**
 * Screen unit helpers.
 */
public class UiUtil {

    /**
     * dp in pixels: dp times the display density.
     */
    public static int getDp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

}
