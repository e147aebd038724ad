/*
 * Turns one forecast hour into display strings.
 */
package com.elmemex.weather.bean

import com.elmemex.base.BaseConstant
import com.elmemex.weather.utils.aqiToDegree
import com.elmemex.weather.utils.codeToWeatherString
import com.elmemex.weather.utils.fengDegree
import com.elmemex.weather.utils.wenDuToCelsius

/**
 * One forecast hour merged from the hourly series; the texts are "" when their value is missing.
 */
class HourlyBean {
    /**
     * "yyyy-MM-dd HH:mm"
     */
    var dateTime: String? = null
    var temperature: Double? = null
    var aqi: Int? = null
    var speed: Double? = null
    var sky: String? = null

    val temperatureDes: String
        get() = temperature?.let { wenDuToCelsius(it) } ?: ""

    val skyDes: String
        get() = sky?.let { BaseConstant.getString(codeToWeatherString(it)) } ?: ""

    val aqiDes: String
        get() = aqi?.let { aqiToDegree(it) } ?: ""

    val dateTimeDes: String
        get() = dateTime?.let { Regex("\\d{1,2}:\\d{2}").find(it)?.value } ?: ""

    val speedDes: String
        get() = speed?.let { fengDegree(it) } ?: ""
}
