/*
 * Plain holders for the entries of the daily and hourly series.
 */
package com.elmemex.weather.bean

/**
 * Entries of the daily and hourly series, shaped as the Caiyun v2 weather API JSON.
 */
class DateMaxAvgMin {
    var date: String? = null
    var max: Double? = null
    var avg: Double? = null
    var min: Double? = null
}

class DateMaxAvgMin2 {
    var date: String? = null
    /**
     * Each of max, avg and min carries both speed and direction, unlike the single numbers in
     * DateMaxAvgMin.
     */
    var max: SpeedDirection? = null
    var avg: SpeedDirection? = null
    var min: SpeedDirection? = null

    class SpeedDirection {
        var speed: Double? = null
        var direction: Double? = null
    }
}

class DateValue {
    var date: String? = null
    var value: String? = null
}

class IndexDescDatetime {
    var datetime: String? = null
    var index: String? = null
    var desc: String? = null
}

class DateSunsetSunrise {
    var date: String? = null
    var sunrise: Time? = null
    var sunset: Time? = null

    class Time {
        var time: String? = null
    }
}

class ValueDatetime_Date {
    var datetime: String? = null
    /**
     * Non-null, with 0.0 as default, so a missing value reads the same as zero.
     */
    var value: Double = 0.0
}

class DirectionSpeedDatetime {
    var datetime: String? = null
    var direction: Double? = null
    var speed: Double? = null
}
