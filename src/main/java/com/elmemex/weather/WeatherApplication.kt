/*
 * Application entry point that stores itself in a static field and, before any screen opens, binds
 * the ActivityList entries for the home, splash and boot page screens to concrete activity
 * classes. The home screen depends on BaseConstant.channel.
 */
package com.elmemex.weather

import android.os.Handler
import android.os.Looper
import com.elmemex.ad.SplashActivityAD
import com.elmemex.base.ActivityList
import com.elmemex.base.BaseApplication
import com.elmemex.base.BaseConstant
import com.elmemex.weather.manager.FloatBallManager
import com.elmemex.weather.ui.activity.BootPageActivity
import com.elmemex.weather.ui.activity.HomeActivity_w
import com.elmemex.weather.ui.activity.HomeTabActivity

class WeatherApplication : BaseApplication() {

    companion object{
        /**
         * Any read of this before onCreate runs throws UninitializedPropertyAccessException.
         */
        lateinit var application: WeatherApplication
        val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    }

    override fun onCreate(){
        super.onCreate()
        application = this
        //根据不同渠道，设置不同的首页
        if (BaseConstant.channel == "_baidu" || BaseConstant.channel == "_xiaomi") {
            ActivityList.HomeActivity.setCls(HomeActivity_w::class.java)
        } else {
            ActivityList.HomeActivity.setCls(HomeTabActivity::class.java)
        }
        ActivityList.SplashActivity.setCls(SplashActivityAD::class.java)
        ActivityList.BootPageActivity.setCls(BootPageActivity::class.java)
        // The value is discarded, so this line only makes FloatBallManager's instance initialize
        // during startup.
        FloatBallManager.instance
    }




}
