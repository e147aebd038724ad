/*
 * Holds a status string and a set of per-day series, each a mutable ArrayList that starts as null.
 * Nothing here fills, checks or links these lists, so a reader must handle null and must not
 * assume the lists share a length or an order.
 */
package com.elmemex.weather.bean

import java.util.ArrayList

class PredictionDaily {
    var status: String? = null
    /**
     * Humidity, cloudrate, pres, aqi, precipitation, pm25, visibility and dswrf use this same
     * element type, but wind uses a different one.
     */
    var temperature: ArrayList<DateMaxAvgMin>? = null
    var skycon_20h_32h: ArrayList<DateValue>? = null
    var skycon_08h_20h: ArrayList<DateValue>? = null
    var skycon: ArrayList<DateValue>? = null
    var ultraviolet: ArrayList<IndexDescDatetime>? = null
    var humidity: ArrayList<DateMaxAvgMin>? = null
    var wind: ArrayList<DateMaxAvgMin2>? = null
    var astro: ArrayList<DateSunsetSunrise>? = null
    var cloudrate: ArrayList<DateMaxAvgMin>? = null
    var pres: ArrayList<DateMaxAvgMin>? = null
    var comfort: ArrayList<IndexDescDatetime>? = null
    var dressing: ArrayList<IndexDescDatetime>? = null
    var coldRisk: ArrayList<IndexDescDatetime>? = null
    var aqi: ArrayList<DateMaxAvgMin>? = null
    var precipitation: ArrayList<DateMaxAvgMin>? = null
    var carWashing: ArrayList<IndexDescDatetime>? = null
    var pm25: ArrayList<DateMaxAvgMin>? = null
    var visibility: ArrayList<DateMaxAvgMin>? = null
    var dswrf: ArrayList<DateMaxAvgMin>? = null
}
