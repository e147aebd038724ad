/*
 * Launches the app under Robolectric from its manifest launcher activity with the stub servers
 * running. It steps through the boot page to the home page and prints each screen's visible texts
 * and a screenshot path. At the end it asserts that the home page shows a temperature.
 */
package com.elmemex.weather

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.elmemex.weather.ui.activity.BootPageActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn test -Dtest=AppStart`): runs the app as Android would, from the
 * manifest's launcher activity, with the stub servers behind its settings, and shows each screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAMapLocationClient::class], qualifiers = "zh-rCN")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private fun show(activity: Activity) {
        val name = activity.javaClass.simpleName
        println("== $name: ${Host.texts(activity.window.decorView)}")
        println("   screenshot: ${Host.screenshot(activity, name).absolutePath}")
    }

    @Test
    fun start() {
        // Reading the lazy properties starts both servers and publishes their URLs as system
        // properties before any activity starts.
        Host.weatherServer
        Host.linkServer
        val app = RuntimeEnvironment.getApplication()
        // Picks the first activity in this package that answers MAIN with LAUNCHER, as a home
        // screen would pick it.
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
        ).first().activityInfo.name
        println("== launcher: $launcher")
        Host.start(Class.forName(launcher) as Class<Activity>)
        val boot = Host.next<Activity>()
        // A condition that never holds makes waitUntil run the main looper for the whole timeout.
        Host.waitUntil(1000) { false } // a second for Glide to show the guide picture
        show(boot)
        // Only the boot page needs a click to move on; otherwise the next activity is whatever the
        // launcher already started.
        if (boot is BootPageActivity) boot.findViewById<TextView>(R.id.button2).performClick()
        val home = Host.next<Activity>()
        // waitUntil returns false on timeout instead of throwing, so the screen is still printed
        // before the assertion runs.
        val loaded = Host.waitUntil { home.findViewById<TextView>(R.id.temperature)?.text?.isNotEmpty() == true }
        show(home)
        assertTrue("the home page shows the weather", loaded)
    }
}
