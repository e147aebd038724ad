/*
 * Open base class whose nullable fields are inherited by each of the four Weather*Bean classes
 * here, so they all share one header.
 */
package com.elmemex.weather.bean

open class WeatherPublicBean {
    var status: String? = null
    var unit: String? = null
    var tzshift: Long? = null
    var server_time: Long? = null
    var lang: String? = null
    var location: List<Double>? = null
}
