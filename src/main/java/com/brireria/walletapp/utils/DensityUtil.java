/*
 * Scales dp by the display density and rounds half up by truncating: 3 dp at density 1.5 is 4.5 +
 * 0.5, giving 5.
 */
package com.brireria.walletapp.utils;

import android.content.Context;

public class DensityUtil {

    /** dp to whole pixels for the screen's density. */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
