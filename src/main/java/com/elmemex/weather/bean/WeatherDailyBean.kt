/*
 * Puts the daily series at result.daily, on top of the shared fields from WeatherPublicBean.
 */
package com.elmemex.weather.bean

class WeatherDailyBean : WeatherPublicBean() {
    var result: Result? = null

    class Result {
        var daily: PredictionDaily? = null
    }
}
