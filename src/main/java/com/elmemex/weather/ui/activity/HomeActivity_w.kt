/*
 * Shows a swipeable pager of weather pages, one per city in the shared list
 * ManageCityActivity.showCitys, which every part here reads and changes. On start it restores that
 * list from saved JSON, attaches the pager and indicator, and makes a one-shot location request
 * whose result fills slot 0. EventBus messages add, delete or select cities and report each city's
 * sky name, which is cached by city code and drawn in the dynamic view only for the page on
 * screen. Every adapter refresh also refreshes the indicator and writes the whole list to
 * preferences, so a list change is kept only once notifyDataSetChanged follows it.
 */
package com.elmemex.weather.ui.activity

import android.content.Intent
import android.os.Build
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.View
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.elmemex.base.util.EventBusUtils
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.statusbarutil.StatusBarUtil
import com.elmemex.base.util.toast
import com.elmemex.weather.R
import com.elmemex.weather.base.CITYS_INFO
import com.elmemex.weather.base.LOCATION_CODE
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.ui.AbstractHomeActivity
import com.elmemex.weather.ui.activity.ManageCityActivity.Companion.showCitys
import com.elmemex.weather.ui.fragment.WeatherFragmentNew
import com.elmemex.weather.utils.EventBusMsg
import com.elmemex.weather.utils.MsgType
import com.elmemex.weather.view.SimplePagerIndicator
import com.elmemex.weather.wight.BitmapTypeImpl
import com.elmemex.weather.wight.RainTypeImpl
import kotlinx.android.synthetic.main.fragment_home_new.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeActivity_w : AbstractHomeActivity() {

    private val pageAdapter by lazy { WeatherPageAdapter(supportFragmentManager) }
    /**
     * Page cache indexed by pager position; the adapter reuses an entry only while the coordinates
     * in its arguments still match the city at that position.
     */
    private val childFragment by lazy { arrayListOf<Fragment>() }

    //Map 城市——位图映射 used for sky transform
    private val savedBackground by lazy { hashMapOf<String, String>() }
    /**
     * Both background renderers draw into the same dynamic view, and setBackground chooses one per
     * sky name.
     */
    private val rain by lazy { RainTypeImpl(this, findViewById(R.id.dynamic)) }
    private val bitmapType by lazy { BitmapTypeImpl(this, findViewById(R.id.dynamic)) }

    /**
     * Destroyed as soon as the first location result arrives, and again in onDestroy.
     */
    private val mLocationClient: AMapLocationClient by lazy {
        AMapLocationClient(
                applicationContext
        )
    }
    private val mLocationOption: AMapLocationClientOption by lazy { AMapLocationClientOption() }

    override fun getLayoutId() = R.layout.fragment_home_new
    override fun initView() {
        super.initView()
        StatusBarUtil.setTranslucentStatus(this)

        //选择语言
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            resources.configuration.locales[0]
        else
            resources.configuration.locale
        val language = locale.language
        // A language code shorter than two characters leaves the shared language setting
        // unchanged; otherwise any code containing zh selects Chinese and every other code selects
        // English.
        if (language.length >= 2) {
            if (language.contains("zh"))
                com.elmemex.weather.ui.activity.language = Language.zh_CN
            else
                com.elmemex.weather.ui.activity.language = Language.en_US
        }


        EventBusUtils.register(this)

        val citysInfo = SPUtil.getInstance().getString(CITYS_INFO)
        // Saved cities are loaded only into an empty list, so coming back to this screen does not
        // add them twice. With nothing saved, or with the list already filled, loading stays shown
        // until the location listener calls dismissLoading.
        if (citysInfo != null && showCitys.isEmpty()) {
            showCitys.addAll(GsonUtils.parseArray(citysInfo, Array<CityBean>::class.java))
        } else {
            showLoading()
        }

        viewPage.adapter = pageAdapter
        simplePagerIndicator.setViewPager(viewPage)

        // Location starts after the adapter is attached, because its listener inserts a city and
        // refreshes the adapter.
        locationClient()
        initClick()

    }

    override fun showLoading() {
        super.showLoading()
    }

    /**
     * Refreshing the adapter here also saves the city list, through its overridden
     * notifyDataSetChanged.
     */
    override fun dismissLoading() {
        super.dismissLoading()
        pageAdapter.notifyDataSetChanged()
        simplePagerIndicator.notifyDataSetChanged()
    }

    //初始化按钮事件
    private fun initClick() {
        add.setOnClickListener {
            startActivity(Intent(this, ManageCityActivity::class.java))
        }
        setting.setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
        }


        viewPage.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Positions past the end of the list are ignored.
                if (position >= showCitys.size) return
                val bean = ManageCityActivity.showCitys[position]
                // Only a sky already reported for this city is applied; with none cached, the
                // previous background stays.
                savedBackground[bean.cityCode]?.let {
                    setBackground(it)
                }
            }

        })
    }

    fun setVis(flag: Boolean) {
        if (flag) {
            dynamic.visibility = View.VISIBLE
        } else {
            dynamic.visibility = View.GONE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addOrDeleteCity(msg: EventBusMsg) {
        // Both city messages must carry a CityBean in data; anything else is dropped.
        if (msg.type != MsgType.addCity && msg.type != MsgType.deleteCity)
            return
        val bean = (msg.data as? CityBean) ?: return
        if (msg.type == MsgType.addCity) {
            // Duplicates are matched by the latitude and longitude strings, not by city code, and
            // an existing match just becomes the current page. Example: with 10 cities and a new
            // one, the max-city toast shows and nothing is added.
            val index = ManageCityActivity.showCitys.indices.find {
                ManageCityActivity.showCitys[it].run {
                    latitude == bean.latitude && longitude == bean.longitude
                }
            } ?: -1

            if (index != -1) {
                viewPage.currentItem = index
                return
            }

            if (ManageCityActivity.showCitys.size >= 10) {
                toast(R.string.tipsMaxCity)
                return
            }

            // Adding at the end and then selecting size - 1 shows the new page; the adapter
            // refresh also saves the list.
            ManageCityActivity.showCitys.add(bean)
            pageAdapter.notifyDataSetChanged()
            viewPage.currentItem = ManageCityActivity.showCitys.size - 1
        } else if (msg.type == MsgType.deleteCity) {
            // The page's fragment is found by the coordinates in its arguments and dropped from
            // the cache, so cached positions line up with the list again; getItemPosition then
            // reports it as POSITION_NONE.
            ManageCityActivity.showCitys.remove(bean)
            val needDelete = childFragment.find {
                (it.arguments?.getString(WeatherFragmentNew.LATITUDE_KEY) == bean.latitude) &&
                        (it.arguments?.getString(WeatherFragmentNew.LONGITUDE_KEY) == bean.longitude)
            }
            needDelete?.also {
                childFragment.remove(it)
            }
            pageAdapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun chooseCity(msg: EventBusMsg) {
        if (msg.type != MsgType.chooseCity)
            return
        (msg.data as? Int)?.also {
            // The index must be below the list size, so an out-of-range selection is ignored.
            if (ManageCityActivity.showCitys.size > it)
                viewPage.currentItem = it
        }
    }

    /**
     * No thread mode is given, so EventBus delivers this on the thread that posted the message.
     */
    @Subscribe
    fun changeBackground(msg: EventBusMsg) {
        if (msg.type != MsgType.changeBackground)
            return
        // The message must carry both city_code and city_sky in its bundle, and the code must
        // belong to a listed city; otherwise nothing is cached.
        val cityCode = msg.bundle.getString("city_code") ?: return

        //find city bean
        val cityBean: CityBean? = ManageCityActivity.showCitys.find { it.cityCode == cityCode }
        cityBean ?: return

        //get city now background picture name
        val sky = msg.bundle.getString("city_sky") ?: return

        //update or insert
        savedBackground[cityCode] = sky

        //Change Background If it should show
        val current = viewPage.currentItem
        // The sky is cached for every listed city but drawn only when that city is the page on
        // screen; other cities get theirs later through onPageSelected.
        if (current < ManageCityActivity.showCitys.size) {
            if (cityBean == ManageCityActivity.showCitys[current]) {
                setBackground(sky)
            }
        }

    }

    /**
     * Any sky other than RAIN goes to the bitmap renderer. RAIN switches to the rain renderer and
     * loads its drawable only the first time. Drawing also makes the dynamic view visible again if
     * setVis hid it.
     */
    private fun setBackground(sky: String) {
        if (dynamic.visibility == View.GONE) {
            dynamic.visibility = View.VISIBLE
        }
        //change Background
        if (sky != "RAIN") {
            bitmapType.sky = sky
            dynamic.setType(bitmapType)
        } else {
            dynamic.setType(rain)
            if (rain.mBackground == null) {
                rain.mBackground = ContextCompat.getDrawable(
                        this,
                        R.drawable.rain_background
                )
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
        // A fix that has not come yet never reaches this screen once it is gone.
        mLocationClient.onDestroy()
    }

    private fun locationClient() {
        // Called once, since the option asks for a single location. Loading is dismissed first
        // whatever the outcome, which also refreshes the adapter and saves the list.
        val mLocationListener = AMapLocationListener {
            dismissLoading()
            if (it != null) {
                if (it.errorCode == AMapLocation.LOCATION_SUCCESS) {
                    //解析定位结果
                    val cityBean = CityBean()
                    cityBean.address = it.address
                    cityBean.cityName = it.city
                    cityBean.cityCode = LOCATION_CODE
                    // Coordinates are kept as strings, and these same strings are what pages,
                    // duplicates and deletions are matched on.
                    cityBean.latitude = it.latitude.toString()
                    cityBean.longitude = it.longitude.toString()

                    // Slot 0 holds the located city, tagged with LOCATION_CODE, put before any city
                    // added while no location was known. It is replaced only when the coordinates
                    // differ as strings, which avoids a needless rebuild and save.
                    if (showCitys.firstOrNull()?.cityCode != LOCATION_CODE) {
                        showCitys.add(0, cityBean)
                        pageAdapter.notifyDataSetChanged()
                    } else {
                        val old = showCitys.first()
                        if (old.latitude != it.latitude.toString() ||
                                old.longitude != it.longitude.toString()
                        ) {
                            showCitys[0] = cityBean
                            pageAdapter.notifyDataSetChanged()
                        }
                    }
                } else {
                    //定位失败
                    toast(R.string.locationFail)
                    Log.e(
                            "AmapError", "location Error, ErrCode:"
                            + it.errorCode + ", errInfo:"
                            + it.errorInfo
                    )
                }
            } else {
                toast(R.string.locationFail)
            }
            //停止定位后，本地定位服务并不会被销毁
            mLocationClient.stopLocation()
            //销毁定位客户端，同时销毁本地定位服务。
            mLocationClient.onDestroy()
        }
        mLocationClient.setLocationListener(mLocationListener)
        // Battery-saving mode, address lookup for the address and city fields, a 20000 ms network
        // timeout and a single result.
        mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
        mLocationOption.isNeedAddress = true
        mLocationOption.httpTimeOut = 20000
        mLocationOption.isOnceLocation = true
        mLocationClient.setLocationOption(mLocationOption)
        mLocationClient.startLocation()//启动定位
    }

    /**
     * 天气页适配器
     */
    inner class WeatherPageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * A cached page is reused when its coordinates match the city at this position. Otherwise
         * a new page replaces the cache entry at that position, or is appended when the cache is
         * shorter.
         */
        override fun getItem(position: Int): Fragment {
            val city = ManageCityActivity.showCitys[position]
            val isSame = childFragment.size > position &&
                    (childFragment[position].arguments?.getString(WeatherFragmentNew.LATITUDE_KEY) == city.latitude) &&
                    (childFragment[position].arguments?.getString(WeatherFragmentNew.LONGITUDE_KEY) == city.longitude)
            return if (isSame) {
                childFragment[position]
            } else {
                val wfn = WeatherFragmentNew.newInstance(city)
                if (childFragment.size > position) {
                    childFragment[position] = wfn
                } else {
                    childFragment.add(wfn)
                }
                wfn
            }
        }

        override fun getCount(): Int {
            return showCitys.size
        }

        // Pages are keyed by their city's coordinates, so a removed city's page goes and the later
        // pages move up.
        override fun getItemId(position: Int): Long =
            showCitys[position].run { "$latitude,$longitude" }.hashCode().toLong()

        /**
         * The fragment's saved coordinates are looked up in the list. A match returns the current
         * index, so the page moves. No match returns POSITION_NONE, so the pager removes the page.
         */
        override fun getItemPosition(any: Any): Int = showCitys.indexOfFirst {
            (any as Fragment).arguments?.getString(WeatherFragmentNew.LATITUDE_KEY) == it.latitude &&
                    any.arguments?.getString(WeatherFragmentNew.LONGITUDE_KEY) == it.longitude
        }.let { if (it < 0) POSITION_NONE else it }

        override fun getPageTitle(position: Int): CharSequence = showCitys[position].cityName

        /**
         * Every refresh also redraws the indicator and saves the full list as JSON under
         * CITYS_INFO, which initView reads on the next start.
         */
        override fun notifyDataSetChanged() {
            super.notifyDataSetChanged()
            simplePagerIndicator.notifyDataSetChanged()
            SPUtil.getInstance().putString(CITYS_INFO, GsonUtils.parseToJsonString(showCitys))
        }
    }

}
