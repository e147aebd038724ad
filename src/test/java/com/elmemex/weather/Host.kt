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
        WeatherApiServer.start(0).also { System.setProperty("weather.api.url", it.url()) }
    }

    /** The settings-link server with an item of each kind, an unreachable APK and one switched off. */
    val linkServer: SettingLinkServer by lazy {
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
     * Lets the app's requests in flight answer now, so that no answer lands in the next test's
     * start; a test that opens weather pages calls it when it ends.
     */
    fun settle() {
        val client = BaseOkhttp::class.java.getDeclaredField("client").apply { isAccessible = true }
            .get(BaseOkhttp.getInstance()) as OkHttpClient
        waitUntil { client.dispatcher().runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the activity the app started last, as Android would. */
    fun <T : Activity> next(): T {
        val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    fun screenshot(activity: Activity, name: String): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
