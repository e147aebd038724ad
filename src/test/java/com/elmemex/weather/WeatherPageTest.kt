/*
 * Exercises the home activity's weather page against a local stub weather server under
 * Robolectric: labels bound from the located city's weather, saving the answer, pull-to-refresh,
 * the periodic timer, the notification, speech, the hourly chart and the animated background. Most
 * tests start HomeActivity_w through Host and get the located page from Pages. The JSON saved
 * under LOCATION_CODE is the sign that a full round of requests ended, so clearing that key before
 * an action and waiting for it to come back shows whether the action asked again. Gate sits
 * between the app and the stub to hold back or fail one request, and RecordingTimer records
 * schedules instead of running them.
 */
package com.elmemex.weather

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.AnimationDrawable
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.baidu.tts.client.SpeechSynthesizer
import com.elmemex.base.BaseConstant
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.toast
import com.elmemex.weather.Pages.field
import com.elmemex.weather.base.LOCATION_CODE
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.bean.CityWeather
import com.elmemex.weather.bean.DailyBean
import com.elmemex.weather.bean.HourlyBean
import com.elmemex.weather.manager.SpeakerManager
import com.elmemex.weather.ui.AbstractHomeActivity
import com.elmemex.weather.ui.activity.HomeActivity_w
import com.elmemex.weather.ui.activity.Language
import com.elmemex.weather.ui.activity.language
import com.elmemex.weather.ui.fragment.WeatherFragmentNew
import com.elmemex.weather.utils.EventBusMsg
import com.elmemex.weather.utils.MsgType
import com.elmemex.weather.utils.aqiToDegree
import com.elmemex.weather.utils.codeToWeatherString
import com.elmemex.weather.utils.fengDegree
import com.elmemex.weather.utils.fengXiang
import com.elmemex.weather.utils.humidityText
import com.elmemex.weather.utils.pressureText
import com.elmemex.weather.utils.wenDuToCelsius
import com.elmemex.weather.view.HourPrediction
import com.elmemex.weather.wight.BitmapTypeImpl
import com.elmemex.weather.wight.DynamicWeatherView
import com.elmemex.weather.wight.RainTypeImpl
import com.sun.net.httpserver.HttpServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.Timer
import java.util.TimerTask

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAMapLocationClient::class])
class WeatherPageTest {
    /**
     * Shared preferences, used both to plant cached weather and to read back what the page saved.
     */
    private val sp = SPUtil.getInstance()

    @Before
    fun setUp() = Pages.reset()

    @After
    fun tearDown() = Host.end()

    /** The weather saved for the located city, once saved. */
    private fun cached(): CityWeather {
        // The answer is saved asynchronously, so the key is polled before its JSON is parsed.
        assertTrue(Host.waitUntil { sp.getString(LOCATION_CODE) != null })
        return GsonUtils.parseObject(sp.getString(LOCATION_CODE), CityWeather::class.java)
    }

    /**
     * The SwipeRefreshLayout is the first child of the refreshLayout group, not that view itself.
     */
    private fun swipe(page: WeatherFragmentNew) =
            page.view!!.findViewById<ViewGroup>(R.id.refreshLayout).getChildAt(0) as SwipeRefreshLayout

    /** What the end of a pull-down gesture does: the spinner shows and the listener runs. */
    private fun refresh(page: WeatherFragmentNew) = swipe(page).run {
        isRefreshing = true
        // The listener is read from the private mListener field by reflection, because nothing
        // public fires it without a full touch sequence.
        field<SwipeRefreshLayout.OnRefreshListener>("mListener").onRefresh()
    }

    private fun notifications() =
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Passes requests on to the stub server; [hold] ones wait for [release], or fail with 500 when [fail]. */
    class Gate(private val hold: String, private val fail: Boolean = false) {
        // The test counts this down once to let held requests go on. The await is capped at 20 s,
        // so a test that never releases cannot keep a handler waiting forever.
        val release = CountDownLatch(1)
        // Counts requests forwarded without being held, so the test can wait until the other two
        // of the three answers are through.
        val passed = AtomicInteger()
        // Port 0 takes any free port. The cached pool lets the other requests be served while one
        // handler waits on the latch.
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                val path = ex.requestURI.toString()
                val held = path.contains(hold)
                if (held) release.await(20, TimeUnit.SECONDS)
                // The full path with its query is forwarded to the stub server and the bytes are
                // relayed. A held request that must fail sends no body.
                val body = if (held && fail) ByteArray(0) else URL(Host.weatherServer.url() + path).readBytes()
                // A length of -1 tells HttpServer there is no response body.
                ex.sendResponseHeaders(if (held && fail) 500 else 200, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.use { it.write(body) }
                // Incremented only after the body is written, so passed == 2 means two answers
                // were fully sent.
                if (!held) passed.incrementAndGet()
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}"
    }

    /**
     * Overrides only the three-argument schedule to record task, delay and period. Nothing runs by
     * itself, so the test calls task.run() when it chooses.
     */
    class RecordingTimer : Timer() {
        val tasks = mutableListOf<Triple<TimerTask, Long, Long>>()
        override fun schedule(task: TimerTask, delay: Long, period: Long) {
            tasks += Triple(task, delay, period)
        }
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun pageShowsSavesAndRefreshesTheLocatedCitysWeather() {
        // Set to English first; the assertion below shows that starting under the zh-rCN qualifier
        // switches it to zh_CN.
        language = Language.en_US
        val home = Host.start(HomeActivity_w::class.java)
        val page = Pages.located(home)
        val weather = cached()
        // All three parts must have been asked for the same located point.
        for (part in listOf(weather.realTimeBean!!, weather.daily!!, weather.hourly!!))
            assertEquals(listOf(30.2741, 120.1551), part.location)

        val v = page.view!!
        fun text(id: Int) = text(v, id)
        assertTrue(language == Language.zh_CN && v.findViewById<View>(R.id.text14).visibility == View.VISIBLE)
        val now = weather.realTimeBean!!.result!!
        // Passing false leaves the ℃ sign off, as in WeatherUtilTest, where 0.0 gives "0".
        assertEquals(wenDuToCelsius(now.temperature!!, false), text(R.id.temperature))
        assertEquals(BaseConstant.getString(codeToWeatherString(now.skycon)), text(R.id.weatherPhenomena))
        assertEquals(humidityText(now.humidity), text(R.id.humidity))
        assertEquals("${fengXiang(now.wind!!.direction)}风 ${fengDegree(now.wind!!.speed!!)}", text(R.id.windPowerDirection))
        assertEquals(pressureText(now.pres), text(R.id.pressure))
        assertEquals("空气 ${aqiToDegree(now.aqi)}", text(R.id.airQuality))
        assertEquals("紫外线 ${now.ultraviolet!!.desc}", text(R.id.ultravioletIndex))
        assertEquals("舒适度 ${now.comfort!!.desc}", text(R.id.comfortDirection))

        val daily = weather.daily!!.result!!.daily!!
        val t = daily.temperature!!
        // The first two daily entries must be today and tomorrow, or the today and tomorrow rows
        // below would read the wrong days.
        assertTrue(DailyBean.isToday(t[0].date!!) && DailyBean.isTomorrow(t[1].date!!))
        fun range(i: Int) = "${wenDuToCelsius(t[i].min!!, false)}-${wenDuToCelsius(t[i].max!!, false)}°"
        fun sky(i: Int) = BaseConstant.getString(codeToWeatherString(daily.skycon!![i].value))
        // The header range uses a slash and ℃, while the today and tomorrow rows use a dash and °.
        assertEquals("${wenDuToCelsius(t[0].min!!, false)}/${wenDuToCelsius(t[0].max!!, false)}℃", text(R.id.temperatureRange))
        assertEquals("${sky(0)} ${range(0)}", text(R.id.today))
        assertEquals("${sky(1)} ${range(1)}", text(R.id.tomorrow))
        assertEquals(listOf("今天", "明天"), listOf(text(R.id.todayText), text(R.id.tomorrowText)))
        assertTrue(text(R.id.week3Text).startsWith("周"))
        // The week3 row shows the daily entry at index 4.
        assertEquals(wenDuToCelsius(t[4].max!!, false), text(R.id.week3MaxTemp))
        assertEquals(sky(4), text(R.id.week3Sky))
        // hourlyPredictionData is a Kotlin lazy property whose backing field carries the $delegate
        // suffix. Reading the Lazy's value gives the chart's list, which holds one entry per hour
        // for 24 hours.
        val hours = v.findViewById<View>(R.id.hourPrediction).field<Lazy<List<*>>>("hourlyPredictionData\$delegate")
        assertEquals(24, hours.value.size)

        // pull to refresh (the end of the drag gesture) asks again, saves anew and stops the spinner
        sp.putString(LOCATION_CODE, null)
        refresh(page)
        assertTrue(Host.waitUntil { sp.getString(LOCATION_CODE) != null })
        // The spinner is off again once the round has been saved.
        assertFalse(swipe(page).isRefreshing)

        // the timer: re-created views schedule a refresh every 5 minutes after 0..9 minutes
        val timer = RecordingTimer()
        // The page's own timer is cancelled so it cannot fire alongside the test. It is then
        // swapped by reflection for the recording one.
        page.field<Timer>("timer").cancel()
        page.javaClass.getDeclaredField("timer").apply { isAccessible = true }.set(page, timer)
        sp.putString(LOCATION_CODE, null)
        // Detaching and attaching rebuilds the view. The rebuilt view asks at once, so the key
        // comes back, and it schedules on the new timer.
        home.supportFragmentManager.beginTransaction().detach(page).commitNow()
        home.supportFragmentManager.beginTransaction().attach(page).commitNow()
        assertTrue(Host.waitUntil { sp.getString(LOCATION_CODE) != null })
        // single() also proves that one view creation schedules exactly one task.
        val (task, delay, period) = timer.tasks.single()
        assertTrue(delay % 60000 == 0L && delay in 0..540000)
        assertEquals(300000L, period)
        sp.putString(LOCATION_CODE, null)
        // Running the recorded task by hand must request and save again.
        task.run()
        assertTrue(Host.waitUntil { sp.getString(LOCATION_CODE) != null })
        timer.cancel()
    }

    @Test
    fun aPageWhoseViewIsGoneStillSavesItsAnswerWithoutCrashing() {
        val home = Host.start(HomeActivity_w::class.java)
        val page = Pages.located(home)
        cached()
        // Detaching drops the view, but the fragment and its presenter live on.
        home.supportFragmentManager.beginTransaction().detach(page).commitNow()
        assertTrue(page.view == null && page.isDetached)
        sp.putString(LOCATION_CODE, null)
        // what the page's timer does; each answer's update reaches the main looper, which would throw
        page.mPresenter!!.request(page.field<Lazy<CityBean>>("cityBean\$delegate").value)
        // The answer is still saved although no view exists.
        cached()
        // The condition is never true, so this spends the full 300 ms and lets late updates arrive
        // before the test goes on. The false result is ignored.
        Host.waitUntil(300) { false }
        // a late failure's toast from a page no longer on the home is dropped, not crashed on
        home.supportFragmentManager.beginTransaction().remove(page).commitNow()
        // The test passes simply by this call not throwing.
        page.toast(R.string.netFailed)
    }

    @Test
    fun englishLocaleAsksInEnglishShowsTheRawAqiAndHidesChineseOnlyLabels() {
        // No qualifier is set here, so the default locale yields en_US, as asserted below.
        val v = Pages.located(Host.start(HomeActivity_w::class.java)).view!!
        val now = cached().realTimeBean!!
        assertEquals(Language.en_US, language)
        // The saved real-time part records the language the request was made in.
        assertEquals("en_US", now.lang)
        // In English, aqiToDegree returns the number itself, so the label is the prefix followed
        // by the raw value.
        assertEquals("空气 ${now.result!!.aqi}", text(v, R.id.airQuality))
        assertEquals(View.GONE, v.findViewById<View>(R.id.text14).visibility)
    }

    @Test
    fun cachedWeatherShowsFirstAndAFailureToastsOnce() {
        // A minimal cached answer is planted before start, so the page can show it without any
        // network.
        sp.putString(LOCATION_CODE, """{"realTimeBean":{"result":{"skycon":"SNOW","temperature":33.2}},""" +
                """"daily":{"result":{"daily":{}}},"hourly":{"result":{"hourly":{}}}}""")
        // A port is bound and then closed, so connections to it are refused and every request
        // through weather.api.url fails.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("weather.api.url", "http://127.0.0.1:$closed")
        val page = Pages.located(Host.start(HomeActivity_w::class.java))
        // The cached 33.2 rounds to 33 and SNOW reads as 雪, before any answer arrives.
        assertEquals(listOf("33", "雪"), listOf(text(page.view!!, R.id.temperature), text(page.view!!, R.id.weatherPhenomena)))
        assertTrue(Host.waitUntil { ShadowToast.getLatestToast() != null })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络请求失败："))
        refresh(page)
        Host.waitUntil(500) { false }
        // The second failed round, started by refresh, adds no toast, so the count stays 1. The
        // spinner still stops.
        assertEquals(1, ShadowToast.shownToastCount())
        assertFalse(swipe(page).isRefreshing)
        // The failed rounds leave the cached JSON untouched.
        assertTrue(sp.getString(LOCATION_CODE)!!.contains("33.2"))
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun presenterCompletesAndSavesOnlyAfterAllThreeAndNotOnFailure() {
        val page = Pages.located(Host.start(HomeActivity_w::class.java))
        // The first ordinary round must finish, with its notification posted, before the gates are
        // used.
        assertTrue(Host.waitUntil { sp.getString(LOCATION_CODE) != null && notifications().isNotEmpty() })
        // each response in turn comes last; then the last one fails
        for ((last, fail) in listOf("realtime" to false, "daily" to false, "hourly" to false, "hourly" to true)) {
            val gate = Gate(last, fail)
            // From here on the app's requests go through the gate.
            System.setProperty("weather.api.url", gate.url)
            sp.putString(LOCATION_CODE, null)
            // Existing notifications are cleared, so a new one can only come from this round.
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java).cancelAll()
            refresh(page)
            // Waits until the two requests that are not held have been answered.
            assertTrue(Host.waitUntil { gate.passed.get() == 2 })
            Host.waitUntil(500) { false }
            // With one answer still outstanding, nothing is saved and nothing is posted.
            assertTrue(sp.getString(LOCATION_CODE) == null && notifications().isEmpty())
            gate.release.countDown()
            if (fail) {
                // On failure a toast appears, and still nothing is saved or posted.
                assertTrue(Host.waitUntil { ShadowToast.getLatestToast() != null })
                Host.waitUntil(500) { false }
                assertTrue(sp.getString(LOCATION_CODE) == null && notifications().isEmpty())
            } else {
                assertTrue(Host.waitUntil { sp.getString(LOCATION_CODE) != null && notifications().isNotEmpty() })
            }
            // stop(0) closes the gate's server at once, so the next pass starts a fresh one.
            gate.server.stop(0)
        }
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun locatedCitysWeatherIsPostedAsNotification() {
        val page = Pages.located(Host.start(HomeActivity_w::class.java))
        assertTrue(Host.waitUntil { notifications().isNotEmpty() })
        // contentView is a RemoteViews, and apply inflates it into a View whose texts can be read.
        val shown = notifications().single().contentView.apply(RuntimeEnvironment.getApplication(), null)
        val v = page.view!!
        val now = cached().realTimeBean!!.result!!
        // The notification shows the temperature as the raw Double's text, not rounded like the
        // page. The air field joins the grade and the number with two spaces.
        assertEquals(listOf("${now.temperature}", text(v, R.id.temperatureRange), text(v, R.id.weatherPhenomena),
                "${aqiToDegree(now.aqi)}  ${now.aqi}", "杭州市"),
                listOf(R.id.wenDu, R.id.wenDuInterval, R.id.weather, R.id.air, R.id.local).map { text(shown, it) })
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun volumeSpeaksTodaysWeatherThenPausesAndResumes() {
        val v = Pages.located(Host.start(HomeActivity_w::class.java)).view!!
        val volume = v.findViewById<ImageView>(R.id.volume)
        val animation = volume.drawable as AnimationDrawable
        val tts = SpeechSynthesizer.getInstance()
        volume.performClick()
        assertTrue(Host.waitUntil { animation.isRunning })
        // The spoken text joins the phenomenon and the range, with "/" replaced by "到".
        assertEquals("今天天气：${text(v, R.id.weatherPhenomena)}气温：${text(v, R.id.temperatureRange).replace("/", "到")}",
                SpeakerManager.instance.field<String>("speakerText"))
        volume.performClick()
        // The second click pauses both the animation and the synthesizer, and the third resumes
        // both.
        assertTrue(!animation.isRunning && tts.field<Boolean>("paused"))
        volume.performClick()
        assertTrue(animation.isRunning && !tts.field<Boolean>("paused"))
        // After 30 s of main-looper time the speech has ended, and the animation stops with it.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertFalse(animation.isRunning)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun hourChartHoldsItsLargeTextsAndDrawsEqualTemperatures() {
        // Offset 20 makes the chart's texts large. The finally block restores the static offset
        // for later tests.
        AbstractHomeActivity.saveTextSizeRelative = 20
        try {
            val chart = HourPrediction(RuntimeEnvironment.getApplication())
            // Two hours at the same 5.0 degrees, so the highest and lowest temperatures are equal.
            chart.addAllHourlyData((10..11).map { h -> HourlyBean().apply { dateTime = "2026-12-15 $h:00"; temperature = 5.0 } })
            // measure(0, 0) is UNSPECIFIED both ways, so the chart chooses its own height.
            chart.measure(0, 0)
            val ys = mutableListOf<Float>()
            // This Canvas draws nothing and records only each text's baseline y.
            chart.draw(object : Canvas() {
                override fun drawText(text: String, x: Float, y: Float, paint: Paint) { ys += y }
            })
            // Every baseline must lie within 0..measuredHeight. On failure, the message lists the
            // recorded ys.
            assertTrue(ys.toString(), ys.all { it in 0f..chart.measuredHeight.toFloat() })
        } finally {
            AbstractHomeActivity.saveTextSizeRelative = 0
        }
    }

    @Test
    fun rainInALandscapeViewDriftsLeftAndWrapsOnce() {
        // 800 by 400 is wider than tall, which is the landscape case.
        val view = DynamicWeatherView(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 800, 400) }
        val rain = RainTypeImpl(view.context, view)
        // Six onDraw calls, each recording the startX of every line in draw order, one list per
        // frame.
        val frames = (0 until 6).map {
            mutableListOf<Float>().also { xs ->
                rain.onDraw(object : Canvas() {
                    override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) { xs += startX }
                })
            }
        }
        for (drop in frames[0].indices)
            // Across the frames each drop may move right at most once. Every other step is a move
            // left, and the one rise is its wrap back to the right.
            assertTrue(frames.map { it[drop] }.toString(), frames.zipWithNext().count { (a, b) -> b[drop] > a[drop] } <= 1)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pageSkyDrivesTheAnimatedBackground() {
        val home = Host.start(HomeActivity_w::class.java)
        Pages.located(home)
        val dynamic = home.findViewById<DynamicWeatherView>(R.id.dynamic)
        val sky = cached().realTimeBean!!.result!!.skycon
        val first = dynamic.field<Any>("weatherType")
        // The first background follows the cached sky: the rain type for RAIN, or else the bitmap
        // type carrying that sky.
        assertTrue(if (sky == "RAIN") first is RainTypeImpl else first is BitmapTypeImpl && first.sky == sky)

        fun show(sky: String, picture: Int): List<Int> {
            // The message carries the located city's code and a sky, which makes the dynamic view
            // switch type.
            EventBus.getDefault().post(EventBusMsg().apply {
                type = MsgType.changeBackground
                bundle.putString("city_code", LOCATION_CODE)
                bundle.putString("city_sky", sky)
            })
            assertTrue(Host.waitUntil { dynamic.isShown && dynamic.width > 0 })
            val frame = Bitmap.createBitmap(dynamic.width, dynamic.height, Bitmap.Config.ARGB_8888)
            dynamic.draw(Canvas(frame))
            val pixels = IntArray(frame.width * frame.height).also { frame.getPixels(it, 0, frame.width, 0, 0, frame.width, frame.height) }
            val background = BitmapFactory.decodeResource(home.resources, picture).getPixel(0, 0)
            // The most frequent pixel must equal the top-left pixel of the expected background
            // drawable. The returned pixels are the ones drawn over it.
            assertEquals(background, pixels.groupBy { it }.maxByOrNull { it.value.size }!!.key)
            return pixels.filter { it != background }
        }
        assertTrue(show("RAIN", R.drawable.rain_background).isNotEmpty())
        assertTrue(dynamic.field<Any>("weatherType") is RainTypeImpl)
        assertTrue(show("CLOUDY", R.drawable.overcast_background).isNotEmpty())
        assertTrue(dynamic.field<Any>("weatherType") is BitmapTypeImpl)
    }
}
