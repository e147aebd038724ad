/*
 * Tests the first and later starts and the home activity. Every test begins with Pages.reset and
 * ends with Host.end. firstStart runs the splash, the boot page and one of its buttons, then
 * starts the home it leads to. The home tests save cities in preferences, let the shadow's fix
 * replace the located city, and check the shared city list, the saved JSON, the fragments'
 * arguments, the indicator and the buttons that open other screens.
 */
package com.elmemex.weather

import android.support.design.widget.BottomSheetDialog
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import com.elmemex.ad.SplashActivityAD
import com.elmemex.base.ActivityList
import com.elmemex.base.BaseConstant
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.Pages.field
import com.elmemex.weather.base.CITYS_INFO
import com.elmemex.weather.base.LOCATION_CODE
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.ui.activity.BootPageActivity
import com.elmemex.weather.ui.activity.HomeActivity_w
import com.elmemex.weather.ui.activity.HomeTabActivity
import com.elmemex.weather.ui.activity.ManageCityActivity
import com.elmemex.weather.ui.activity.ManageCityActivity.Companion.showCitys
import com.elmemex.weather.ui.activity.SettingActivity
import com.elmemex.weather.ui.fragment.WeatherFragmentNew
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAMapLocationClient::class])
class StartAndHomeTest {
    @Before
    fun setUp() = Pages.reset()

    @After
    fun tearDown() = Host.end()

    private fun firstStart(button: Int): HomeActivity_w {
        Host.start(SplashActivityAD::class.java)
        // On a first start the splash leads to the boot page.
        val boot = Host.next<BootPageActivity>()
        boot.findViewById<View>(button).performClick()
        assertTrue(boot.isFinishing)
        return Host.next()
    }

    @Test
    fun firstStartAdjustOpensHomeWithTextSizeSheetThenLaterStartGoesHome() {
        // button1 asks to adjust text size, so home opens with the text-size sheet showing.
        firstStart(R.id.button1)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet is BottomSheetDialog && sheet.isShowing)

        // Once the boot page has been passed, a later splash goes straight to home.
        Host.start(SplashActivityAD::class.java)
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(HomeActivity_w::class.java.name, next.component!!.className)
    }

    @Test
    fun firstStartSkipOpensHomeWithoutSheet() {
        firstStart(R.id.button2)
        // Skipping shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun homeIsChosenByChannel() {
        val app = RuntimeEnvironment.getApplication() as WeatherApplication
        val saved = BaseConstant.channel
        try {
            for ((channel, home) in listOf("_baidu" to HomeActivity_w::class.java,
                    "_xiaomi" to HomeActivity_w::class.java, "_anzhi" to HomeTabActivity::class.java)) {
                BaseConstant.channel = channel
                // Re-running the application's onCreate makes it choose the home class from the
                // current channel.
                app.onCreate()
                assertEquals(channel, home, ActivityList.HomeActivity.cls)
            }
        } finally {
            // Restores the channel and reruns onCreate so later tests see the usual home class.
            BaseConstant.channel = saved
            app.onCreate()
        }
    }

    private fun city(code: String, name: String, lat: String, lon: String) = CityBean().apply {
        cityCode = code; cityName = name; latitude = lat; longitude = lon
    }

    @Test
    fun homeRestoresCitiesKeepsLocatedFirstAndOpensManageAndSettings() {
        // The saved located city is Beijing, while the fix names Hangzhou.
        SPUtil.getInstance().putString(CITYS_INFO, GsonUtils.parseToJsonString(listOf(
                city(LOCATION_CODE, "北京市", "39.9", "116.4"), city("101020100", "上海", "31.23", "121.47"))))

        val home = Host.start(HomeActivity_w::class.java)
        // Waits until the fix has renamed the located city and both pages exist.
        Host.waitUntil { showCitys.first().cityName == "杭州市" && Pages.pages(home).size == 2 }
        assertEquals(listOf(LOCATION_CODE, "101020100"), showCitys.map { it.cityCode })
        // The located entry takes the fix's latitude and keeps its place first.
        assertEquals("30.2741", showCitys[0].latitude)
        // The updated list is written back to preferences.
        val saved = GsonUtils.parseArray(SPUtil.getInstance().getString(CITYS_INFO), Array<CityBean>::class.java)
        assertEquals(listOf("杭州市", "上海"), saved.map { it.cityName })
        assertEquals(listOf("30.2741", "31.23"),
                Pages.pages(home).map { it.arguments!!.getString(WeatherFragmentNew.LATITUDE_KEY) })

        val pager = home.findViewById<ViewPager>(R.id.viewPage)
        val indicator = home.findViewById<TextView>(R.id.simplePagerIndicator)
        // count and current are private fields of SimplePagerIndicator, read by reflection.
        assertEquals(2, indicator.field<Int>("count"))
        assertTrue(indicator.isShown && indicator.text.toString() == "杭州市")
        // Setting the page fires the indicator's listener, which updates current and the title.
        pager.currentItem = 1
        assertEquals(1, indicator.field<Int>("current"))
        assertEquals("上海", indicator.text.toString())

        val app = shadowOf(RuntimeEnvironment.getApplication())
        home.findViewById<View>(R.id.add).performClick()
        assertEquals(ManageCityActivity::class.java.name, app.nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.setting).performClick()
        assertEquals(SettingActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutSavedCitiesTheLocatedCityIsTheOnlyPage() {
        // With no saved list, the home page has only the located city.
        val home = Host.start(HomeActivity_w::class.java)
        Pages.located(home)
        assertEquals(listOf(LOCATION_CODE), showCitys.map { it.cityCode })
        assertEquals(1, Pages.pages(home).size)
    }

    @Test
    fun failedLocationToastsAndKeepsTheSavedCitiesBeforeALaterFix() {
        // A null fix makes the location fail with a toast, leaving the saved Shanghai as the only
        // page.
        ShadowAMapLocationClient.fix = null
        SPUtil.getInstance().putString(CITYS_INFO, GsonUtils.parseToJsonString(listOf(city("101020100", "上海", "31.23", "121.47"))))
        val home = Host.start(HomeActivity_w::class.java)
        assertTrue(Host.waitUntil { ShadowToast.getLatestToast() != null })
        assertEquals("定位失败", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("101020100"), showCitys.map { it.cityCode })
        assertEquals(1, Pages.pages(home).size)

        // a later start: the app's process and its shared city list begin anew
        Host.end()
        showCitys.clear()
        // This time the fix succeeds, so the located city is put before Shanghai.
        ShadowAMapLocationClient.fix = ShadowAMapLocationClient.fix(30.2741, 120.1551, "杭州市")
        val later = Host.start(HomeActivity_w::class.java)
        assertTrue(Host.waitUntil { Pages.pages(later).size == 2 })
        assertEquals(listOf(LOCATION_CODE, "101020100"), showCitys.map { it.cityCode })
    }
}
