/*
 * Starts WebViewActivity with a URL extra and checks, through Robolectric's WebView shadow, that
 * the URL is loaded. Back must step through the WebView's history while it can go back and finish
 * the activity once it cannot.
 */
package com.elmemex.weather

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import com.elmemex.weather.ui.activity.WebViewActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 13: the in-app web page loads the URL_KEY extra; back goes back in the page history, then closes. */
@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    @Test
    fun loadAndBack() {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra(WebViewActivity.URL_KEY, "http://example.com/page")
        val activity = Host.start(WebViewActivity::class.java, intent)
        val parent = activity.findViewById<ViewGroup>(R.id.view)
        // The WebView is found among the children of R.id.view, and there must be exactly one.
        val web = (0 until parent.childCount).map { parent.getChildAt(it) }.filterIsInstance<WebView>().single()
        val shadow = shadowOf(web)
        assertEquals("http://example.com/page", shadow.lastLoadedUrl)

        shadow.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)
        shadow.setCanGoBack(false)
        activity.onBackPressed()
        // The count stays 1: with no history left, back closes the activity instead of going back.
        assertEquals(1, shadow.goBackInvocations)
        assertTrue(activity.isFinishing)
    }
}
