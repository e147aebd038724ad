/*
 * String.valueOf turns a null msg into "null", so Log.e always gets text.
 */
package com.elmemex.base.util;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "elmemex";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
