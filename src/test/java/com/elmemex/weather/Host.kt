/*
 * Holds what the tests share. Its lazy stub servers start once per JVM and publish their URLs as
 * system properties. controller and start launch activities and record them, and next launches
 * whatever the app last asked to start. end waits for in-flight HTTP calls, then destroys the
 * recorded activities newest first. waitUntil drives the Robolectric main looper so posted work
 * runs, and texts and screenshot capture a screen.
 */
package com.elmemex.weather

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elmemex.base.net.BaseOkhttp
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.SettingLinkServer
import stubserver.WeatherApiServer
import java.io.File
import java.nio.file.Files

/**
 * What the tests and the start share: the stub servers behind the app's settings, the main
 * looper run until a condition holds, and a screen's visible texts and screenshot.
 */
object Host {
    val weatherServer: WeatherApiServer by lazy {
        // Port 0 lets the system pick a free port.
        WeatherApiServer.start(0).also { System.setProperty("weather.api.url", it.url()) }
    }

    /** The settings-link server with an item of each kind, an unreachable APK and one switched off. */
    val linkServer: SettingLinkServer by lazy {
        // The items are served from a temporary directory; Lost names an APK that is never written
        // there.
        val dir = Files.createTempDirectory("links").toFile()
        File(dir, "a.apk").writeText("apk-bytes")
        File(dir, "items.json").writeText(
            """[{"status":true,"name":"App","linkType":"APK","url":"a.apk"},
            {"status":true,"name":"Lost","linkType":"APK","url":"lost.apk"},
            {"status":true,"name":"Web","linkType":"BMW","url":"http://example.com/w"},
            {"status":true,"name":"Mini","linkType":"miniprogram","url":"gh_1/pages/a"},
            {"status":false,"name":"Off","linkType":"BMW","url":"http://example.com/off"}]"""
        )
        SettingLinkServer.start(dir, 0).also { System.setProperty("setting.link.url", it.url()) }
    }

    /**
     * Each round idles the main looper, tests the condition and sleeps 20 ms. At timeout it
     * returns false instead of throwing, and a condition that never holds turns it into a fixed
     * pause.
     */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * Holds the controllers from start, controller and next, in start order, for end to close.
     */
    private val started = mutableListOf<ActivityController<*>>()

    /** Starts an activity as Android would; end() closes it again. */
    fun <T : Activity> controller(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).also { started += it }.setup()

    /**
     * setup has already taken the activity through create, start and resume before it is returned.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T = controller(cls, intent).get()

    /**
     * Ends a test: lets the app's requests in flight answer, so that none lands in the next test's
     * start, then closes the activities it started, which stops their pages' timers.
     */
    fun end() {
        // The OkHttp client is a private field of the shared BaseOkhttp, read by reflection to
        // count its running calls.
        val client = BaseOkhttp::class.java.getDeclaredField("client").apply { isAccessible = true }
            .get(BaseOkhttp.getInstance()) as OkHttpClient
        waitUntil { client.dispatcher().runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
        // Closes the newest activity first, so each one ends before the activity that started it.
        // runCatching keeps one failing activity from stopping the rest.
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
    }

    /** Starts the activity the app started last, as Android would. */
    fun <T : Activity> next(): T {
        // Taking the intent removes it from Robolectric's started queue, so each call sees the
        // following start.
        val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return start(cls, intent)
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // Hidden views and their children add nothing; a group collects its children's texts in
        // order.
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    fun screenshot(activity: Activity, name: String): File {
        val root = activity.window.decorView
        // A view that has not been laid out has zero size, which createBitmap rejects, hence the 1
        // px minimum.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, for example
        // target/screens/HomeActivity_w.png.
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
