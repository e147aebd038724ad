/*
 * Screen and unit helpers that read the context's current display metrics. For example, dp2px
 * turns 16 at density 3.0 into 48.0, while getSp also follows the user's font scale.
 */
package com.elmemex.base.util;

import android.content.Context;
import android.util.TypedValue;

public class DeviceUtils {

    public static int getScreenWidth(Context context) {
        // The width changes with orientation, because it is read fresh on each call.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float dp2px(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float getSp(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
