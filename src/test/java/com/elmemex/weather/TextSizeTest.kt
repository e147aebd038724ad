/*
 * Drives the home activity's text-size bottom sheet under Robolectric and checks that the
 * temperature label and the hourly chart's paint change by the sheet's steps at once. openHome
 * sets the static flag that makes the home show the sheet, starts the activity through Host, waits
 * until the temperature has text, and then keeps the sheet and the two views that sizes() reads.
 * The saved offset and the city list are static, so reset clears them before each test and end
 * tears the host down afterwards.
 */
package com.elmemex.weather

import android.graphics.Paint
import android.support.design.widget.BottomSheetDialog
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.ui.AbstractHomeActivity
import com.elmemex.weather.ui.activity.HomeActivity_w
import com.elmemex.weather.ui.activity.ManageCityActivity
import com.elmemex.weather.view.HourPrediction
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Job 9: the text-size sheet on the home page changes every weather text live; save keeps it, cancel reverts. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAMapLocationClient::class])
class TextSizeTest {
    private lateinit var sheet: BottomSheetDialog
    private lateinit var temperature: TextView
    private lateinit var hour: HourPrediction

    @After
    fun end() = Host.end()

    @Before
    fun reset() {
        // Read only for the getter's side effect and the value is dropped, so whatever that getter
        // starts happens before any home opens.
        Host.weatherServer
        ManageCityActivity.showCitys.clear()
        // The offset is static, so a size saved by an earlier test would otherwise shift this
        // test's base sizes.
        AbstractHomeActivity.saveTextSizeRelative = 0
    }

    private fun openHome(): HomeActivity_w {
        // Must be set before the activity starts, because the sheet is looked up as the latest
        // dialog right after start.
        AbstractHomeActivity.showTextSizeSet = true
        val home = Host.start(HomeActivity_w::class.java)
        sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        // Waits until the temperature label has text, so the page holding it is built before the
        // views below are looked up.
        assertTrue(Host.waitUntil { home.findViewById<TextView>(R.id.temperature)?.text?.isNotEmpty() == true })
        temperature = home.findViewById(R.id.temperature)
        hour = home.findViewById(R.id.hourPrediction)
        return home
    }

    /**
     * getTextPaint is not public, so reflection reads the chart's Paint, and its textSize stands
     * for the hourly texts.
     */
    private fun hourSize(): Float = HourPrediction::class.java.getDeclaredMethod("getTextPaint")
        .apply { isAccessible = true }.invoke(hour).let { (it as Paint).textSize }

    private fun click(id: Int) = sheet.findViewById<View>(id)!!.performClick()

    private fun sizes() = listOf(temperature.textSize, hourSize())

    @Test
    fun changeAndSave() {
        openHome()
        val base = sizes()
        // text2 is one step up: base sizes [40, 30] become [41, 31].
        click(R.id.text2)
        assertEquals(base.map { it + 1 }, sizes())
        val seekBar = sheet.findViewById<SeekBar>(R.id.seekBar)!!
        seekBar.progress += 2
        // The listener is called by hand with fromUser true, as a drag would call it. Two more
        // steps on the bar make +3 in total.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, seekBar.progress, true)
        assertEquals(base.map { it + 3 }, sizes())
        // text1 is one step down, so +3 becomes +2.
        click(R.id.text1)
        assertEquals(base.map { it + 2 }, sizes())
        // button2 saves: the sheet closes, the sizes keep +2 and the offset 2 is stored under
        // save_text_size.
        click(R.id.button2)
        assertFalse(sheet.isShowing)
        assertEquals(base.map { it + 2 }, sizes())
        assertEquals(2, SPUtil.getInstance().getInt("save_text_size", 0))

        // Cleared again so the second home starts with the same city list as the first.
        ManageCityActivity.showCitys.clear()
        val again = openHome()
        assertEquals(base.map { it + 2 }, sizes())
        // The bar stands at max/2 for offset 0, so a saved +2 reads back as max/2 + 2. For
        // example, max 20 gives 12.
        assertEquals(seekBar.max / 2 + 2, sheet.findViewById<SeekBar>(R.id.seekBar)!!.progress)
        again.finish()
    }

    @Test
    fun aRebuiltPageViewGetsTheSavedSizeAndLaterChanges() {
        val home = openHome()
        val base = temperature.textSize
        // Three steps up and a save leave the offset at +3.
        repeat(3) { click(R.id.text2) }
        click(R.id.button2)
        val page = Pages.pages(home).single()
        // Detaching and attaching destroys and recreates the page's view, so the new temperature
        // label must apply the saved offset by itself.
        home.supportFragmentManager.beginTransaction().detach(page).commitNow()
        home.supportFragmentManager.beginTransaction().attach(page).commitNow()
        val rebuilt = page.view!!.findViewById<TextView>(R.id.temperature)
        assertNotSame(temperature, rebuilt)
        assertEquals(base + 3, rebuilt.textSize)
        // Reopening the sheet and taking one step down must reach the rebuilt view too: +3 becomes
        // +2.
        sheet.show()
        click(R.id.text1)
        assertEquals(base + 2, rebuilt.textSize)
    }

    @Test
    fun cancelReverts() {
        openHome()
        val base = sizes()
        click(R.id.text2)
        click(R.id.text2)
        assertEquals(base.map { it + 2 }, sizes())
        // button1 cancels: the sizes go back to base and the static offset stays 0.
        click(R.id.button1)
        assertFalse(sheet.isShowing)
        assertEquals(base, sizes())
        assertEquals(0, AbstractHomeActivity.saveTextSizeRelative)
    }
}
