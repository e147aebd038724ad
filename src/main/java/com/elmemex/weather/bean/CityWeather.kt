/*
 * Groups the realtime, daily and hourly results of one city in a single object.
 */
package com.elmemex.weather.bean

/**
 * The three responses for one city, cached as JSON under its cityCode.
 */
class CityWeather {
    var realTimeBean: WeatherRealTimeBean? = null
    var daily: WeatherDailyBean? = null
    var hourly: WeatherHourlyBean? = null
}
