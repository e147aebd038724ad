// Stand-in for the ad library's ad controller: no ad service here, so it shows nothing.
package com.elmemex.ad.manager;

import android.app.Activity;
import android.view.ViewGroup;

public class AdController {

    private static final long NO_AD_UNIT_MS = 30L * 60 * 1000;

    private AdController() {
    }

    public void show() {
    }

    public static long getNoAdTime(int count) {
        return count * NO_AD_UNIT_MS;
    }

    public static String getNoAdTimeTip(int count) {
        long minutes = getNoAdTime(count) / (60 * 1000);
        long hours = minutes / 60;
        minutes %= 60;
        if (hours == 0) {
            return minutes + "分钟";
        }
        return minutes == 0 ? hours + "小时" : hours + "小时" + minutes + "分钟";
    }

    public static void hideAd() {
    }

    public static class Builder {

        public Builder(Activity activity, String key) {
        }

        public Builder setContainer(ViewGroup container) {
            return this;
        }

        public Builder setBannerContainer(ViewGroup container) {
            return this;
        }

        public AdController create() {
            return new AdController();
        }
    }
}
