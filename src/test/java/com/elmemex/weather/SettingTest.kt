/*
 * Tests the settings activity: its fixed rows, the four recommended items from the link server,
 * the reward-ad row, and the APK download with its install intent and failure paths. reset starts
 * both stub servers and clears the static download state, the text-size flag and the city list,
 * which would otherwise carry over from one test to the next. items waits for the recommended rows
 * and keys them by label, and askYes confirms the download dialog.
 */
package com.elmemex.weather

import android.content.DialogInterface
import android.content.Intent
import android.support.design.widget.BottomSheetDialog
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.setting.SettingLinkConfig
import com.elmemex.weather.ui.AbstractHomeActivity
import com.elmemex.weather.ui.activity.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket

/** Job 8: the settings page, its recommended items from the settings-link server and the APK download. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAMapLocationClient::class])
class SettingTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Robolectric's record of the activities the app asked to start.
     */
    private val started get() = shadowOf(app)

    @After
    fun end() = Host.end()

    @Before
    fun reset() {
        Host.linkServer
        Host.weatherServer
        SettingActivity.fileState = SettingActivity.FileState.notDownloaded
        SettingActivity.file = null
        AbstractHomeActivity.showTextSizeSet = false
        ManageCityActivity.showCitys.clear()
    }

    private fun items(a: SettingActivity): Map<String, View> {
        val root = a.findViewById<ViewGroup>(R.id.rootView)
        // Ten children means six fixed rows plus four recommended ones at indices 6 to 9; the
        // switched-off fifth item is left out.
        assertTrue(Host.waitUntil { root.childCount == 10 })
        return (6 until 10).map { root.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.describe).text.toString() }
    }

    private fun askYes(name: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog must name the item before its positive button starts the download.
        assertEquals(app.getString(R.string.downloadApkAsk, name), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun settings() {
        // A reward-video setting saved in preferences makes the noAd row visible.
        SPUtil.getInstance().putString("setting_page", """{"incentive_video":{"status":true,"ad_origin":"gdt_toutiao","ad_percent":"1_1"}}""")
        // A controller rather than just the activity, so the home activity can be paused and
        // resumed later.
        val homeCtl = Host.controller(HomeActivity_w::class.java)
        homeCtl.get().findViewById<View>(R.id.setting).performClick()
        val setting = Host.next<SettingActivity>()
        val items = items(setting)

        setting.findViewById<View>(R.id.rl_mine_update).performClick()
        setting.findViewById<View>(R.id.rl_mine_feedback).performClick()
        setting.findViewById<View>(R.id.rl_about_us).performClick()
        val about = Host.next<AboutActivity>()
        // The about page must show the app name and version text and have an icon.
        assertTrue(Host.texts(about.window.decorView).containsAll(listOf("天气", "2.3")))
        assertNotNull(about.findViewById<ImageView>(R.id.iv_icon).drawable)
        setting.findViewById<View>(R.id.floatViewSetting).performClick()
        assertEquals(DesktopZSActivity::class.java.name, started.nextStartedActivity.component!!.className)

        items.getValue("Web").performClick()
        val web = started.nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals("http://example.com/w", web.getStringExtra(WebViewActivity.URL_KEY))
        items.getValue("Mini").performClick()

        val noAd = setting.findViewById<View>(R.id.noAd)
        assertEquals(View.VISIBLE, noAd.visibility)
        noAd.performClick()
        // Tapping the row only starts loading an ad, so the watched-video count is still 0 after
        // the looper runs.
        assertEquals("加载广告中...", ShadowToast.getTextOfLatestToast())
        Host.waitUntil(300) { false }
        assertEquals(0, SPUtil.getInstance().getInt("see_video_count_key", 0))

        items.getValue("App").performClick()
        askYes("App")
        // The download finishes later, so the test waits for the install intent.
        assertTrue(Host.waitUntil { started.peekNextStartedActivity()?.action == Intent.ACTION_VIEW })
        val install = started.nextStartedActivity
        // The APK is saved under the external cache's apk folder and offered through the app's
        // file provider.
        assertEquals("content://com.elmemex.weather.fileprovider/apk/a.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("apk-bytes", File(setting.externalCacheDir, "apk/a.apk").readText())
        assertEquals(SettingActivity.FileState.downloadComplete, SettingActivity.fileState)
        // Once the file is downloaded, a second tap opens the installer again without asking.
        items.getValue("App").performClick()
        assertEquals(Intent.ACTION_VIEW, started.nextStartedActivity.action)

        // Home is paused first because the text-size row closes settings, and the sheet shows only
        // when home resumes.
        homeCtl.pause()
        setting.findViewById<View>(R.id.textSizeSetting).performClick()
        assertTrue(setting.isFinishing)
        homeCtl.resume()
        assertTrue((ShadowDialog.getLatestDialog() as BottomSheetDialog).isShowing)
    }

    @Test
    fun downloadFailure() {
        val setting = Host.start(SettingActivity::class.java)
        // With no reward-video setting saved, the noAd row stays hidden.
        assertEquals(View.GONE, setting.findViewById<View>(R.id.noAd).visibility)
        // Lost names an APK the server does not have, so the download fails with a toast and the
        // state returns to notDownloaded with no install intent.
        items(setting).getValue("Lost").performClick()
        askYes("Lost")
        assertTrue(Host.waitUntil { ShadowToast.getTextOfLatestToast() == "下载失败" })
        assertEquals(SettingActivity.FileState.notDownloaded, SettingActivity.fileState)
        assertNull(started.nextStartedActivity)

        // a host that does not answer fails the same way
        val closed = ServerSocket(0).use { it.localPort }
        // The port was bound and released at once, so nothing listens there.
        setting.showDownloadDialog(SettingLinkConfig.SettingItem(true, "Gone", null, SettingLinkConfig.LinkType.APK, "http://127.0.0.1:$closed/a.apk"))
        askYes("Gone")
        assertTrue(Host.waitUntil {
            SettingActivity.fileState == SettingActivity.FileState.notDownloaded && ShadowToast.getTextOfLatestToast() == "下载失败"
        })
    }
}
