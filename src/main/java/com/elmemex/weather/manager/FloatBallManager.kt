/*
 * Keeps a floating weather ball in step with app visibility and with the stored weather of the
 * first managed city. The single lazily built instance registers with ForegroundObserver. Moving
 * to the foreground dismisses the ball. Moving to the background, when floatBallSwitch is on,
 * gives the ball a home-screen PendingIntent and the current weather before showing or updating
 * it. A Timer also pushes refreshed weather to the ball on the main thread, and both switches
 * persist through SPUtil.
 */
package com.elmemex.weather.manager

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.elmemex.base.ActivityList
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.ForegroundObserver
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.bean.CityWeather
import com.elmemex.weather.bean.WeatherRealTimeBean
import com.elmemex.weather.ui.activity.ManageCityActivity
import java.util.Timer
import java.util.TimerTask

class FloatBallManager private constructor() {

    private val timer = Timer()

    private val floatBallControl = FloatBallControl.instance

    /**
     * Read once from SPUtil at construction; the setter writes back only when the value changes,
     * so setting the same value again costs no preference write.
     */
    var floatBallSwitch: Boolean = SPUtil.getInstance().getBoolean(FLOAT_SWITCH_KEY, false)
        @SuppressLint("CommitPrefEdits")
        set(value) {
            if (value != field) {
                field = value
                SPUtil.getInstance().putBoolean(FLOAT_SWITCH_KEY, value)
            }
        }

    /**
     * Decides on each move to the background whether showFloatBall (false) or updateViewShow
     * (true) is called; persisted the same way as floatBallSwitch.
     */
    var userAccessSwitch: Boolean = SPUtil.getInstance().getBoolean(USER_ACCESS_KEY, false)
        @SuppressLint("CommitPrefEdits")
        set(value) {
            if (value != field) {
                field = value
                SPUtil.getInstance().putBoolean(USER_ACCESS_KEY, value)
            }
        }

    private val foregroundChange = object : ForegroundObserver.Observer {
        override fun onForeground(activity: Activity) {
            // Runs on every return to the foreground, whatever floatBallSwitch holds.
            floatBallControl.isStop = true
            floatBallControl.dismissBallView()
        }

        override fun onBackground(activity: Activity) {
            if (floatBallSwitch) {
                // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent slot is
                // reused and its extras are replaced each time the app goes to the background.
                floatBallControl.pendingIntent = PendingIntent.getActivity(activity,0,Intent(activity,ActivityList.HomeActivity.cls),PendingIntent.FLAG_UPDATE_CURRENT)
                getWeather()?.let {
                    floatBallControl.setWeather(it)
                }
                if (!userAccessSwitch) {
                    floatBallControl.showFloatBall()
                } else {
                    floatBallControl.updateViewShow()
                }
            }
        }
    }

    init {
        ForegroundObserver.addObserver(foregroundChange)
        // The delay of 0–9 minutes comes from the clock's last digit; a time ending in 7 gives 7 *
        // 60 * 1000 = 420000 ms, after which the task repeats every 300000 ms.
        val initialDelay = (System.currentTimeMillis() % 10) * 60 * 1000
        timer.schedule(object : TimerTask() {
            override fun run() {
                // run executes on the Timer's own thread, so the lookup happens there and only
                // setWeather is posted to the main thread.
                getWeather()?.let {
                    BaseConstant.mainHandler.post {
                        floatBallControl.setWeather(it)
                    }
                }
            }
        }, initialDelay, 5 * 60 * 1000L)
    }


    fun upDateFloatViewWeather() {
    }

    /**
     * Takes the first entry of ManageCityActivity.showCitys, parses the JSON cached in SPUtil
     * under its cityCode, and returns its realTimeBean stamped with the city name; returns null
     * when there is no city or the parsed weather has no real-time part.
     */
    private fun getWeather() : WeatherRealTimeBean? {
        var cityName: String? = null
        val weather =  ManageCityActivity.showCitys.firstOrNull()?.let {
            cityName = it.cityName
            GsonUtils.parseObject(SPUtil.getInstance().getString(it.cityCode),CityWeather::class.java)
        }
        weather?.realTimeBean?.let {
            it.city = cityName
            return it
        }
        return null
    }

    companion object {
        private var FLOAT_SWITCH_KEY = "float_switch"
        private var USER_ACCESS_KEY = "user_access"

        /**
         * Synchronized lazy creation yields one instance, and so one observer registration and one
         * Timer.
         */
        val instance: FloatBallManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { FloatBallManager() }

        var fromFloatBall = false

    }


}
