/*
 * Provides test helpers. reset puts the app's static state back to its defaults before a test.
 * pages and located find a home activity's weather fragments, and field reads a private field by
 * name for assertions.
 */
package com.elmemex.weather

import android.widget.TextView
import com.elmemex.weather.base.LOCATION_CODE
import com.elmemex.weather.ui.AbstractHomeActivity
import com.elmemex.weather.ui.activity.HomeActivity_w
import com.elmemex.weather.ui.activity.Language
import com.elmemex.weather.ui.activity.ManageCityActivity
import com.elmemex.weather.ui.activity.language
import com.elmemex.weather.ui.fragment.WeatherFragmentNew

/** Resets shared state and finds a home's weather pages. */
object Pages {
    fun reset() {
        ManageCityActivity.showCitys.clear()
        WeatherFragmentNew.isFail = false
        AbstractHomeActivity.showTextSizeSet = false
        language = Language.zh_CN
        // Sets a fresh fix, since an earlier test may have set it to null.
        ShadowAMapLocationClient.fix = ShadowAMapLocationClient.fix(30.2741, 120.1551, "杭州市")
        // Points the app at the weather server again, starting the server on first use.
        System.setProperty("weather.api.url", Host.weatherServer.url())
    }

    fun pages(home: HomeActivity_w) = home.supportFragmentManager.fragments.filterIsInstance<WeatherFragmentNew>()

    /** The located city's page once its current and daily weather show. */
    fun located(home: HomeActivity_w): WeatherFragmentNew {
        var page: WeatherFragmentNew? = null
        Host.waitUntil {
            page = pages(home).find { it.arguments?.getString(WeatherFragmentNew.CITYID_KEY) == LOCATION_CODE }
            // A page counts only once its view exists and both temperature texts are non-empty.
            page?.view?.run { listOf(R.id.temperature, R.id.temperatureRange).all { findViewById<TextView>(it).text.isNotEmpty() } } == true
        }
        return page!!
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> Any.field(name: String): T {
        var c: Class<*>? = javaClass
        while (c != null) {
            // Searches the class and then each superclass, so inherited private fields are found
            // too; an unknown name fails with error(name).
            c.declaredFields.find { it.name == name }?.let { it.isAccessible = true; return it.get(this) as T }
            c = c.superclass
        }
        error(name)
    }
}
