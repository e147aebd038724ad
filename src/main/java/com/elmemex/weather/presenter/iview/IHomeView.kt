/*
 * Adds a callback that hands a view a real-time weather bean.
 */
package com.elmemex.weather.presenter.iview

import com.elmemex.weather.bean.WeatherRealTimeBean

interface IHomeView : IBaseView {
    fun showRealTimeData(data: WeatherRealTimeBean)
}
