/*
 * Tests managing and choosing cities while the home activity runs. startHome saves a city list in
 * preferences with the located city first, then waits for the home page to load it into the shared
 * list. choose drives the choose-city screen by search text or from the hot list, and longPressYes
 * confirms a removal dialog. The assertions then check the shared list, the manage list, the home
 * pager's position and its pages against each other.
 */
package com.elmemex.weather

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.base.CITYS_INFO
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.bean.CityDataBean
import com.elmemex.weather.ui.activity.*
import com.elmemex.weather.ui.fragment.WeatherFragmentNew
import com.elmemex.weather.utils.readCsv
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 6 and 7: city management and city choice, with the home page alive. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAMapLocationClient::class], qualifiers = "zh-rCN")
class CityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This shared list outlives each test, so reset clears it before every test.
     */
    private val cities get() = ManageCityActivity.showCitys
    private lateinit var pager: ViewPager

    @After
    fun end() = Host.end()

    @Before
    fun reset() {
        cities.clear()
        language = Language.zh_CN
        Host.weatherServer
    }

    private fun city(code: String, name: String, lat: String, lon: String) = CityBean().apply {
        cityCode = code; cityName = name; latitude = lat; longitude = lon
    }

    /**
     * Uses the same coordinates as the shadow's default fix, so it stands for the located city.
     */
    private val located = city("location_code", "杭州市", "30.2741", "120.1551")

    private fun startHome(vararg saved: CityBean): HomeActivity_w {
        SPUtil.getInstance().putString(CITYS_INFO, GsonUtils.parseToJsonString(listOf(located, *saved)))
        val home = Host.start(HomeActivity_w::class.java)
        // Waits until the home page has loaded the located city and every saved one, for example 3
        // entries for two saved cities.
        Host.waitUntil { cities.size == saved.size + 1 }
        pager = home.findViewById(R.id.viewPage)
        return home
    }

    private fun row(list: RecyclerView, i: Int): View {
        // A row has no view holder until the list has laid it out, which happens only as the main
        // looper runs.
        Host.waitUntil { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun choose(query: String?): ChooseCityActivity {
        val a = Host.start(ChooseCityActivity::class.java)
        // A null query picks the first hot city; otherwise the test types the query and picks the
        // first search result.
        if (query == null) row(a.findViewById(R.id.hotCity), 0).performClick()
        else {
            a.findViewById<EditText>(R.id.textSearch).setText(query)
            row(a.findViewById(R.id.searchResultView), 0).performClick()
        }
        // Runs the looper for 300 ms so the choice reaches the home page before the activity's
        // state is checked.
        Host.waitUntil(300) { false }
        assertTrue(a.isFinishing)
        return a
    }

    private fun longPressYes(list: RecyclerView, i: Int) {
        row(list, i).performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitUntil(300) { false }
    }

    @Test
    fun manageCities() {
        val home = startHome(city("101020100", "上海", "31.2304", "121.4737"), city("101010100", "北京", "39.9042", "116.4074"))
        // Caches weather for Beijing's code: 21.6 degrees must show rounded to 22℃, and RAIN must
        // show the rain icon.
        SPUtil.getInstance().putString("101010100", """{"realTimeBean":{"result":{"skycon":"RAIN","temperature":21.6}}}""")
        home.findViewById<View>(R.id.add).performClick()
        var manage = Host.next<ManageCityActivity>()
        var list = manage.findViewById<RecyclerView>(R.id.searchResultView)
        // Row 2 is Beijing because the located city comes first and Shanghai second.
        val beijing = row(list, 2)
        assertEquals("北京", beijing.findViewById<TextView>(R.id.city).text.toString())
        assertEquals("22℃", beijing.findViewById<TextView>(R.id.wenDu).text.toString())
        assertEquals(R.mipmap.rain, shadowOf(beijing.findViewById<ImageView>(R.id.icon).drawable).createdFromResId)
        beijing.performClick()
        // Choosing a row moves the home pager to that city's index and closes the manage screen.
        assertEquals(2, pager.currentItem)
        assertTrue(manage.isFinishing)

        manage = Host.start(ManageCityActivity::class.java)
        list = manage.findViewById(R.id.searchResultView)
        // Removes Shanghai at row 1; the shared list, the manage list and the home pager must all
        // drop to two.
        longPressYes(list, 1)
        assertEquals(listOf("杭州市", "北京"), cities.map { it.cityName })
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(2, pager.adapter!!.count)
        Host.waitUntil(300) { false }
        // After the looper runs, the fragments' city names must match the remaining cities, with
        // none left for Shanghai.
        val pages = home.supportFragmentManager.fragments.map { it.arguments?.getString(WeatherFragmentNew.CITY_NAME_KEY) }
        assertEquals(setOf("杭州市", "北京"), pages.toSet())
        // Row 0 is the located city and cannot be removed: a toast appears and the list keeps two
        // entries.
        longPressYes(list, 0)
        assertEquals(app.getString(R.string.tipsNoRemove), ShadowToast.getTextOfLatestToast())
        assertEquals(2, cities.size)

        (manage.findViewById<ViewGroup>(R.id.actionBar1)).getChildAt(2).performClick()
        // The third child of the action bar opens the choose-city screen.
        assertEquals(ChooseCityActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun chooseCity() {
        startHome()
        // A searched city is appended after the located one, and the pager moves to it.
        choose("苏州")
        assertEquals(listOf("杭州市", "苏州"), cities.map { it.cityName })
        assertEquals("101190401", cities[1].cityCode)
        assertEquals(1, pager.currentItem)
        // The first hot city is Beijing, which is appended third.
        choose(null)
        assertEquals("北京", cities[2].cityName)
        assertEquals(2, pager.currentItem)

        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, adding fails with a toast and the list stays at three.
        shadowOf(cm).setActiveNetworkInfo(null)
        choose("上海")
        assertEquals("没有网络，添加城市失败", ShadowToast.getTextOfLatestToast())
        assertEquals(3, cities.size)
    }

    @Test
    fun searchFilter() {
        var a = Host.start(ChooseCityActivity::class.java)
        val hot = a.findViewById<RecyclerView>(R.id.hotCity)
        val search = a.findViewById<EditText>(R.id.textSearch)
        val results = a.findViewById<RecyclerView>(R.id.searchResultView)
        // Reads every item the search adapter currently holds.
        fun found() = (0 until results.adapter!!.itemCount).map { (results.adapter as com.elmemex.weather.adapter.ChooseCityAdapter).getItem(it) as CityDataBean }
        assertEquals(View.VISIBLE, hot.visibility)
        search.setText("江苏")
        // A province name matches all of its cities and hides the hot list.
        assertTrue(found().size > 3 && found().all { it.province == "江苏" })
        assertEquals(View.GONE, hot.visibility)
        search.setText("常熟")
        assertEquals(listOf("101190402"), found().map { it.id })
        search.setText("哈尔滨")
        assertEquals(listOf("101050101"), found().map { it.id })
        // Clearing the text empties the results, hides them and shows the hot list again.
        search.setText("")
        assertTrue(found().isEmpty())
        assertEquals(View.VISIBLE, hot.visibility)
        assertEquals(View.GONE, results.visibility)

        // In English the hot list is hidden, and search matches English city names.
        language = Language.en_US
        a = Host.start(ChooseCityActivity::class.java)
        assertEquals(View.GONE, a.findViewById<View>(R.id.hotCity).visibility)
        a.findViewById<EditText>(R.id.textSearch).setText("Chicago")
        val r = a.findViewById<RecyclerView>(R.id.searchResultView).adapter as com.elmemex.weather.adapter.ChooseCityAdapter
        assertEquals("US003", (r.getItem(0) as CityDataBean).id)
    }

    @Test
    fun cityLimitAndDuplicate() {
        // Nine saved cities plus the located one make ten. c4, at pager index 5, carries Suzhou's
        // coordinates; the others get placeholder values such as 0.5.
        startHome(*Array(9) { city("c$it", "C$it", if (it == 4) "31.2989" else "$it.5", if (it == 4) "120.5853" else "$it.5") })
        // Choosing Suzhou again only moves the pager to its existing page 5 and adds nothing.
        choose("苏州")
        assertEquals(5, pager.currentItem)
        assertEquals(10, cities.size)
        choose("哈尔滨")
        // At ten cities, any further choice is refused with the max-city toast.
        assertEquals(app.getString(R.string.tipsMaxCity), ShadowToast.getTextOfLatestToast())
        assertEquals(10, cities.size)
    }

    @Test
    fun readCsvShortFiles() {
        val header = "id,country,province,city,county,latitude,longitude\n"
        val f = File.createTempFile("city", ".csv").apply { writeText(header); deleteOnExit() }
        // A header alone yields no cities, whether read from a path or from a stream.
        assertTrue(readCsv(f.path).isEmpty())
        assertTrue(readCsv(f.inputStream()).isEmpty())
        // Reading stops at the row with only three columns, so 无锡 after it is not returned either.
        f.writeText(header + "1,中国,江苏,苏州,苏州,31.3,120.6\n2,中国,江苏\n3,中国,江苏,无锡,无锡,31.5,120.3\n")
        assertEquals(listOf("苏州"), readCsv(f.path).map { it.city })
        assertEquals(listOf("苏州"), readCsv(f.inputStream()).map { (it as CityDataBean).city })
    }
}
