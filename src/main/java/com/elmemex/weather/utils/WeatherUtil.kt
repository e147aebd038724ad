/*
 * Turns raw weather data into display text and resource ids. It parses a comma-separated city list
 * into CityDataBean rows and maps sky codes to strings, images and text colors. It also maps AQI
 * values to grades, dates to relative day names, and temperature, humidity and pressure numbers to
 * text. Wind text is built by fengDegree, which gives the grade from the speed, plus a nearest-45°
 * search that feeds fengXiangName. Most functions read strings from WeatherApplication.application
 * resources, so their output follows the app's current locale.
 */
package com.elmemex.weather.utils

import com.elmemex.base.util.DateUtils
import com.elmemex.weather.R
import com.elmemex.weather.WeatherApplication
import com.elmemex.weather.bean.CityDataBean
import com.elmemex.weather.ui.activity.Language
import com.elmemex.weather.ui.activity.language
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Scanner
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Always writes exactly one fractional digit; pressureText uses it.
 */
private val df = DecimalFormat("0.0")

/**
 * 读取 CSV 文件
 */
fun readCsv(path: String): ArrayList<CityDataBean> {
    val list =
        ArrayList<CityDataBean>()
    val file = File(path)
    var fileInputStream: FileInputStream? = null
    try {
        fileInputStream = file.inputStream()
        val scanner = Scanner(fileInputStream, "UTF-8")
        // Skips the header row; an empty file makes nextLine throw NoSuchElementException, which
        // is caught, and an empty list is returned.
        scanner.nextLine()
        while (scanner.hasNextLine()) {
            val line = scanner.nextLine()
            // Splits on every comma with no quote handling; a row with fewer than seven fields
            // throws, and the catch keeps only the rows parsed before it.
            val strings = line.split(",")
            val cityDataBean =
                CityDataBean(
                    strings[0],
                    strings[1],
                    strings[2],
                    strings[3],
                    strings[4],
                    strings[5],
                    strings[6]
                )
            list.add(cityDataBean)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        // Runs even after a failure, so the file handle is released on every path.
        fileInputStream?.close()
    }
    return list
}

/**
 * Same parsing as the path overload, but the Scanner uses the platform default charset and the
 * stream is not closed here, so the caller owns it.
 */
fun readCsv(input: InputStream): ArrayList<Any> {
    val list =
        ArrayList<Any>()
    try {
        val scanner = Scanner(input)
        scanner.nextLine()
        while (scanner.hasNextLine()) {
            val line = scanner.nextLine()
            val strings = line.split(",")
            val cityDataBean =
                CityDataBean(
                    strings[0],
                    strings[1],
                    strings[2],
                    strings[3],
                    strings[4],
                    strings[5],
                    strings[6]
                )
            list.add(cityDataBean)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return list
}

fun aqiToDegree(kongQiAqi: Int?): String {
    // Outside zh_CN the raw number is returned as text, and a null AQI becomes the text "null".
    if (language != Language.zh_CN) {
        return kongQiAqi.toString()
    }
    val resId = if (kongQiAqi != null) {
        // Each upper bound is inclusive, so an AQI of exactly 50 is excellent.
        when {
            kongQiAqi <= 50 -> R.string.excellent
            kongQiAqi <= 100 -> R.string.good
            kongQiAqi <= 150 -> R.string.mildPollution
            kongQiAqi <= 200 -> R.string.moderatePollution
            kongQiAqi <= 300 -> R.string.heavyPollution
            else -> R.string.seriousPollution
        }
    } else {
        R.string.NULL
    }
    return WeatherApplication.application.resources.getString(resId)
}

/**
 * Returns a string resource id, not text; null or unknown codes give R.string.NULL.
 */
fun codeToWeatherString(str: String?): Int {
    return when (str) {
        "HAZE" -> R.string.HAZE
        "RAIN" -> R.string.RAIN
        "SNOW" -> R.string.SNOW
        "WIND" -> R.string.WIND
        "PARTLY_CLOUDY_DAY" -> R.string.PARTLY_CLOUDY_DAY
        "PARTLY_CLOUDY_NIGHT" -> R.string.PARTLY_CLOUDY_NIGHT
        "CLEAR_DAY" -> R.string.CLEAR_DAY
        "CLEAR_NIGHT" -> R.string.CLEAR_NIGHT
        "CLOUDY" -> R.string.CLOUDY
        else -> R.string.NULL
    }
}

/**
 * Day and night partly-cloudy share one image; unknown codes fall back to the launcher icon.
 */
fun codeToWeatherImageId(str: String?): Int {
    return when (str) {
        "HAZE" -> R.mipmap.haze
        "RAIN" -> R.mipmap.rain
        "SNOW" -> R.mipmap.snow
        "WIND" -> R.mipmap.wind
        "PARTLY_CLOUDY_DAY" -> R.mipmap.pratly_cloudy
        "PARTLY_CLOUDY_NIGHT" -> R.mipmap.pratly_cloudy
        "CLEAR_DAY" -> R.mipmap.clear_day
        "CLEAR_NIGHT" -> R.mipmap.clear_night
        "CLOUDY" -> R.mipmap.cloudy
        else -> R.mipmap.ic_launcher
    }
}

/**
 * Unlike codeToWeatherImageId, this uses separate night images for partly cloudy and clear skies.
 */
fun codeToWeatherImageId_FloatView(str: String?): Int {
    return when (str) {
        "HAZE" -> R.mipmap.day_wumai
        "RAIN" -> R.mipmap.day_yu
        "SNOW" -> R.mipmap.day_xue
        "WIND" -> R.mipmap.day_feng
        "PARTLY_CLOUDY_DAY" -> R.mipmap.day_duoyun
        "PARTLY_CLOUDY_NIGHT" -> R.mipmap.day_duoyun_n
        "CLEAR_DAY" -> R.mipmap.day_qing
        "CLEAR_NIGHT" -> R.mipmap.day_qing_n
        "CLOUDY" -> R.mipmap.day_yin
        else -> R.mipmap.ic_launcher
    }
}

/**
 * Null for unknown codes lets the caller keep its existing color.
 */
fun skyToTextColor(str: String?): Int? {
    return when (str) {
        "HAZE" -> R.color.smog_night_text
        "RAIN" -> R.color.rain_day_text
        "SNOW" -> R.color.snow_day_text
        "WIND" -> R.color.gale_day_text
        "PARTLY_CLOUDY_DAY" -> R.color.cloudy_day_text
        "PARTLY_CLOUDY_NIGHT" -> R.color.cloudy_night_text
        "CLEAR_DAY" -> R.color.sun_day_text
        "CLEAR_NIGHT" -> R.color.sun_night_text
        "CLOUDY" -> R.color.overcast_day_text
        else -> null
    }
}

fun dateToWeek(format: String, dateS: String): String {
    val currentTimeStamp = DateUtils.getCurrentTimeStamp()
    // The pattern uses the default locale and time zone; input that does not match makes parse
    // throw ParseException, which is not caught here.
    val dateFormat = SimpleDateFormat(format)
    val date = dateFormat.parse(dateS)
    // 与当前时间相差的小时数
    val time = ceil((date.time - currentTimeStamp) / 3600000.0).toLong()
    // The first matching range wins, so the shared ends -24 and 0 count as yesterday and today.
    // Hours are rounded up, so a day's midnight falls in its own range whatever the hour now:
    // tomorrow's midnight 30 minutes ahead gives 1, and the day after's 24.5 hours ahead gives 25.
    val result = if (time in -48..-24) {
        R.string.yesterday
    } else if (time in -24..0) {
        R.string.today
    } else if (time in 0..24) {
        R.string.tomorrow
    } else {
        // Dates more than 48 hours back or more than 24 hours ahead show their weekday in the
        // default calendar.
        val calendar = Calendar.getInstance()
        calendar.time = date
        when (calendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.SUNDAY -> R.string.sunday
            Calendar.MONDAY -> R.string.monday
            Calendar.TUESDAY -> R.string.tuesday
            Calendar.WEDNESDAY -> R.string.wednesday
            Calendar.THURSDAY -> R.string.thursday
            Calendar.FRIDAY -> R.string.friday
            Calendar.SATURDAY -> R.string.saturday
            else -> R.string.NULL
        }
    }
    return WeatherApplication.application.resources.getString(result)
}

/**
 * A NaN input makes roundToInt throw IllegalArgumentException; with isUnit false only the digits
 * are returned.
 */
fun wenDuToCelsius(wenDu: Double, isUnit: Boolean = true): String {
    // Rounds to the nearest whole degree, halves up: 21.5 gives 22, -3.7 gives -4.
    var realWenDu = wenDu.roundToInt().toString()
    if (isUnit) {
        realWenDu += "℃"
    }
    return realWenDu
}

fun humidityText(hum: Double?): String {
    // Null gives empty text, so a caller can assign the result directly.
    if (hum == null) {
        return ""
    }
    val content = WeatherApplication.application.resources.getString(R.string.humidity)
    // hum is a fraction and is rounded: 0.29 gives 29.
    val humText = (hum * 100).roundToInt()
    // The percentage is passed as a string, so the resource's placeholder must accept a string
    // argument.
    return String.format(content, humText.toString())

}

fun pressureText(pressure: Double?): String {
    if (pressure == null) {
        return ""
    }
    val content = WeatherApplication.application.resources.getString(R.string.pressure)
    // The value is divided by 1000 and shown with one decimal, so 100800 gives "100.8".
    return String.format(content, df.format(pressure / 1000))
}

fun windToString(direction: Double?, speed: Double?): String {
    val windString = StringBuilder()
    // If either value is null, the result is an empty string.
    if (direction != null && speed != null) {
        windString.append(fengDegree(speed))
        // x holds the offset from the previous candidate bearing; starting at 360 keeps the first
        // step from matching.
        var x = 360.0
        // 取与风向最接近的 45° 方位
        for (i in 0 until 360 step 45) {
            // Stops at the first bearing that is farther away than the one before it and names
            // that previous bearing. For 100, the offset at 135 is 35, which is more than 10 at
            // 90, so 90 is named. Because the test is strict, a tie goes to the later bearing, so
            // 22.5 names 45.
            if (i > 0 &&
                abs(x) < abs(direction - i)
            ) {
                windString.append(fengXiangName((i - 45).toDouble()))
                break
            }
            // The last step weighs 315 against north: 320 names 315, while 350 and the tie at
            // 337.5 both name 0.0.
            if (i == 315 && abs(360.0 - direction) > abs(315 - direction)) {
                windString.append(fengXiangName(i.toDouble()))
            } else if (i == 315) {
                windString.append(fengXiangName(0.0))
                break
            }
            x = direction - i
        }
        // The trailing space separates the wind text from whatever the caller appends.
        if (windString.isNotEmpty()) {
            windString.append(" ")
        }
    }
    return windString.toString()
}

/**
 * Same nearest-45° search as windToString, without the grade or trailing space; a null direction
 * gives an empty string.
 */
fun fengXiang(direction: Double?): String {
    if (direction != null) {
        val windString = StringBuilder()
        var x = 360.0
        // 取与风向最接近的 45° 方位
        for (i in 0 until 360 step 45) {
            if (i > 0 &&
                abs(x) < abs(direction - i)
            ) {
                windString.append(fengXiangName((i - 45).toDouble()))
                break
            }
            if (i == 315 && abs(360.0 - direction) > abs(315 - direction)) {
                windString.append(fengXiangName(i.toDouble()))
            } else if (i == 315) {
                windString.append(fengXiangName(0.0))
                break
            }
            x = direction - i
        }
        return windString.toString()
    }
    return ""
}

private fun fengXiangName(direction: Double?): String {
    if (direction != null) {
        // Matches by exact Double equality, so only the listed values resolve; 0.0 and 360.0 share
        // a resource and anything else maps to R.string.NULL.
        return WeatherApplication.application.resources.getString((when (direction) {
            360.0 -> R.string._360_0
            337.5 -> R.string._337_5
            315.0 -> R.string._315_0
            292.5 -> R.string._292_5
            270.0 -> R.string._270_0
            247.5 -> R.string._247_5
            225.0 -> R.string._225_0
            202.5 -> R.string._202_5
            180.0 -> R.string._180_0
            157.5 -> R.string._157_5
            135.0 -> R.string._135_0
            112.5 -> R.string._112_5
            90.0 -> R.string._90_0
            67.5 -> R.string._67_5
            45.0 -> R.string._45_0
            22.5 -> R.string._22_5
            0.0 -> R.string._360_0
            else -> R.string.NULL
        }))
    }
    // A null direction returns a fixed literal rather than a resource, so this text is not
    // localized.
    return "未知"
}

fun fengDegree(speed: Double): String {
    // km/h 换算为 m/s（保留一位小数）后按风级划分
    val metersPerSecond = (speed / 3.6 * 10 + 0.5).toInt() / 10.0
    // The bands cover adjacent one-decimal values, so a rounded speed lands in exactly one band;
    // 5.6 falls in grade 4, and anything above 61.2 becomes 18.
    val grade = when (metersPerSecond) {
        in (0.0..0.2) -> 0
        in (0.3..1.5) -> 1
        in (1.6..3.3) -> 2
        in (3.4..5.4) -> 3
        in (5.5..7.9) -> 4
        in (8.0..10.7) -> 5
        in (10.8..13.8) -> 6
        in (13.9..17.1) -> 7
        in (17.2..20.7) -> 8
        in (20.8..24.4) -> 9
        in (24.5..28.4) -> 10
        in (28.5..32.6) -> 11
        in (32.7..36.9) -> 12
        in (37.0..41.4) -> 13
        in (41.5..46.1) -> 14
        in (46.2..50.9) -> 15
        in (51.0..56.0) -> 16
        in (56.1..61.2) -> 17
        else -> 18
    }

    // Only grade 18 exceeds 17, so it alone uses the maxGrade text; grades 0 to 17 are formatted
    // into the grade pattern.
    return if (grade > 17) {
        WeatherApplication.application.resources.getString(R.string.maxGrade)
    } else {
        String.format(
            WeatherApplication.application.resources.getString(R.string.grade),
            grade.toString()
        )
    }
}
