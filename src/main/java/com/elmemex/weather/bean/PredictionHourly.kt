/*
 * Holds per-hour series as read-only List fields, unlike the ArrayList fields of PredictionDaily,
 * plus status and description strings; each field stays null until it is assigned.
 */
package com.elmemex.weather.bean

class PredictionHourly {
    var status: String? = null
    var description: String? = null
    var skycon: List<Sky>? = null
    var temperature: List<ValueDatetime_Date>? = null
    var wind: List<DirectionSpeedDatetime>? = null
    var cloudrate: List<ValueDatetime_Date>? = null
    var humidity: List<ValueDatetime_Date>? = null
    var pres: List<ValueDatetime_Date>? = null
    var visibility: List<ValueDatetime_Date>? = null
    var pm25: List<ValueDatetime_Date>? = null
    var aqi: List<ValueDatetime_Date>? = null
    var precipitation: List<ValueDatetime_Date>? = null
    var dswrf: List<ValueDatetime_Date>? = null

    /**
     * Pairs a datetime string with a value string, and neither is parsed here.
     */
    class Sky {
        var datetime: String? = null
        var value: String? = null
    }
}
