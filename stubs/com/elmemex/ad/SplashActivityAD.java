// Stand-in for the ad library's splash activity: shows no ad, only routes to the boot page or the home page.
package com.elmemex.ad;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elmemex.base.ActivityList;

public class SplashActivityAD extends Activity {

    private static final String PREFS = "ad_splash";
    private static final String KEY_FIRST_START_DONE = "first_start_done";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        Class<?> target;
        if (preferences.getBoolean(KEY_FIRST_START_DONE, false)) {
            target = ActivityList.HomeActivity.getCls();
        } else {
            target = ActivityList.BootPageActivity.getCls();
            preferences.edit().putBoolean(KEY_FIRST_START_DONE, true).apply();
        }
        if (target != null) {
            startActivity(new Intent(this, target));
        }
        finish();
    }
}
