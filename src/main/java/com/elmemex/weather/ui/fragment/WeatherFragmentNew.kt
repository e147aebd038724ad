/*
 * Shows one city's weather page. It reads the city from its arguments and draws any weather cached
 * in SPUtil at once. It asks WeatherPresenter for fresh data on the first view, on pull-to-refresh
 * and on a repeating timer. Results come back through onRealTimeWeather, onPredictionDailyWeather
 * and onPredictionHourlyWeather, and each request ends in onComplete or onFailure. Daily and
 * hourly series arrive as separate per-field lists, which are merged into one bean per date or
 * hour before drawing. For the location city only, a NotifcationBean is filled along the way and
 * shown in onComplete, while text size and sky changes travel over EventBus.
 */
package com.elmemex.weather.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import com.elmemex.ad.manager.AdController
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseMvpFragment
import com.elmemex.base.util.toast
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.weather.R
import com.elmemex.weather.base.LOCATION_CODE
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.bean.CityWeather
import com.elmemex.weather.bean.DailyBean
import com.elmemex.weather.bean.HourlyBean
import com.elmemex.weather.bean.PredictionDaily
import com.elmemex.weather.bean.WeatherDailyBean
import com.elmemex.weather.bean.WeatherHourlyBean
import com.elmemex.weather.bean.WeatherRealTimeBean
import com.elmemex.weather.manager.SpeakerManager
import com.elmemex.weather.notification.NotifcationBean
import com.elmemex.weather.notification.WeatherNotification
import com.elmemex.weather.presenter.WeatherPresenter
import com.elmemex.weather.ui.AbstractHomeActivity
import com.elmemex.weather.ui.activity.Language
import com.elmemex.weather.ui.activity.ManageCityActivity
import com.elmemex.weather.ui.activity.language
import com.elmemex.weather.utils.EventBusMsg
import com.elmemex.weather.utils.MsgType
import com.elmemex.weather.utils.aqiToDegree
import com.elmemex.weather.utils.codeToWeatherImageId_FloatView
import com.elmemex.weather.utils.codeToWeatherString
import com.elmemex.weather.utils.fengDegree
import com.elmemex.weather.utils.fengXiang
import com.elmemex.weather.utils.humidityText
import com.elmemex.weather.utils.pressureText
import com.elmemex.weather.utils.wenDuToCelsius
import com.elmemex.weather.view.HourPrediction
import com.scwang.smartrefresh.layout.SmartRefreshLayout

import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Each instance is bound to one city through its arguments, and the presenter calls back into the
 * public on* methods with the parts of a CityWeather.
 */
class WeatherFragmentNew : BaseMvpFragment<WeatherFragmentNew, WeatherPresenter>() {
    companion object {
        /**
         * Lives in the companion, so it is shared by every city page; onFailure sets it and
         * nothing here clears it, so only the first failure in the process shows a toast.
         */
        var isFail = false
        val LATITUDE_KEY = "latitude"
        val LONGITUDE_KEY = "longitude"
        val CITY_NAME_KEY = "city_name"
        val ADDRESS_KEY = "address"
        val CITYID_KEY = "city_id"
        /**
         * Copies the five city fields into the arguments Bundle, so the lazy properties below can
         * read them back after the fragment is recreated.
         */
        fun newInstance(city: CityBean): WeatherFragmentNew {
            val wfn = WeatherFragmentNew()
            val bundle = Bundle()
            bundle.putString(LATITUDE_KEY, city.latitude)
            bundle.putString(LONGITUDE_KEY, city.longitude)
            bundle.putString(CITY_NAME_KEY, city.cityName)
            bundle.putString(ADDRESS_KEY, city.address)
            bundle.putString(CITYID_KEY, city.cityCode)
            wfn.arguments = bundle
            return wfn
        }
    }

    /**
     * Holds the weather parsed from the SPUtil cache in initView; getVoiceText reads its real-time
     * part.
     */
    private var cityWeather: CityWeather? = null
    /**
     * Created only for the location city, so every notifcationBean?. write below does nothing for
     * other cities.
     */
    private var notifcationBean: NotifcationBean? = null

    /**
     * Last sky code drawn. onRealTimeWeather compares it with the new code to decide whether to
     * post a background change and recolour text; null forces the first result to count as a
     * change.
     */
    private var preSky: String? = null

    private val speaker by lazy {
        SpeakerManager.instance
    }

    /**
     * True until the first initView that finds a cache, which is the only one of those calls that
     * also starts a request.
     */
    private var isFrist = true
    private val latitude by lazy {
        arguments?.getString(LATITUDE_KEY)
    }
    private val longitude by lazy {
        arguments?.getString(LONGITUDE_KEY)
    }
    private val cityName by lazy {
        arguments?.getString(CITY_NAME_KEY)
    }
    private val address by lazy {
        arguments?.getString(ADDRESS_KEY)
    }
    private val cityCode by lazy {
        arguments?.getString(CITYID_KEY)
    }

    /**
     * Rebuilt from the argument values and passed to every presenter request; built once, on first
     * use.
     */
    private val cityBean by lazy {
        CityBean().apply {
            latitude = this@WeatherFragmentNew.latitude
            longitude = this@WeatherFragmentNew.longitude
            cityName = this@WeatherFragmentNew.cityName
            address = this@WeatherFragmentNew.address
            cityCode = this@WeatherFragmentNew.cityCode
        }
    }

    override fun createPresenter(): WeatherPresenter {
        return WeatherPresenter()
    }

    override fun getLayoutId() = R.layout.fragment_weather_new

    /**
     * Runs for each new view, so it must re-attach listeners, re-apply text size and redraw from
     * the cache every time.
     */
    override fun initView() {
        super.initView()
        // On a later view the new widgets have default colours, so forgetting the old sky makes
        // the next result post the background event and apply colours again.
        if (isFrist.not()) {
            preSky = null
        }

        // With no coordinates or city code, nothing is loaded or requested here; listeners, the
        // timer and the ad are still set up.
        if (latitude != null && longitude != null && cityCode != null) {
            // The cache is keyed by the city code. With no entry, the page shows a loading state
            // until onComplete or onFailure dismisses it.
            val cached = SPUtil.getInstance().getString(cityCode)
            if (cached == null) {
                mPresenter?.request(cityBean)
                showLoading()
            } else {
                cityWeather = GsonUtils.parseObject(cached, CityWeather::class.java)
                val realTimeBean: WeatherRealTimeBean? = cityWeather?.realTimeBean
                val hourly: WeatherHourlyBean? = cityWeather?.hourly
                val daily: WeatherDailyBean? = cityWeather?.daily

                // All three parts must be present; a cache missing any one of them draws nothing
                // and waits for the network.
                if (realTimeBean != null && hourly != null && daily != null) {
                    //实时天气
                    onRealTimeWeather(realTimeBean)
                    //天气预报
                    onPredictionDailyWeather(daily)
                    //小时预报
                    onPredictionHourlyWeather(hourly)
                }

                // A cached page requests fresh data only on its first view; later views rely on
                // refresh and the timer.
                if (isFrist) {
                    mPresenter?.request(cityBean)
                    isFrist = false
                }
            }
        }
        initClick()

        // Outside the zh_CN language these six labels are hidden.
        if (language != Language.zh_CN) {
            gone(view!!.findViewById(R.id.text14), view!!.findViewById(R.id.text15),
                    view!!.findViewById(R.id.text12), view!!.findViewById(R.id.text13), view!!.findViewById(R.id.text2), view!!.findViewById(R.id.text4))
        }
        // Registering happens once per fragment; each new view's TextViews are collected afresh
        // and get the saved text size once.
        if (EventBus.getDefault().isRegistered(this).not()) {
            EventBus.getDefault().register(this)
        }
        // The old view's TextViews are dropped so setTextViewChange collects the new view's
        // widgets and adds the saved relative size to their layout sizes.
        textViews.clear()
        setTextViewChange(AbstractHomeActivity.saveTextSizeRelative)
        // Only the location city feeds the status-bar notification.
        if (cityCode == LOCATION_CODE) {
            notifcationBean = NotifcationBean()
        }

        // The ad is placed under the "home_page" key into the frameLayout container; without an
        // attached activity no ad is shown.
        activity?.let {
            AdController.Builder(it, "home_page")
                    .setContainer(view!!.findViewById(R.id.frameLayout))
                    .create()
                    .show()
        }
    }

    /**
     * Wires pull-to-refresh, the speaker button and the periodic reload, all of which send the
     * same cityBean to the presenter.
     */
    private fun initClick() {
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            mPresenter?.request(cityBean)
        }
        view!!.findViewById<ImageView>(R.id.volume).setOnClickListener {
            // The spoken text is taken from what is on screen; "/" in the range such as "18/25℃"
            // becomes "到", giving "18到25℃".
            val s = "今天天气：${view!!.findViewById<TextView>(R.id.weatherPhenomena).text}" +
                    "气温：${view!!.findViewById<TextView>(R.id.temperatureRange).text.replace("/".toRegex(), "到")}"
            speaker.speak(s, view!!.findViewById(R.id.volume))
        }
        // The last digit of the clock, 0 to 9, becomes the first delay in minutes. For example, a
        // time ending in 7 gives 7 × 60 × 1000 = 420000 ms, then a request every 300000 ms.
        val min = System.currentTimeMillis() % 10
        // TimerTask.run executes on the Timer's own thread, not the main thread; onDestroy cancels
        // the timer.
        timer.schedule(object : TimerTask() {
            override fun run() {
                mPresenter?.request(cityBean)
            }
        }, min * 60 * 1000, (5 * 60 * 1000).toLong())
    }

    /**
     * Returns "今天天气：" plus the localised sky name, or an empty string when there is no cached
     * real-time result or sky code.
     */
    private fun getVoiceText(): String {
        val stringBuilder = StringBuilder()
        val realTimeWeather = cityWeather?.realTimeBean
        realTimeWeather?.run {
            result?.skycon?.run {
                stringBuilder.append("今天天气：")
                stringBuilder.append(getString(codeToWeatherString(this)))

            }
        }
        return stringBuilder.toString()
    }

    /**
     * Fills the notification fields and the current-conditions block; a null result leaves both
     * untouched.
     */
    fun onRealTimeWeather(realTime: WeatherRealTimeBean) {
        val result: WeatherRealTimeBean.WeatherRealTimeResult? = realTime.result
        if (result != null) {
            notifcationBean?.srcId = codeToWeatherImageId_FloatView(result.skycon)//通知栏默认图标
            notifcationBean?.weather = BaseConstant.getString(codeToWeatherString(result.skycon))//通知栏当前天气

            // A missing temperature gives an empty value, in the notification and on the screen.
            notifcationBean?.wendu = "${result.temperature ?: ""}"//通知栏温度
            // Holds the AQI grade text, two spaces, then the raw AQI number.
            notifcationBean?.air = "${aqiToDegree(result.aqi)}  ${result.aqi}"//通知栏空气质量
            view!!.findViewById<TextView>(R.id.temperature).text = result.temperature?.let { wenDuToCelsius(it, false) } ?: ""
            view!!.findViewById<TextView>(R.id.weatherPhenomena).setText(codeToWeatherString(result.skycon))

            // Runs only when the sky code differs from the last one drawn, or when preSky is null
            // after a new view.
            if (preSky != result.skycon) {
                // Listeners use the city code to tell which page's sky changed, so they can swap
                // the background.
                EventBus.getDefault().post(EventBusMsg().apply {
                    bundle.putString("city_code", cityCode)
                    bundle.putString("city_sky", result.skycon)
                    type = MsgType.changeBackground
                })

                // A local list that shadows the textViews field; it holds only the labels whose
                // colour follows the sky.
                val textViews = listOf(view!!.findViewById<TextView>(R.id.text11), view!!.findViewById<TextView>(R.id.text12),
                        view!!.findViewById<TextView>(R.id.text13), view!!.findViewById<TextView>(R.id.text14), view!!.findViewById<TextView>(R.id.text15),
                        view!!.findViewById<TextView>(R.id.temperature), view!!.findViewById<TextView>(R.id.weatherPhenomena),
                        view!!.findViewById<TextView>(R.id.temperatureRange), view!!.findViewById<TextView>(R.id.humidity),
                        view!!.findViewById<TextView>(R.id.windPowerDirection), view!!.findViewById<TextView>(R.id.windPowerDirection),
                        view!!.findViewById<TextView>(R.id.ultravioletIndex), view!!.findViewById<TextView>(R.id.airQuality),
                        view!!.findViewById<TextView>(R.id.pressure), view!!.findViewById<TextView>(R.id.comfortDirection))

                // Partly cloudy day switches the labels and divider to dark blue. White is
                // restored only when leaving that state. For example, CLEAR_DAY to RAIN leaves the
                // colours as they were, while PARTLY_CLOUDY_DAY to RAIN turns them white.
                if (result.skycon == "PARTLY_CLOUDY_DAY") {
                    for (textView in textViews) {
                        textView.setTextColor(Color.parseColor("#00367B"))
                    }
                    view!!.findViewById<View>(R.id.line).setBackgroundColor(Color.parseColor("#00367B"))
                } else {
                    if (preSky == "PARTLY_CLOUDY_DAY") {
                        for (textView in textViews) {
                            textView.setTextColor(Color.parseColor("#ffffff"))
                        }
                        view!!.findViewById<View>(R.id.line).setBackgroundColor(Color.parseColor("#ffffff"))
                    }
                }
            }


            // Recorded after the comparison, so the next call compares against this result.
            preSky = result.skycon

            view!!.findViewById<TextView>(R.id.humidity).text = humidityText(result.humidity)
            view!!.findViewById<TextView>(R.id.pressure).text = pressureText(result.pres)//气压
            // A missing wind gives speed 0.0 to fengDegree and a null direction to fengXiang.
            view!!.findViewById<TextView>(R.id.windPowerDirection).text =
                    String.format(resources.getString(R.string.windDirection), fengDegree(result.wind?.speed
                            ?: 0.0), fengXiang(result.wind?.direction))//风
            view!!.findViewById<TextView>(R.id.airQuality).text = String.format(resources.getString(R.string.airQuality), aqiToDegree(result.aqi))//空气质量
            view!!.findViewById<TextView>(R.id.ultravioletIndex).text = String.format(resources.getString(R.string.ultravioletIntensity), result.ultraviolet?.desc
                    ?: "")
            view!!.findViewById<TextView>(R.id.comfortDirection).text = String.format(resources.getString(R.string.comfort), result.comfort?.desc
                    ?: "")


        }
    }


    /**
     * Draws the five forecast rows plus today's and tomorrow's summaries; a result without a daily
     * block changes nothing.
     */
    fun onPredictionDailyWeather(dailyPrediction: WeatherDailyBean) {
        val daily: PredictionDaily? = dailyPrediction.result?.daily


        if (daily != null) {
            // These views are looked up only when a row index is first used, so an empty merged
            // list touches none of them.
            val weekDes by lazy {
                listOf<TextView>(view!!.findViewById(R.id.todayText),
                        view!!.findViewById(R.id.tomorrowText),
                        view!!.findViewById(R.id.week1Text),
                        view!!.findViewById(R.id.week2Text),
                        view!!.findViewById(R.id.week3Text))
            }

            val date by lazy {
                listOf<TextView>(view!!.findViewById(R.id.todayDate),
                        view!!.findViewById(R.id.tomorrowDate),
                        view!!.findViewById(R.id.week1Date),
                        view!!.findViewById(R.id.week2Date),
                        view!!.findViewById(R.id.week3Date))
            }

            val skyIcon by lazy {
                listOf<ImageView>(view!!.findViewById(R.id.todayIcon),
                        view!!.findViewById(R.id.tomorrowIcon),
                        view!!.findViewById(R.id.week1Icon),
                        view!!.findViewById(R.id.week2Icon),
                        view!!.findViewById(R.id.week3Icon))
            }

            val temperatureMax by lazy {
                listOf<TextView>(view!!.findViewById(R.id.todayMaxTemp),
                        view!!.findViewById(R.id.tomorrowMaxTemp),
                        view!!.findViewById(R.id.week1MaxTemp),
                        view!!.findViewById(R.id.week2MaxTemp),
                        view!!.findViewById(R.id.week3MaxTemp))
            }


            val temperatureMin by lazy {
                listOf<TextView>(view!!.findViewById(R.id.todayMinTemp),
                        view!!.findViewById(R.id.tomorrowMinTemp),
                        view!!.findViewById(R.id.week1MinTemp),
                        view!!.findViewById(R.id.week2MinTemp),
                        view!!.findViewById(R.id.week3MinTemp))
            }

            val airQualitys by lazy {
                listOf<TextView>(view!!.findViewById(R.id.todayAirQuality),
                        view!!.findViewById(R.id.tomorrowAirQuality),
                        view!!.findViewById(R.id.week1AirQuality),
                        view!!.findViewById(R.id.week2AirQuality),
                        view!!.findViewById(R.id.week3AirQuality))
            }

            val windGrade by lazy {
                listOf<TextView>(view!!.findViewById(R.id.todayWindGrade),
                        view!!.findViewById(R.id.tomorrowWindGrade),
                        view!!.findViewById(R.id.week1WindGrade),
                        view!!.findViewById(R.id.week2WindGrade),
                        view!!.findViewById(R.id.week3WindGrade))
            }

            val pressures by lazy {
                listOf<TextView>(view!!.findViewById(R.id.todayPressure),
                        view!!.findViewById(R.id.tomorrowPressure),
                        view!!.findViewById(R.id.week1Pressure),
                        view!!.findViewById(R.id.week2Pressure),
                        view!!.findViewById(R.id.week3Pressure))
            }
            val sky by lazy {
                listOf<TextView>(view!!.findViewById(R.id.todaySky),
                        view!!.findViewById(R.id.tomorrowSky),
                        view!!.findViewById(R.id.week1Sky),
                        view!!.findViewById(R.id.week2Sky),
                        view!!.findViewById(R.id.week3Sky))
            }

            // Receives one merged DailyBean per distinct date, in the order each date first
            // appears across the series.
            val dailyList = arrayListOf<DailyBean>()


            initDailyData(dailyList, daily)


            // Only the first five merged dates fill rows; every date, including later ones, is
            // still tested for today and tomorrow.
            dailyList.forEachIndexed { index, dailyBean ->
                if (index < weekDes.size) {
                    weekDes[index].text = dailyBean.weekDes
                    date[index].text = dailyBean.dateDes
                    skyIcon[index].setImageResource(dailyBean.skyconIcon)
                    temperatureMax[index].text = dailyBean.maxTemperatureDes
                    temperatureMin[index].text = dailyBean.minTemperatureDes
                    airQualitys[index].text = dailyBean.aqiAvgDes
                    windGrade[index].text = dailyBean.speedAvgDes
                    pressures[index].text = dailyBean.presAvgDes
                    sky[index].text = dailyBean.skyconDes
                }


                when {
                    // Today's bean also sets the header range read later by the speaker and by
                    // onComplete. An example shows the format: min "18", max "25" gives "18/25℃"
                    // and "… 18-25°".
                    DailyBean.isToday(dailyBean.date ?: "") -> {
                        view!!.findViewById<TextView>(R.id.temperatureRange).text = "${dailyBean.minTemperatureDes}/${dailyBean.maxTemperatureDes}℃"
                        view!!.findViewById<TextView>(R.id.today).text = "${dailyBean.skyconDes} ${dailyBean.minTemperatureDes}-${dailyBean.maxTemperatureDes}°"
                        view!!.findViewById<TextView>(R.id.ultravioletState).text = dailyBean.ultravioletDesc
                        view!!.findViewById<TextView>(R.id.comfortState).text = dailyBean.comfortDesc
                        view!!.findViewById<TextView>(R.id.carWashState).text = dailyBean.carWashingDesc
                        view!!.findViewById<TextView>(R.id.coldState).text = dailyBean.coldRiskDesc
                    }
                    DailyBean.isTomorrow(dailyBean.date ?: "") -> view!!.findViewById<TextView>(R.id.tomorrow).text = "${dailyBean.skyconDes} ${dailyBean.minTemperatureDes}-${dailyBean.maxTemperatureDes}°"
                }
            }
        }


    }

    /**
     * Merges the per-field daily lists into dailyList, one bean per date, by an exact string match
     * on the date. skycon runs first, so its order sets the row order. An entry with a new date
     * appends a bean lacking the other fields; for example, skycon [d1,d2] and temperature
     * [d1,d2,d3] gives d1, d2 and d3, with d3 having no sky.
     */
    private fun initDailyData(dailyList: ArrayList<DailyBean>, daily: PredictionDaily) {
        daily.skycon?.run {
            for (skycon in this) {
                val date = skycon.date
                // Each lookup is a linear scan, so merging n dates costs about n² comparisons per
                // series.
                var dailyBean: DailyBean? = dailyList.firstOrNull { it.date == date }
                if (dailyBean == null) {
                    dailyBean = DailyBean()
                    dailyList.add(dailyBean)
                }
                dailyBean.date = date
                dailyBean.skycon = skycon.value
            }
        }
        daily.temperature?.run {
            for (temperature in this) {
                val date = temperature.date
                val dailyBean = dailyList.firstOrNull { it.date == date } ?: DailyBean().also { dailyList.add(it) }
                dailyBean.date = date
                dailyBean.maxTemperature = temperature.max
                dailyBean.minTemperature = temperature.min
            }
        }
        daily.aqi?.run {
            for (aqi in this) {
                val date = aqi.date
                val dailyBean = dailyList.firstOrNull { it.date == date } ?: DailyBean().also { dailyList.add(it) }
                dailyBean.date = date
                dailyBean.aqiAvg = aqi.avg

            }
        }
        daily.wind?.run {
            for (wind in this) {
                val date = wind.date
                val dailyBean = dailyList.firstOrNull { it.date == date } ?: DailyBean().also { dailyList.add(it) }
                dailyBean.date = date
                dailyBean.speedAvg = wind.avg?.speed
                dailyBean.directionAvg = wind.avg?.direction
            }
        }

        daily.pres?.run {
            for (pres in this) {
                val date = pres.date
                val dailyBean = dailyList.firstOrNull { it.date == date } ?: DailyBean().also { dailyList.add(it) }
                dailyBean.date = date

                dailyBean.presAvg = pres.avg
            }
        }

        // The life-index series are matched by datetime instead of date, so they join an existing
        // bean only when the two strings are identical.
        daily.ultraviolet?.run {
            for (ultraviolet in this) {
                val date = ultraviolet.datetime
                val dailyBean = dailyList.firstOrNull { it.date == date } ?: DailyBean().also { dailyList.add(it) }
                dailyBean.date = date

                dailyBean.ultravioletDesc = ultraviolet.desc
            }
        }

        daily.comfort?.run {
            for (comfort in this) {
                val date = comfort.datetime
                val dailyBean = dailyList.firstOrNull { it.date == date } ?: DailyBean().also { dailyList.add(it) }
                dailyBean.date = date

                dailyBean.comfortDesc = comfort.desc
            }
        }

        daily.carWashing?.run {
            for (carWashing in this) {
                val date = carWashing.datetime
                val dailyBean = dailyList.firstOrNull { it.date == date } ?: DailyBean().also { dailyList.add(it) }
                dailyBean.date = date

                dailyBean.carWashingDesc = carWashing.desc
            }
        }

        daily.coldRisk?.run {
            for (coldRisk in this) {
                val date = coldRisk.datetime
                val dailyBean = dailyList.firstOrNull { it.date == date } ?: DailyBean().also { dailyList.add(it) }
                dailyBean.date = date

                dailyBean.coldRiskDesc = coldRisk.desc
            }
        }

        daily.dressing?.run {
            for (dressing in this) {
                val date = dressing.datetime
                val dailyBean = dailyList.firstOrNull { it.date == date } ?: DailyBean().also { dailyList.add(it) }
                dailyBean.date = date

                dailyBean.dressingDes = dressing.desc
            }
        }
    }

    /**
     * Merges the hourly series by exact datetime string, in the order of first appearance, and
     * replaces the chart's data; a result without hourly data leaves the chart as it was.
     */
    fun onPredictionHourlyWeather(hourlyPrediction: WeatherHourlyBean) {
        hourlyPrediction.result?.hourly?.run {
            val hourlyList = arrayListOf<HourlyBean>()
            this.temperature?.run {
                for (temperature in this) {
                    val date = temperature.datetime
                    var hourlyBean: HourlyBean? = hourlyList.firstOrNull { it.dateTime == date }
                    if (hourlyBean == null) {
                        hourlyBean = HourlyBean()
                        hourlyList.add(hourlyBean)
                    }
                    hourlyBean.dateTime = date
                    hourlyBean.temperature = temperature.value
                }
            }

            this.aqi?.run {
                for (aqi in this) {
                    val date = aqi.datetime
                    val hourlyBean = hourlyList.firstOrNull { it.dateTime == date } ?: HourlyBean().also { hourlyList.add(it) }
                    hourlyBean.dateTime = date
                    // toInt drops the fraction, so an AQI of 57.9 becomes 57.
                    hourlyBean.aqi = aqi.value.toInt()
                }
            }

            this.wind?.run {
                for (wind in this) {
                    val date = wind.datetime
                    val hourlyBean = hourlyList.firstOrNull { it.dateTime == date } ?: HourlyBean().also { hourlyList.add(it) }
                    hourlyBean.dateTime = date
                    hourlyBean.speed = wind.speed
                }
            }

            this.skycon?.run {
                for (skycon in this) {
                    val date = skycon.datetime
                    val hourlyBean = hourlyList.firstOrNull { it.dateTime == date } ?: HourlyBean().also { hourlyList.add(it) }
                    hourlyBean.dateTime = date
                    hourlyBean.sky = skycon.value
                }
            }

            // Keeps only the first 24 merged hours; for example, 48 entries become entries 0 to
            // 23.
            while (hourlyList.size > 24) {
                hourlyList.removeAt(hourlyList.size - 1)
            }
            // The chart is cleared before adding, so repeated results do not pile up.
            view!!.findViewById<HourPrediction>(R.id.hourPrediction).cleanHourlyData()
            view!!.findViewById<HourPrediction>(R.id.hourPrediction).addAllHourlyData(hourlyList)

        }
    }

    /**
     * Shared by every task initClick schedules; cancelled in onDestroy and not reused after that.
     */
    private val timer = Timer()

    /**
     * The notification's range and place name are filled, and the notification posted, only for
     * the location city, after the screen already holds the new range.
     */
    fun onComplete() {
        dismissLoading()
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        notifcationBean?.run {
            if (cityCode == LOCATION_CODE) {
                // The range is read from the screen, so it reflects the daily result drawn before
                // this call.
                notifcationBean?.wenduInterval = view!!.findViewById<TextView>(R.id.temperatureRange).text.toString()
                // Takes the first city in ManageCityActivity.showCitys, or an empty string when
                // that list is empty.
                notifcationBean?.local = ManageCityActivity.showCitys.firstOrNull()?.cityName
                        ?: ""
                context?.let { WeatherNotification(it, this).show() }
            }
        }
    }

    /**
     * Always ends the loading and refresh states, but shows the toast only while the shared isFail
     * flag is still false; a null msg is appended as the text "null".
     */
    fun onFailure(msg: String?, e: Exception?) {
        dismissLoading()
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        if (isFail) {
            return
        }
        isFail = true
        toast(resources.getString(R.string.netFailed) + msg)
    }

    /**
     * Stops the periodic requests and EventBus delivery when the fragment itself is destroyed, not
     * when only its view goes away.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so the views can be resized directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun textSizeChange(changeSize: AbstractHomeActivity.TextSizeChange) {
        setTextViewChange(changeSize.change)
    }

    /**
     * Collected from the current view's scroll content; initView clears it for each new view.
     */
    private val textViews = hashSetOf<TextView>()

    /**
     * change is a pixel delta added to each current size, so calls add up: a 42 px label with
     * change 3 becomes 45 px, and a negative change shrinks it.
     */
    private fun setTextViewChange(change: Int) {
        // TextViews are collected on the first call for each view, and later calls reuse that set.
        if (textViews.isEmpty())
            findTextView(view!!.findViewById<ScrollView>(R.id.scrollView))
        textViews.forEach {
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, it.textSize + change)
        }
    }

    /**
     * Walks the tree depth first and keeps only leaf TextViews; hidden labels are included and
     * resized as well.
     */
    private fun findTextView(v: View?) {
        if (v is ViewGroup) {
            (0 until v.childCount).forEach {
                val child = v.getChildAt(it)
                findTextView(child)
            }
        } else if (v is TextView) {
            textViews.add(v)
        }
    }

}
