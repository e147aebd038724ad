package com.elmemex.weather

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.elmemex.weather.base.LOCATION_CODE
import com.elmemex.weather.ui.AbstractHomeActivity
import com.elmemex.weather.ui.activity.HomeActivity_w
import com.elmemex.weather.ui.activity.Language
import com.elmemex.weather.ui.activity.ManageCityActivity
import com.elmemex.weather.ui.activity.language
import com.elmemex.weather.ui.fragment.WeatherFragmentNew
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts screens as Android would, resets shared state, and ends what a test started. */
object Pages {
    private val started = mutableListOf<ActivityController<*>>()

    fun reset() {
        ManageCityActivity.showCitys.clear()
        WeatherFragmentNew.isFail = false
        AbstractHomeActivity.showTextSizeSet = false
        language = Language.zh_CN
        ShadowAMapLocationClient.fix = ShadowAMapLocationClient.fix(30.2741, 120.1551, "杭州市")
        System.setProperty("weather.api.url", Host.weatherServer.url())
    }

    fun end() {
        Host.settle()
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
    }

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { started += it }.setup().get()

    /** Starts the activity the app started last. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> next(): T {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return start(Class.forName(intent.component!!.className) as Class<T>, intent)
    }

    fun pages(home: HomeActivity_w) = home.supportFragmentManager.fragments.filterIsInstance<WeatherFragmentNew>()

    /** The located city's page once its weather shows. */
    fun located(home: HomeActivity_w): WeatherFragmentNew {
        var page: WeatherFragmentNew? = null
        Host.waitUntil {
            page = pages(home).find { it.arguments?.getString(WeatherFragmentNew.CITYID_KEY) == LOCATION_CODE }
            page?.view?.findViewById<TextView>(R.id.temperature)?.text?.isNotEmpty() == true
        }
        return page!!
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> Any.field(name: String): T {
        var c: Class<*>? = javaClass
        while (c != null) {
            c.declaredFields.find { it.name == name }?.let { it.isAccessible = true; return it.get(this) as T }
            c = c.superclass
        }
        error(name)
    }
}
