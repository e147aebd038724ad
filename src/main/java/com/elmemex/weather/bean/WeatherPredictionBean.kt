/*
 * Puts minutely, hourly and daily data in one result, reusing PredictionHourly and
 * PredictionDaily, on top of the shared fields from WeatherPublicBean.
 */
package com.elmemex.weather.bean

import java.util.ArrayList

class WeatherPredictionBean : WeatherPublicBean() {
    var result: WeatherPredictionResult? = null

    class WeatherPredictionResult {
        var primary: String? = null
        var minutely: PredictionMinutely? = null
        var hourly: PredictionHourly? = null
        var daily: PredictionDaily? = null
        var forecast_keypoint: String? = null
    }

    /**
     * Holds minutely data as four ArrayList<Double> series plus status, datasource and description
     * strings; nothing ties the lengths of the four lists together.
     */
    class PredictionMinutely {
        var status: String? = null
        var datasource: String? = null
        var precipitation_2h: ArrayList<Double>? = null
        var precipitation: ArrayList<Double>? = null
        var probability_4h: ArrayList<Double>? = null
        var probability: ArrayList<Double>? = null
        var description: String? = null
    }
}
