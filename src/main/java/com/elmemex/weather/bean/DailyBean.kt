/*
 * Turns one forecast day into display strings. Each getter formats its raw value through the
 * weather utils. Dates use yyyy-MM-dd, and longer timestamps are cut to their first ten
 * characters. The companion's isToday and isTomorrow compare that prefix with the day computed
 * from the device clock in the default time zone.
 */
package com.elmemex.weather.bean

import com.elmemex.base.BaseConstant
import com.elmemex.base.util.DateUtils
import com.elmemex.weather.utils.aqiToDegree
import com.elmemex.weather.utils.codeToWeatherImageId
import com.elmemex.weather.utils.codeToWeatherString
import com.elmemex.weather.utils.dateToWeek
import com.elmemex.weather.utils.fengDegree
import com.elmemex.weather.utils.pressureText
import com.elmemex.weather.utils.wenDuToCelsius
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * One forecast day merged from the daily series; the texts are "" when their value is missing.
 */
class DailyBean {
    var date: String? = null
    var skycon: String? = null
    var maxTemperature: Double? = null
    var minTemperature: Double? = null
    var aqiAvg: Double? = null
    var speedAvg: Double? = null
    var directionAvg: Double? = null
    var presAvg: Double? = null
    var ultravioletDesc: String? = null
    var comfortDesc: String? = null
    var carWashingDesc: String? = null
    var coldRiskDesc: String? = null
    var dressingDes: String? = null

    val weekDes: String
        get() = date?.let {
            try {
                dateToWeek(DATE_FORMAT, it)
            } catch (e: Exception) {
                ""
            }
        } ?: ""

    val dateDes: String
        get() = parseDate(date)?.let { SimpleDateFormat("MM/dd", Locale.US).format(it) } ?: ""

    val skyconIcon: Int
        get() = codeToWeatherImageId(skycon)

    val skyconDes: String
        get() = skycon?.let { BaseConstant.getString(codeToWeatherString(it)) } ?: ""

    val maxTemperatureDes: String
        get() = maxTemperature?.let { wenDuToCelsius(it, false) } ?: ""

    val minTemperatureDes: String
        get() = minTemperature?.let { wenDuToCelsius(it, false) } ?: ""

    val aqiAvgDes: String
        get() = aqiAvg?.let { aqiToDegree(it.toInt()) } ?: ""

    val speedAvgDes: String
        get() = speedAvg?.let { fengDegree(it) } ?: ""

    val presAvgDes: String
        get() = pressureText(presAvg)

    companion object {
        private const val DATE_FORMAT = "yyyy-MM-dd"

        private fun parseDate(date: String?): Date? {
            // Strings shorter than the pattern are refused first, so substring never throws.
            if (date == null || date.length < DATE_FORMAT.length) return null
            return try {
                SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date.substring(0, DATE_FORMAT.length))
            } catch (e: Exception) {
                null
            }
        }

        /**
         * The yyyy-MM-dd day that lies [offset] days after the device's today.
         */
        private fun day(offset: Int): String {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = DateUtils.getCurrentTimeStamp()
            // Calendar.add carries across month and year ends, so the last day of a month plus one
            // gives the first day of the next.
            calendar.add(Calendar.DAY_OF_MONTH, offset)
            return SimpleDateFormat(DATE_FORMAT, Locale.US).format(calendar.time)
        }

        // take returns a shorter string whole, and it can never equal a ten-character day, so the
        // result is false.
        fun isToday(date: String): Boolean = date.take(DATE_FORMAT.length) == day(0)

        fun isTomorrow(date: String): Boolean = date.take(DATE_FORMAT.length) == day(1)
    }
}
