/*
 * Robolectric tests drive the tabbed home screen through its permission, tab and back-button
 * flows. Each test grants location permissions or answers the prompt, starts the screen through
 * home(), then polls with Host.waitUntil until the weather, tabs or city list reach the expected
 * state. answer() and positive() play the user's part at the permission prompt and at the dialog
 * that follows a denial. The city list, failure flag and text-size flag live in static fields of
 * other classes, so reset() clears them before each test. Host.end() runs after each test, and the
 * channel is switched once for the whole class.
 */
package com.elmemex.weather.job

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.elmemex.base.ActivityList
import com.elmemex.base.BaseConstant
import com.elmemex.weather.BuildConfig
import com.elmemex.weather.Host
import com.elmemex.weather.R
import com.elmemex.weather.ShadowAMapLocationClient
import com.elmemex.weather.base.LOCATION_CODE
import com.elmemex.weather.dialog.BackDialog
import com.elmemex.weather.ui.AbstractHomeActivity
import com.elmemex.weather.ui.activity.*
import com.elmemex.weather.ui.fragment.HomeFragmentNew
import com.elmemex.weather.ui.fragment.WeatherFragmentNew
import org.junit.AfterClass
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Job 12: the tabbed home, which channel `_huawei` gets (set before the class's Applications are created). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAMapLocationClient::class])
class HomeTabTest {
    companion object {
        @BeforeClass @JvmStatic fun huawei() { BaseConstant.channel = "_huawei" }
        /**
         * Putting back the build flavor keeps this channel from leaking into test classes that run
         * later in the same JVM.
         */
        @AfterClass @JvmStatic fun restore() { BaseConstant.channel = BuildConfig.FLAVOR }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * True only when the first saved city is the located one; an empty list gives null, and so
     * false.
     */
    private val located get() = ManageCityActivity.showCitys.firstOrNull()?.cityCode == LOCATION_CODE

    @After
    fun end() = Host.end()

    @Before
    fun reset() {
        // These statics outlive a test, so anything left over would change what the next home
        // shows.
        ManageCityActivity.showCitys.clear()
        WeatherFragmentNew.isFail = false
        AbstractHomeActivity.showTextSizeSet = false
        // zh_CN is the baseline; tests then check what the home switches it to, for example en_US
        // under the default locale and zh_CN under zh-rCN.
        language = Language.zh_CN
        // The value is unused; the property is read only so that its getter runs before any home
        // starts.
        Host.weatherServer
    }

    /** Starts the home WeatherApplication chose for the channel. */
    @Suppress("UNCHECKED_CAST")
    private fun home(): Activity {
        // Guards the channel setup: if the channel picked another home class, every test here
        // would check the wrong screen.
        assertEquals(HomeTabActivity::class.java, ActivityList.HomeActivity.cls)
        return Host.start(ActivityList.HomeActivity.cls as Class<Activity>)
    }

    /** Answers the permission request AndPermission's bridge activity makes. */
    private fun answer(result: Int) {
        // The bridge starts asynchronously, so wait until it has been queued before taking it.
        assertTrue(Host.waitUntil { shadowOf(app).peekNextStartedActivity() != null })
        val bridge = Host.next<Activity>()
        val asked = shadowOf(bridge).lastRequestedPermission
        // Granting in the shadow app first makes later permission checks agree with the result
        // handed to the bridge.
        if (result == PERMISSION_GRANTED) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Every requested permission gets the same result, for example two location permissions
        // denied give [DENIED, DENIED].
        bridge.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
    }

    private fun positive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        // Idling the main looper runs whatever the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tabsSwitchAndBackAsks() {
        // With both permissions granted before start, this test never has to answer a prompt.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val home = home()
        assertEquals(Language.en_US, language)
        // Weather loads asynchronously; a non-empty temperature shows that the first tab has its
        // data.
        assertTrue(Host.waitUntil { home.findViewById<TextView>(R.id.temperature)?.text?.isNotEmpty() == true })
        val tabs = home.findViewById<TabLayout>(R.id.tableLayout)
        val title = { i: Int -> tabs.getTabAt(i)!!.customView!!.findViewById<TextView>(R.id.tabTitle) }
        assertEquals(listOf("天气", "头条"), (0..1).map { title(it).text.toString() })
        // The selected title is #1EB5FF and the other #191919; after the click on the news tab,
        // the two colours swap.
        assertEquals(listOf(Color.parseColor("#1EB5FF"), Color.parseColor("#191919")), (0..1).map { title(it).currentTextColor })
        (tabs.getTabAt(1)!!.customView!!.parent as View).performClick()
        // Poll for the news page's placeholder text, since it appears only after the pager has
        // moved.
        assertTrue(Host.waitUntil { "新闻资讯在此不可用" in Host.texts(home.window.decorView) })
        assertEquals(1, home.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals(listOf(Color.parseColor("#191919"), Color.parseColor("#1EB5FF")), (0..1).map { title(it).currentTextColor })

        // The first back press only opens the exit dialog. backNo must close it and leave the home
        // running; then a second press followed by backYes finishes the activity.
        home.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as BackDialog
        dialog.findViewById<View>(R.id.backNo).performClick()
        assertFalse(dialog.isShowing || home.isFinishing)
        home.onBackPressed()
        dialog.findViewById<View>(R.id.backYes).performClick()
        assertTrue(home.isFinishing)
    }

    @Test
    fun aWeatherTabGoneBeforeItsFixComesIsLeftAlone() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val home = home() as FragmentActivity
        // single() fails the test if the home holds no HomeFragmentNew or several.
        val tab = home.supportFragmentManager.fragments.filterIsInstance<HomeFragmentNew>().single()
        // Wait for the first fix so the located city is in the list, then clear the list so that
        // only a late fix could add it back.
        assertTrue(Host.waitUntil { located })
        ManageCityActivity.showCitys.clear()
        // what a grant does: ask for a fix, which comes after the tab is gone
        tab.javaClass.getDeclaredMethod("locationClient").apply { isAccessible = true }.invoke(tab)
        // commitNow removes the tab synchronously, before the fix requested above can be
        // delivered.
        home.supportFragmentManager.beginTransaction().remove(tab).commitNow()
        // The condition is never true, so this simply waits out the whole timeout for any late
        // fix.
        Host.waitUntil(300) { false }
        // An empty list shows that the fix was dropped once the tab was gone.
        assertTrue(ManageCityActivity.showCitys.isEmpty())
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun deniedAsksAgainThenGrantedLocates() {
        // Starting from en_US lets the assertion below show that the zh-rCN locale switched it
        // back to zh_CN.
        language = Language.en_US
        home()
        assertEquals(Language.zh_CN, language)
        // With the rationale allowed, the denial is not a permanent one; the last test leaves the
        // rationale unset to get the permanent case.
        listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION).forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        answer(PERMISSION_DENIED)
        assertTrue(Host.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertFalse(located)
        // Accepting the dialog asks for permission again, and the next call grants it.
        positive()
        answer(PERMISSION_GRANTED)
        assertTrue(Host.waitUntil { located })
    }

    @Test
    fun permanentlyDeniedOpensSettingsAndAsksOnReturn() {
        // Nothing is granted and no rationale is set, so the denial below counts as permanent.
        val home = home()
        answer(PERMISSION_DENIED)
        assertTrue(Host.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        positive()
        // Drains the home's started-for-result activities past any permission requests. If none
        // other was started, the sequence ends at null and first() throws, failing the test.
        val settings = generateSequence { shadowOf(home).nextStartedActivityForResult }.first { it.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // Granting alone must not start locating; only the return from Settings may.
        assertFalse(Host.waitUntil(300) { located })
        // RESULT_CANCELED is what returning with back from Settings gives; the home must then find
        // the grant and locate.
        shadowOf(home).callOnActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null)
        assertTrue(Host.waitUntil { located })
    }
}
