/*
 * Checks the floating weather ball that DesktopZSActivity's switches put over other apps. The ball
 * appears as an overlay window once that screen is stopped, and gestures on it either tap to open
 * a panel or drag it to snap to a screen edge. Windows are found by scanning the shadow
 * WindowManager's views for a known child id, so a null result means that overlay was removed.
 * Permissions and the app on top are faked through Robolectric shadows for settings, app ops and
 * usage stats.
 */
package com.elmemex.weather.job

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Switch
import android.widget.TextView
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.Host
import com.elmemex.weather.R
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.manager.FloatBallControl
import com.elmemex.weather.manager.FloatBallManager
import com.elmemex.weather.ui.activity.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** Job 10: desktop floating weather. */
@RunWith(RobolectricTestRunner::class)
class DesktopFloatTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The overlay window holding view [id], or null when none is on screen. */
    private fun window(id: Int): View? = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        .views.firstOrNull { it.findViewById<View>(id) != null }

    /**
     * Down time and event time are both now, with meta state 0.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) =
        SystemClock.uptimeMillis().let { v.dispatchTouchEvent(MotionEvent.obtain(it, it, action, x, y, 0)) }

    /** Presses the ball, moves it by (dx, dy) and lifts, then lets the snap animation end. */
    private fun gesture(ball: View, dx: Int, dy: Int) {
        touch(ball, MotionEvent.ACTION_DOWN, 500f, 500f)
        touch(ball, MotionEvent.ACTION_MOVE, 500f + dx, 500f + dy)
        touch(ball, MotionEvent.ACTION_UP, 500f + dx, 500f + dy)
        // Advances the main looper by 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /**
     * FloatBallManager and FloatBallControl live as long as the process and keep the first test's
     * Application, whose WindowManager Robolectric has replaced since (an app process has just one):
     * the ball is pointed at this test's one, and every test ends in the foreground with the ball gone.
     */
    @After
    fun end() = Host.end()

    @Before
    fun reset() {
        // windowManager is a lazy delegate inside the long-lived singleton. Replacing it with
        // lazyOf this test's WindowManager makes the ball's windows land where window() looks.
        FloatBallControl::class.java.getDeclaredField("windowManager\$delegate").apply { isAccessible = true }
            .set(FloatBallControl.instance, lazyOf(app.getSystemService(Context.WINDOW_SERVICE)))
        ManageCityActivity.showCitys.clear()
        // Both switches start off, so no ball is shown before a test turns one on.
        FloatBallManager.instance.floatBallSwitch = false
        FloatBallManager.instance.userAccessSwitch = false
    }

    @Test
    fun switchOnThenBallShowsCachedWeatherAndOpensPanel() {
        ShadowSettings.setCanDrawOverlays(true)
        ManageCityActivity.showCitys.add(CityBean().apply { cityCode = "c1"; cityName = "杭州市" })
        // Cached weather is stored under city code c1, which is where the ball reads it from.
        SPUtil.getInstance().putString("c1", """{"realTimeBean":{"result":{"temperature":23.0,"skycon":"RAIN","wind":{"direction":90.0}}}}""")
        val screen = Robolectric.buildActivity(DesktopZSActivity::class.java).setup()
        screen.get().findViewById<Switch>(R.id.floatSwitch).performClick()
        assertTrue(FloatBallManager.instance.floatBallSwitch)
        // While the screen is in front, no ball is shown.
        assertNull(window(R.id.gWendu_g1))

        // Pausing and stopping the screen puts the app in the background, and the ball appears.
        screen.pause().stop()
        val ball = window(R.id.gWendu_g1)!!
        // The temperature is shown as raw text, "23.0", and RAIN reads as 雨.
        assertEquals("23.0", ball.findViewById<TextView>(R.id.gWendu_g1).text.toString())
        assertEquals("雨", ball.findViewById<TextView>(R.id.gWeather_g1).text.toString())
        // A 3 by 2 move counts as a tap: the ball goes away and the panel takes its place.
        gesture(ball, 3, 2)
        assertNull(window(R.id.gWendu_g1))
        val panel = window(R.id.gotoHome)!!
        assertEquals("杭州市", panel.findViewById<TextView>(R.id.local).text.toString())
        // gotoHome starts HomeActivity_w and closes the panel.
        panel.findViewById<View>(R.id.gotoHome).performClick()
        assertEquals(HomeActivity_w::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(window(R.id.gotoHome))
        // Bringing the screen back leaves the ball hidden.
        screen.start()
        assertNull(window(R.id.gWendu_g1))
    }

    @Test
    fun switchesStayOffUntilTheirPermissionIsGranted() {
        val screen = Robolectric.buildActivity(DesktopZSActivity::class.java).setup()
        val activity = screen.get()
        val float = activity.findViewById<Switch>(R.id.floatSwitch)
        // Without the overlay permission, the click leaves both the switch and the manager flag
        // off and opens a dialog.
        float.performClick()
        assertFalse(float.isChecked || FloatBallManager.instance.floatBallSwitch)
        // The dialog's open button asks for the permission through the overlay settings intent,
        // started for a result.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.open).performClick()
        var asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.action)
        screen.pause().stop()
        // Even in the background, no ball appears while the switch is off.
        assertNull(window(R.id.gWendu_g1))
        screen.start().resume()
        ShadowSettings.setCanDrawOverlays(true)
        // Result code 0 is passed here and again below, so the switch follows the permission
        // checked anew, not the result code.
        shadowOf(activity).callOnActivityResult(asked.requestCode, 0, null)
        assertTrue(float.isChecked && FloatBallManager.instance.floatBallSwitch)

        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        fun usageAccess(mode: Int) = ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
        // MODE_DEFAULT means usage access has not been granted.
        usageAccess(AppOpsManager.MODE_DEFAULT)
        val launcherOnly = activity.findViewById<Switch>(R.id.launcherOnlySwitch)
        launcherOnly.performClick()
        assertFalse(launcherOnly.isChecked || FloatBallManager.instance.userAccessSwitch)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yesAlert).performClick()
        asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, asked.intent.action)
        // With access still denied, the result leaves the switch off. The same result after
        // MODE_ALLOWED turns it on.
        shadowOf(activity).callOnActivityResult(asked.requestCode, 0, null)
        assertFalse(launcherOnly.isChecked)
        usageAccess(AppOpsManager.MODE_ALLOWED)
        shadowOf(activity).callOnActivityResult(asked.requestCode, 0, null)
        assertTrue(launcherOnly.isChecked && FloatBallManager.instance.userAccessSwitch)
    }

    @Test
    fun dragSnapsToNearerEdgeAndOnlySmallMovesAreTaps() {
        FloatBallManager.instance.floatBallSwitch = true
        val screen = Robolectric.buildActivity(DesktopZSActivity::class.java).setup().pause().stop()
        val ball = window(R.id.gWendu_g1)!!
        val lp = ball.layoutParams as WindowManager.LayoutParams
        // middle is the x that puts the ball's centre at the screen's centre. For example, a width
        // of 480 and a ball 100 wide give 190.
        val middle = app.resources.displayMetrics.widthPixels / 2 - lp.width / 2
        // A ball centred exactly at the middle snaps to the left edge, x 0, where group2 is shown.
        gesture(ball, middle - lp.x, 0)
        assertEquals(0, lp.x)
        assertEquals(View.VISIBLE, ball.findViewById<View>(R.id.group2).visibility)
        // Starting from x 0, this lands one pixel right of middle, so the ball snaps to the right
        // edge. There group1 shows and group2 hides.
        gesture(ball, middle + 1, 0)
        assertEquals(app.resources.displayMetrics.widthPixels - lp.width, lp.x)
        assertEquals(View.VISIBLE, ball.findViewById<View>(R.id.group1).visibility)
        assertEquals(View.GONE, ball.findViewById<View>(R.id.group2).visibility)
        // A move of (-8, 7) counts as a drag and opens no panel, while (-7, 7) counts as a tap and
        // opens it.
        gesture(ball, -8, 7)
        assertNull(window(R.id.gotoHome))
        gesture(ball, -7, 7)
        assertNotNull(window(R.id.gotoHome))
        // Closing the panel and starting the screen end the test in the foreground with no ball,
        // as the end hook expects.
        window(R.id.gotoHome)!!.findViewById<View>(R.id.closeBtn).performClick()
        screen.start()
    }

    @Test
    fun launcherOnlyShowsBallWhileLauncherIsOnTop() {
        FloatBallManager.instance.floatBallSwitch = true
        FloatBallManager.instance.userAccessSwitch = true
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val now = System.currentTimeMillis()
        // Adds a daily usage record whose last use is at; the package with the latest last use
        // counts as on top.
        fun top(pkg: String, at: Long) = usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
            .setPackageName(pkg).setFirstTimeStamp(0).setLastTimeStamp(now * 2).setLastTimeUsed(at).build())
        top("com.other.app", now)
        val screen = Robolectric.buildActivity(DesktopZSActivity::class.java).setup().pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the polling starts 500 ms later
        // For a full second, no ball appears while another app is on top.
        assertFalse(Host.waitUntil(1000) { window(R.id.gWendu_g1) != null })
        // The launcher now has the latest use, so the ball must appear.
        top("com.android.launcher3", now + 1)
        assertTrue(Host.waitUntil { window(R.id.gWendu_g1) != null })
        // A zero-length gesture is a tap, which opens the panel. Closing the panel brings the ball
        // back.
        gesture(window(R.id.gWendu_g1)!!, 0, 0)
        window(R.id.gotoHome)!!.findViewById<View>(R.id.closeBtn).performClick()
        assertNotNull(window(R.id.gWendu_g1))
        // Another app used later than the launcher makes the ball disappear.
        top("com.other.app", now + 2)
        assertTrue(Host.waitUntil { window(R.id.gWendu_g1) == null })
        screen.start()
    }
}
