// Stand-in for the ad library's GDT reward video: no ad service here, so every request ends in onVideoError.
package com.elmemex.ad.manager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class GDT_AD {

    public GDT_AD() {
    }

    public void setActivity(Activity activity) {
    }

    public void showRewardVideoAD(final IRewardVideoCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onVideoError();
            }
        });
    }
}
