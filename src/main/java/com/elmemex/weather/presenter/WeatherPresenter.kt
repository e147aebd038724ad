/*
 * Loads the real-time, daily and hourly weather for a city with three parallel requests and passes
 * each parsed result to the view as it arrives, posted through the application handler. All three
 * callbacks share one CityWeather holder. Each callback stores its own part and then checks
 * whether the other two are set. The callback that completes the set posts onComplete and caches
 * the combined holder as JSON under the city code. request must run first, because it records the
 * city used as the cache key and clears the holder.
 */
package com.elmemex.weather.presenter

import com.elmemex.base.baseclass.BasePresenter
import com.elmemex.base.net.BaseOkhttp
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.WeatherApplication
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.bean.CityWeather
import com.elmemex.weather.bean.WeatherDailyBean
import com.elmemex.weather.bean.WeatherHourlyBean
import com.elmemex.weather.bean.WeatherRealTimeBean
import com.elmemex.weather.net.WeatherOkHttp
import com.elmemex.weather.ui.activity.language
import com.elmemex.weather.ui.fragment.WeatherFragmentNew

class WeatherPresenter : BasePresenter<WeatherFragmentNew>() {
    private var cityBean: CityBean? = null
    /**
     * One holder is reused across calls to request; request nulls its three parts so the
     * completion checks only see results stored after that call.
     */
    private val cityWeather: CityWeather by lazy { CityWeather() }
    fun request(cityBean: CityBean) {
        this.cityBean = cityBean
        cityWeather.apply {
            hourly = null
            daily = null
            realTimeBean = null
        }
        // Nothing is requested unless latitude, longitude and cityCode are all present, and then
        // the view gets no callback; cityCode is later used as the cache key.
        if (cityBean.run { latitude != null && longitude != null && cityCode != null }) {
            getRealTimeBean(cityBean.latitude!!, cityBean.longitude!!)
            getPredictionDailyBean(cityBean.latitude!!, cityBean.longitude!!)
            getPredictionHourlyBean(cityBean.latitude!!, cityBean.longitude!!)
        }
    }

    private fun getRealTimeBean(latitude: String, longitude: String) {
        WeatherOkHttp.getRealTimeWeather(
            latitude,
            longitude,
            object : BaseOkhttp.RequestCallback {
                override fun onSuccess(response: String?) {
                    val bean = GsonUtils.parseObject(response, WeatherRealTimeBean::class.java)
                    // The view update is posted to the handler; if mMvpView or its get() gives
                    // null, the update is dropped.
                    WeatherApplication.handler.post { mMvpView?.get()?.onRealTimeWeather(bean) }
                    cityWeather.realTimeBean = bean
                    // Completion is decided by arrival order: if daily arrives, then hourly, then
                    // real-time, only this check finds both others set, so onComplete fires from
                    // here.
                    if (cityWeather.daily != null && cityWeather.hourly != null) {
                        WeatherApplication.handler.post { mMvpView?.get()?.onComplete() }
                        // Caches the whole holder, with all three parts filled, under the city's
                        // code.
                        SPUtil.getInstance().putString(cityBean!!.cityCode, GsonUtils.parseToJsonString(cityWeather))
                    }
                }

                override fun onFailure(msg: String?, e: Exception?) {
                    // A failure leaves realTimeBean null, so the completion checks in the other
                    // two callbacks never pass and nothing is cached for this request.
                    WeatherApplication.handler.post { mMvpView?.get()?.onFailure(msg, e) }
                }
            },
            language.name
        )
    }

    private fun getPredictionDailyBean(latitude: String, longitude: String) {
        WeatherOkHttp.getPredictionDailyWeather(
            latitude,
            longitude,
            object : BaseOkhttp.RequestCallback {
                override fun onSuccess(response: String?) {
                    val bean = GsonUtils.parseObject(response, WeatherDailyBean::class.java)
                    WeatherApplication.handler.post { mMvpView?.get()?.onPredictionDailyWeather(bean) }
                    cityWeather.daily = bean
                    // Same completion rule as the real-time callback, with daily as the part just
                    // stored.
                    if (cityWeather.realTimeBean != null && cityWeather.hourly != null) {
                        WeatherApplication.handler.post { mMvpView?.get()?.onComplete() }
                        SPUtil.getInstance().putString(cityBean!!.cityCode, GsonUtils.parseToJsonString(cityWeather))
                    }
                }

                override fun onFailure(msg: String?, e: Exception?) {
                    WeatherApplication.handler.post { mMvpView?.get()?.onFailure(msg, e) }
                }
            },
            language.name
        )
    }

    private fun getPredictionHourlyBean(latitude: String, longitude: String) {
        WeatherOkHttp.getPredictionHourlyWeather(
            latitude,
            longitude,
            object : BaseOkhttp.RequestCallback {
                override fun onSuccess(response: String?) {
                    val bean = GsonUtils.parseObject(response, WeatherHourlyBean::class.java)
                    WeatherApplication.handler.post { mMvpView?.get()?.onPredictionHourlyWeather(bean) }
                    cityWeather.hourly = bean
                    // Same completion rule, with hourly as the part just stored.
                    if (cityWeather.daily != null && cityWeather.realTimeBean != null) {
                        WeatherApplication.handler.post { mMvpView?.get()?.onComplete() }
                        SPUtil.getInstance().putString(cityBean!!.cityCode, GsonUtils.parseToJsonString(cityWeather))
                    }
                }

                override fun onFailure(msg: String?, e: Exception?) {
                    WeatherApplication.handler.post { mMvpView?.get()?.onFailure(msg, e) }
                }
            },
            language.name
        )
    }

}
