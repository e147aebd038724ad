/*
 * Builds weather API URLs for one coordinate pair and hands each to a shared BaseOkhttp instance,
 * which reports the outcome through the caller's RequestCallback. The four methods differ only in
 * the file name at the end of the path, and each sends the language as a "lang=" string.
 */
package com.elmemex.weather.net

import com.elmemex.base.net.BaseOkhttp

object WeatherOkHttp {

    private val baseOkhttp = BaseOkhttp.getInstance()

    fun getRealTimeWeather(
        latitude: String, longitude: String, callBack: BaseOkhttp.RequestCallback,
        lang: String = "zh_CN"
    ) {
        // The path puts longitude before latitude, the reverse of the parameter order: latitude
        // "39.9" and longitude "116.4" give a path ending in /116.4,39.9/realtime.json.
        val url = String.format(
            "https://api.caiyunapp.com/v2/YOUR_CAIYUN_API_TOKEN/%s,%s/realtime.json",
            longitude, latitude
        )
        baseOkhttp.getJson(url, "lang=$lang", callBack)
    }

    fun getPredictionDailyWeather(
        latitude: String, longitude: String, callBack: BaseOkhttp.RequestCallback,
        lang: String = "zh_CN"
    ) {
        val url = String.format(
            "https://api.caiyunapp.com/v2/YOUR_CAIYUN_API_TOKEN/%s,%s/daily.json",
            longitude, latitude
        )
        baseOkhttp.getJson(url, "lang=$lang", callBack)
    }

    fun getPredictionHourlyWeather(
        latitude: String, longitude: String, callBack: BaseOkhttp.RequestCallback,
        lang: String = "zh_CN"
    ) {
        val url = String.format(
            "https://api.caiyunapp.com/v2/YOUR_CAIYUN_API_TOKEN/%s,%s/hourly.json",
            longitude, latitude
        )
        baseOkhttp.getJson(url, "lang=$lang", callBack)
    }

    fun getPredictionWeather(
        latitude: String, longitude: String, callBack: BaseOkhttp.RequestCallback,
        lang: String = "zh_CN"
    ) {
        val url = String.format(
            "https://api.caiyunapp.com/v2/YOUR_CAIYUN_API_TOKEN/%s,%s/forecast.json",
            longitude, latitude
        )

        baseOkhttp.getJson(url, "lang=$lang", callBack)
    }

}
