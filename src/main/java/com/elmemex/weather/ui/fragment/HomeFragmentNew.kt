/*
 * Shows one weather page per city in a ViewPager, backed by the shared showCitys list held in
 * ManageCityActivity's companion. On start it restores the saved list from SPUtil as JSON, then
 * asks for location permission if needed and requests a single location fix whose city goes in at
 * index 0. EventBus messages add, delete or choose cities, and push a sky value per city; that
 * value is cached by city code and drawn on the dynamic background when its page is on screen.
 * Each adapter notifyDataSetChanged also refreshes the indicator and writes the list back to
 * SPUtil, so every list change is persisted.
 */
package com.elmemex.weather.ui.fragment

import android.Manifest.permission
import android.content.Intent
import android.content.pm.PackageManager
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
import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.base.permission.DefaultRationale
import com.elmemex.base.permission.PermissionSetting
import com.elmemex.base.util.EventBusUtils
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.toast
import com.elmemex.weather.R
import com.elmemex.weather.base.CITYS_INFO
import com.elmemex.weather.base.LOCATION_CODE
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.ui.activity.ManageCityActivity
import com.elmemex.weather.ui.activity.ManageCityActivity.Companion.showCitys
import com.elmemex.weather.ui.activity.SettingActivity
import com.elmemex.weather.ui.fragment.WeatherFragmentNew.Companion.LATITUDE_KEY
import com.elmemex.weather.ui.fragment.WeatherFragmentNew.Companion.LONGITUDE_KEY
import com.elmemex.weather.utils.EventBusMsg
import com.elmemex.weather.utils.MsgType
import com.elmemex.weather.wight.BitmapTypeImpl
import com.elmemex.weather.wight.RainTypeImpl
import com.yanzhenjie.permission.AndPermission
import kotlinx.android.synthetic.main.fragment_home_new.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragmentNew : BaseFragment() {

    /**
     * Lazy, so it is built with childFragmentManager only when initView first attaches it to
     * viewPage.
     */
    private val pageAdapter by lazy { WeatherPageAdapter(childFragmentManager) }
    /**
     * Page fragments by position. getItem reuses an entry only while its coordinate arguments
     * still match the city at that index, and deleteCity drops entries by coordinates.
     */
    private val childFragment = ArrayList<Fragment>()
    /**
     * Last sky value per city code from changeBackground, read in onPageSelected so a swipe
     * restores a page's background without waiting for a new message.
     */
    private val savedBackground = HashMap<String, String>()
    /**
     * Both background types draw into the same dynamic view and setBackground switches between
     * them. They are lazy because dynamic is a synthetic view reference that only exists once the
     * layout is inflated.
     */
    private val rain by lazy { RainTypeImpl(context, dynamic) }
    private val bitmapType by lazy { BitmapTypeImpl(context, dynamic) }
    private val mLocationClient by lazy { AMapLocationClient(context?.applicationContext) }
    private val mLocationOption by lazy { AMapLocationClientOption() }

    companion object {
        /**
         * Request code handed to the system settings screen and matched in onActivityResult to ask
         * again on return.
         */
        private var REQUEST_PERMISSION_SETTING = 101
    }

    override fun getLayoutId() = R.layout.fragment_home_new

    override fun initView() {
        super.initView()
        EventBusUtils.register(this)

        // The saved list is restored only when showCitys is empty, because the companion list can
        // still hold cities from an earlier instance of this fragment. In every other case a
        // loading state is shown, which the location listener clears through dismissLoading.
        val citysInfo = SPUtil.getInstance().getString(CITYS_INFO)
        if (citysInfo != null && showCitys.isEmpty()) {
            showCitys.addAll(GsonUtils.parseArray(citysInfo, Array<CityBean>::class.java))
        } else {
            showLoading()
        }

        // The adapter must be set before the indicator binds to the pager.
        viewPage.adapter = pageAdapter
        simplePagerIndicator.setViewPager(viewPage)

        // Only fine location is checked here, although askPermission requests both fine and
        // coarse.
        if (ContextCompat.checkSelfPermission(
                context!!,
                permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            locationClient()
        } else {
            askPermission()
        }

        initClick()
    }

    /**
     * On a grant, AndPermission starts the one-shot location request through locationClient.
     */
    private fun askPermission() {
        AndPermission.with(this)
            .runtime()
            .permission(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION)
            .rationale(DefaultRationale())
            .onGranted {
                locationClient()
            }
            .onDenied { permissions ->
                if (permissions.contains(permission.ACCESS_FINE_LOCATION)
                    || permissions.contains(permission.ACCESS_COARSE_LOCATION)
                ) {
                    // A permanent denial sends the user to system settings with
                    // REQUEST_PERMISSION_SETTING. onActivityResult then asks again. Any other denial
                    // re-asks straight away, so the prompt repeats until a grant or a permanent
                    // denial.
                    if (AndPermission.hasAlwaysDeniedPermission(
                            this,
                            permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION
                        )
                    ) {
                        val setting = PermissionSetting(context!!)
                        setting.showSetting(permissions, REQUEST_PERMISSION_SETTING)
                    } else {
                        askPermission()
                    }
                }
            }
            .start()
    }

    /**
     * Only the settings request code is handled. Coming back from settings runs askPermission
     * again, which reaches onGranted if the user allowed location there.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_PERMISSION_SETTING -> askPermission()
        }
    }

    /**
     * Called from the location listener. Notifying the adapter here also refreshes the indicator
     * and saves the list.
     */
    override fun dismissLoading() {
        super.dismissLoading()
        pageAdapter.notifyDataSetChanged()
        simplePagerIndicator.notifyDataSetChanged()
    }

    private fun initClick() {
        add.setOnClickListener {
            startActivity(Intent(context, ManageCityActivity::class.java))
        }
        setting.setOnClickListener {
            startActivity(Intent(context, SettingActivity::class.java))
        }
        viewPage.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // The bound check covers a page index that is left over after a deletion shrinks
                // showCitys. With no cached sky, the current background stays as it is.
                if (position >= showCitys.size) return
                val city = showCitys[position]
                val skycon = savedBackground[city.cityCode]
                if (skycon != null) setBackground(skycon)
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addOrDeleteCity(msg: EventBusMsg) {
        // Adding and deleting share one subscriber. Every other message type returns here.
        if (msg.type != MsgType.addCity && msg.type != MsgType.deleteCity) return
        val cityBean = msg.data
        if (cityBean is CityBean) {
            if (msg.type == MsgType.addCity) {
                var position = -1
                // Duplicates are found by comparing latitude and longitude strings. For example, a
                // city already at index 2 just moves the pager to page 2 and is not added again.
                for (i in 0 until showCitys.size) {
                    val item = showCitys[i]
                    if (item.latitude == cityBean.latitude && item.longitude == cityBean.longitude) {
                        position = i
                        break
                    }
                }
                if (position != -1) {
                    viewPage.currentItem = position
                } else {
                    // Cities are capped at 10. The cap is checked only when the city is new.
                    if (showCitys.size >= 10) {
                        toast(R.string.tipsMaxCity)
                        return
                    }
                    showCitys.add(cityBean)
                    pageAdapter.notifyDataSetChanged()
                    // Once the adapter is notified, the pager jumps to the newly appended last
                    // page.
                    viewPage.currentItem = showCitys.size - 1
                }
            } else if (msg.type == MsgType.deleteCity) {
                showCitys.remove(cityBean)
                // The cached fragment is matched by its coordinate arguments. If none matches,
                // find gives null and ArrayList.remove(null) changes nothing. The notify below
                // then has getItemPosition return POSITION_NONE for the removed page.
                val fragment = childFragment.find {
                    it.arguments?.getString(LATITUDE_KEY) == cityBean.latitude
                            && it.arguments?.getString(LONGITUDE_KEY) == cityBean.longitude
                }
                childFragment.remove(fragment)
                pageAdapter.notifyDataSetChanged()
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun chooseCity(msg: EventBusMsg) {
        if (msg.type != MsgType.chooseCity) return
        // msg.data carries a page index. Data that is not an Int, or is out of range, is ignored.
        val position = msg.data
        if (position is Int && showCitys.size > position) {
            viewPage.currentItem = position
        }
    }

    /**
     * With no thread mode set, EventBus uses its default POSTING mode, so this runs on the
     * sender's thread. The other subscribers are forced onto the main thread.
     */
    @Subscribe
    fun changeBackground(msg: EventBusMsg) {
        if (msg.type != MsgType.changeBackground) return
        // Both bundle keys must be present, and the code must match a city in showCitys. The sky
        // value is cached in either case but drawn only when that city is on the current page. For
        // example, a message for index 1 while page 0 is shown only fills savedBackground, and it
        // appears once the user swipes to page 1.
        msg.bundle.getString("city_code")?.let { value ->
            showCitys.find { it.cityCode == value }?.let {
                msg.bundle.getString("city_sky")?.let { skycon ->

                    savedBackground[value] = skycon
                    val pageIndex: Int = viewPage.currentItem
                    if (pageIndex < showCitys.size && it == showCitys[pageIndex]) {
                        setBackground(skycon)
                    }
                }
            }
        }
    }

    /**
     * The exact string "RAIN" selects the rain type, and any other sky value goes to bitmapType.
     * The rain drawable is loaded on first use and kept after that. Nothing happens while the
     * fragment has no context.
     */
    private fun setBackground(sky: String) {
        context?.let {
            if (dynamic.visibility == View.GONE) {
                dynamic.visibility = View.VISIBLE
            }
            if (sky != "RAIN") {
                bitmapType.sky = sky
                dynamic.setType(bitmapType)
            } else {
                dynamic.setType(rain)
                if (rain.mBackground == null) {
                    rain.mBackground = ContextCompat.getDrawable(it, R.drawable.rain_background)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
        // A fix that has not come yet never reaches this page once it is gone.
        mLocationClient.onDestroy()
    }

    /**
     * Sets up one fix in battery-saving mode, with address lookup and a 20000 ms HTTP timeout. The
     * listener clears the loading state, updates index 0 on success, and then stops and destroys
     * the client.
     */
    private fun locationClient() {
        val mLocationListener = AMapLocationListener { location ->
            dismissLoading()
            if (location != null) {
                if (location.errorCode == AMapLocation.LOCATION_SUCCESS) {
                    //解析定位结果
                    val cityBean = CityBean()
                    // Coordinates are stored as strings so they compare the same way as in the
                    // duplicate checks, getItem and getItemPosition.
                    cityBean.address = location.address
                    cityBean.cityName = location.city
                    // LOCATION_CODE marks the located city so the check below can find it at index
                    // 0.
                    cityBean.cityCode = LOCATION_CODE
                    cityBean.latitude = location.latitude.toString()
                    cityBean.longitude = location.longitude.toString()

                    // The located city always sits at index 0, put before any city added while no
                    // location was known. It is replaced only when the coordinate strings differ,
                    // which avoids rebuilding pages for an unchanged position.
                    if (showCitys.firstOrNull()?.cityCode != LOCATION_CODE) {
                        showCitys.add(0, cityBean)
                        pageAdapter.notifyDataSetChanged()
                    } else {
                        val old = showCitys.first()
                        if (old.latitude != location.latitude.toString()
                            || old.longitude != location.longitude.toString()
                        ) {
                            showCitys[0] = cityBean
                            pageAdapter.notifyDataSetChanged()
                        }
                    }
                } else {
                    // A failed fix leaves the city list as it is and only shows a toast and logs
                    // errorCode and errorInfo.
                    toast(R.string.locationFail)
                    Log.e(
                        "AmapError",
                        "location Error, ErrCode:" + location.errorCode + ", errInfo:" + location.errorInfo
                    )
                }
            } else {
                toast(R.string.locationFail)
            }
            // isOnceLocation already limits the request to one result. Stopping and destroying the
            // client here releases it as soon as that result arrives.
            mLocationClient.stopLocation()
            mLocationClient.onDestroy()
        }

        mLocationClient.setLocationListener(mLocationListener)

        mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
        mLocationOption.isNeedAddress = true
        mLocationOption.httpTimeOut = 20000
        mLocationOption.isOnceLocation = true
        mLocationClient.setLocationOption(mLocationOption)
        mLocationClient.startLocation()
    }

    /**
     * Inner class, so it reads showCitys and childFragment directly and refreshes this fragment's
     * indicator.
     */
    inner class WeatherPageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getPageTitle(position: Int): CharSequence? {
            return showCitys[position].cityName
        }

        /**
         * Returns the cached fragment when its coordinates match the city at this position.
         * Otherwise it builds one with newInstance and stores it in that slot, or appends it. For
         * example, after B is deleted from [A,B,C], the cache is [A,C], and getItem(1) for C
         * matches the cached C and reuses it.
         */
        override fun getItem(position: Int): Fragment {
            val city = showCitys[position]
            val exist = childFragment.size > position && childFragment[position].let {
                it.arguments?.getString(LATITUDE_KEY) == city.latitude
                        && it.arguments?.getString(LONGITUDE_KEY) == city.longitude
            }
            return if (exist) {
                childFragment[position]
            } else {
                val fragment = WeatherFragmentNew.newInstance(city)
                if (childFragment.size > position) {
                    childFragment[position] = fragment
                } else {
                    childFragment.add(fragment)
                }
                fragment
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
         * Looks up the fragment's coordinate arguments in showCitys. A page whose city is gone
         * gets POSITION_NONE and is removed, and the other pages report their new index. The cast
         * holds because getItem only ever returns Fragments.
         */
        override fun getItemPosition(any: Any): Int = showCitys.indexOfFirst {
            (any as Fragment).arguments?.getString(LATITUDE_KEY) == it.latitude &&
                    any.arguments?.getString(LONGITUDE_KEY) == it.longitude
        }.let { if (it < 0) POSITION_NONE else it }

        /**
         * Every change to the city list goes through here, and the whole list is saved as JSON
         * under CITYS_INFO for initView to restore.
         */
        override fun notifyDataSetChanged() {
            super.notifyDataSetChanged()
            simplePagerIndicator.notifyDataSetChanged()
            SPUtil.getInstance().putString(CITYS_INFO,GsonUtils.parseToJsonString(showCitys))
        }
    }

}
