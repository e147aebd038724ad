/*
 * Has the same shape as WeatherDailyBean, with the hourly series at result.hourly instead.
 */
package com.elmemex.weather.bean

class WeatherHourlyBean : WeatherPublicBean() {
    var result: Result? = null

    class Result {
        var hourly: PredictionHourly? = null
    }
}
