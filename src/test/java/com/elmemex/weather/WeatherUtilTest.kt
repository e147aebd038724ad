/*
 * Table-checks the weather text helpers. check passes every input through a rule and compares the
 * whole list of outputs at once, so a failure shows every mismatch together. setUp resets the
 * global language to zh_CN, because several helpers depend on it and tests change it.
 */
package com.elmemex.weather

import com.elmemex.weather.ui.activity.Language
import com.elmemex.weather.ui.activity.language
import com.elmemex.weather.utils.aqiToDegree
import com.elmemex.weather.utils.dateToWeek
import com.elmemex.weather.utils.fengDegree
import com.elmemex.weather.utils.fengXiang
import com.elmemex.weather.utils.humidityText
import com.elmemex.weather.utils.pressureText
import com.elmemex.weather.utils.wenDuToCelsius
import com.elmemex.weather.utils.windToString
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class WeatherUtilTest {
    @Before
    fun setUp() {
        language = Language.zh_CN
    }

    private fun <T> check(cases: List<Pair<T, String>>, rule: (T) -> String) =
            assertEquals(cases.map { it.second }, cases.map { rule(it.first) })

    @Test
    fun aqiGradesHaveInclusiveUpperBoundsAndOtherLanguagesGetTheNumber() {
        check(listOf(0 to "优", 50 to "优", 51 to "良", 100 to "良", 101 to "轻度污染", 150 to "轻度污染",
                151 to "中度污染", 200 to "中度污染", 201 to "重度污染", 300 to "重度污染", 301 to "严重污染",
                null to "未知"), ::aqiToDegree)
        language = Language.en_US
        // Under English, null gives "null", the plain string of the value.
        check(listOf(85 to "85", null to "null"), ::aqiToDegree)
    }

    @Test
    fun windTakesTheNearestOfEightDirectionsTiesGoingOnButNorthAt337_5() {
        // Each boundary (22.5, 67.5 and so on) goes to the next direction, and 337.5 goes to
        // north.
        check(listOf(0.0 to "北", 22.0 to "北", 22.5 to "东北", 67.4 to "东北", 100.0 to "东", 157.5 to "南",
                200.0 to "南", 247.5 to "西", 290.0 to "西", 292.5 to "西北", 337.4 to "西北", 337.5 to "北",
                359.9 to "北", null to ""), ::fengXiang)
        // 3.6 km/h is 1.0 m/s, which is grade 1. The direction follows with a trailing space. When
        // either input is null the result is empty.
        assertEquals("1级东南 ", windToString(135.0, 3.6))
        assertEquals("1级北 ", windToString(337.5, 3.6))
        assertEquals("", windToString(null, 3.6))
        assertEquals("", windToString(90.0, null))
    }

    @Test
    fun windGradeComesFromKmPerHourInMetresPerSecondToOneDecimal() {
        // The speed is divided by 3.6 and kept to one decimal: 0.72 gives 0.2, which is grade 0,
        // and 1.1 gives 0.3, which is grade 1. Likewise 117.4 gives 32.6, grade 11, while 117.6
        // gives 32.7, grade 12.
        check(listOf(0.0 to "0级", 0.72 to "0级", 1.1 to "1级", 5.5 to "1级", 5.6 to "2级", 117.4 to "11级",
                117.6 to "12级", 220.3 to "17级", 220.6 to "17级以上", 400.0 to "17级以上"), ::fengDegree)
    }

    @Test
    fun temperatureRoundsToTheNearestDegreeWhateverTheSign() {
        // The result rounds to the nearest degree on both sides of zero, so 21.5 gives 22, -3.7
        // gives -4, and -0.3 gives "0", not "-0".
        check(listOf(0.0 to "0℃", 21.4 to "21℃", 21.5 to "22℃", -0.3 to "0℃", -3.2 to "-3℃", -3.7 to "-4℃"),
                { wenDuToCelsius(it) })
        check(listOf(0.0 to "0", -5.4 to "-5", -1.2 to "-1"), { wenDuToCelsius(it, false) })
    }

    @Test
    fun humidityAndPressureTexts() {
        check(listOf(null to "", 0.5 to "湿度 50%", 0.29 to "湿度 29%"), ::humidityText)
        // Pascals are shown in kPa to one decimal, so 99960 becomes 99.96, written as "100.0".
        check(listOf(null to "", 101300.0 to "气压 101.3kPa", 99960.0 to "气压 100.0kPa"), ::pressureText)
    }

    @Test
    fun dayNameCountsWholeHoursFromNow() {
        val format = "yyyy-MM-dd HH:mm"
        // now is fixed once, so the expected weekday and the formatted input use the same instant.
        val now = System.currentTimeMillis()
        fun weekday(hours: Double) = Calendar.getInstance().run {
            time = Date(now + (hours * 3600000).toLong())
            listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")[get(Calendar.DAY_OF_WEEK) - 1]
        }
        // Offsets from -48 h to -24 h give 昨天, from -23 h to 0 give 今天, and from 1.5 h to 24 h
        // give 明天. Beyond that the weekday name is used.
        check(listOf(-49.0 to weekday(-49.0), -48.0 to "昨天", -24.0 to "昨天", -23.0 to "今天", 0.0 to "今天",
                1.5 to "明天", 24.0 to "明天", 25.5 to weekday(25.5))) {
            dateToWeek(format, SimpleDateFormat(format).format(Date(now + (it * 3600000).toLong())))
        }
    }
}
