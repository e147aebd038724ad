/*
 * Holds a single current reading instead of series: scalar temperature, humidity and similar
 * values, plus nested objects for precipitation, wind and two index/description pairs. All of
 * these are nullable and sit under result, beside an extra city string and the fields inherited
 * from WeatherPublicBean.
 */
package com.elmemex.weather.bean

class WeatherRealTimeBean : WeatherPublicBean() {
    var city: String? = null
    var result: WeatherRealTimeResult? = null

    class WeatherRealTimeResult {
        var status: String? = null
        var skycon: String? = null
        var temperature: Double? = null
        var humidity: Double? = null
        var cloudrate: Double? = null
        var pres: Double? = null
        /**
         * pm25 is typed as a String while aqi is an Int, so pm25 has to be parsed before any
         * numeric use.
         */
        var pm25: String? = null
        var aqi: Int? = null
        var precipitation: Precipitation? = null
        var ultraviolet: IndexDesc? = null
        var comfort: IndexDesc? = null
        var wind: Wind? = null
    }

    class Precipitation {
        var local: Local? = null
        var nearest: Nearest? = null

        class Nearest {
            var status: String? = null
            var distance: Double? = null
            var intensity: Double? = null
        }

        class Local {
            var datasource: String? = null
            var status: String? = null
            var intensity: Double? = null
        }
    }

    /**
     * Used by both the ultraviolet and comfort fields.
     */
    class IndexDesc {
        var index: Int? = null
        var desc: String? = null
    }

    class Wind {
        var speed: Double? = null
        var direction: Double? = null
    }
}
