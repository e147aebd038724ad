/*
 * Display fields for one managed city.
 */
package com.elmemex.weather.bean

import com.elmemex.weather.utils.codeToWeatherImageId
import com.elmemex.weather.utils.wenDuToCelsius

/**
 * One row of the city manager: the city and its cached current weather.
 */
class ManageCityBean {
    var address: String? = null
    var city: String? = null
    var skycon: String? = null
    var temperature: Double? = null

    /**
     * Null when temperature is missing, unlike the "" fallback in DailyBean and HourlyBean.
     */
    val wendu: String?
        get() = temperature?.let { wenDuToCelsius(it) }

    /**
     * Null when skycon is missing, so callers must handle a missing image.
     */
    val image: Int?
        get() = skycon?.let { codeToWeatherImageId(it) }
}
