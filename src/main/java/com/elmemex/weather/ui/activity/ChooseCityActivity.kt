/*
 * Lets the user find a city and add it. The city list is read from a bundled CSV chosen by
 * language. Each edit of the search box rebuilds the result list from that data, and the hot-city
 * grid shows only while the box is empty in Chinese mode. Picking a result or a hot city turns it
 * into a CityBean and posts it on EventBus as an addCity message. The screen then closes.
 */
package com.elmemex.weather.ui.activity

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.NetworkUtils
import com.elmemex.base.util.statusbarutil.StatusBarUtil
import com.elmemex.base.util.toast
import com.elmemex.weather.R
import com.elmemex.weather.adapter.ChooseCityAdapter
import com.elmemex.weather.adapter.HotCityAdapter
import com.elmemex.weather.base.HOT_CITY
import com.elmemex.weather.base.adapter.BaseRecyclerAdapter
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.bean.CityDataBean
import com.elmemex.weather.utils.EventBusMsg
import com.elmemex.weather.utils.MsgType
import com.elmemex.weather.utils.readCsv
import kotlinx.android.synthetic.main.activity_choose_city.*

import org.greenrobot.eventbus.EventBus

class ChooseCityActivity : BaseActivity(), BaseRecyclerAdapter.OnItemClickListener {

    private var searchAdapter: ChooseCityAdapter? = null
    private var hotAdapter: HotCityAdapter? = null
    /**
     * Rows shown by the search adapter. String entries are kept across searches, and CityDataBean
     * entries are replaced on every text change.
     */
    private var list = ArrayList<Any>()
    /**
     * Every row parsed from the CSV, used as the source for both the search filter and the
     * hot-city lookup.
     */
    private var allList = ArrayList<Any>()

    override fun getLayoutId(): Int {
        return R.layout.activity_choose_city
    }

    override fun initView() {
        StatusBarUtil.setTranslucentStatus(this)
        initClick()
    }

    private fun initClick() {
        textSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // An empty box hides the results and the clear icon. The hot-city grid comes back
                // only for zh_CN, because initData hides it for other languages.
                if (s.isNullOrEmpty()) {
                    gone(searchResultView, deleteIcon)
                    if (language == Language.zh_CN)
                        visible(hotCity)
                } else {
                    gone(hotCity)
                    visible(searchResultView, deleteIcon)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Removes in place every non-String row; the index only advances past kept
                // Strings. For example, [String, bean, bean] becomes [String].
                var i = 0
                while (i < list.size) {
                    if (list[i] is String) {
                        i++
                    } else {
                        list.removeAt(i)
                    }
                }

                // Adds each bean whose province, county or city contains the typed text. An empty
                // query adds nothing, leaving only the String rows.
                list.addAll(allList.filter {
                    it is CityDataBean && !s.isNullOrEmpty() && it.let {
                        it.province?.contains(s) == true || it.county?.contains(
                            s
                        ) == true || it.city?.contains(s) == true
                    }
                })
                searchAdapter?.notifyDataSetChanged()
            }
        })

        back.setOnClickListener { finish() }
        deleteIcon.setOnClickListener {
            textSearch.setText("")
        }
    }

    override fun initData() {
        super.initData()

        // Chinese mode reads the domestic city file and keeps the hot-city grid. Any other
        // language reads the global city file and hides the grid.
        if (language == Language.zh_CN) {
            val dataIS = assets.open("cityidloc-20180625.csv")
            allList = readCsv(dataIS)
        } else {
            hotCity.visibility = View.GONE
            val dataIS = assets.open("globalcities.csv")
            allList = readCsv(dataIS)
        }

        /**
         * 搜索结果
         * */
        searchAdapter = ChooseCityAdapter(this, list, R.layout.item_choose_city)
        searchResultView.run {
            layoutManager = LinearLayoutManager(this@ChooseCityActivity, RecyclerView.VERTICAL, false)
            adapter = searchAdapter
        }
        // Search result clicks are routed to this activity's onItemClick.
        searchAdapter!!.setListent(this)

        /**
         * 热门城市
         * */
        hotAdapter = HotCityAdapter(this, HOT_CITY, R.layout.item_hot_city)
        hotCity.run {
            adapter = hotAdapter
            layoutManager = GridLayoutManager(this@ChooseCityActivity, 3)
        }
        hotAdapter!!.setListent(object :
            BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // The hot city is matched by its displayed text, not by its position in HOT_CITY.
                val name = view.findViewById<TextView>(com.elmemex.quanguotq.R.id.hotCity).text
                try {

                    // Takes the first row whose city, county or province contains the name. When
                    // nothing matches, the cast of null throws, and a row with a null field throws
                    // too.
                    val bean =
                        allList.firstOrNull {
                            (it as CityDataBean).city!!.contains(name) || it.county!!.contains(
                                name
                            ) || it.province!!.contains(name)
                        } as CityDataBean
                    chooseCity(bean)
                } catch (e: Exception) {

                }

                // The exception is swallowed and the screen closes either way, so a failed lookup
                // adds no city.
                finish()
            }
        })
    }

    /**
     * Only CityDataBean rows add a city. Clicking a String row just closes the screen.
     */
    override fun onItemClick(view: View, position: Int) {
        val item = searchAdapter?.getItem(position)
        if (item is CityDataBean)
            chooseCity(item)

        finish()
    }

    private fun chooseCity(item: CityDataBean) {
        // A city is added only when the network is both available and connected. Otherwise nothing
        // is posted.
        if (NetworkUtils.isAvailable(this) && NetworkUtils.isConnected(this)) {
            val cityBean = CityBean()
            cityBean.cityCode = item.id
            cityBean.cityName = item.showCity
            cityBean.address = item.address
            cityBean.longitude = item.longitude
            cityBean.latitude = item.latitude
            // The CityBean carries the bean's id, display name, address and coordinates. Whoever
            // subscribes to addCity receives it.
            EventBus.getDefault().post(
                EventBusMsg().apply {
                    type = MsgType.addCity
                    data = cityBean
                }
            )
        } else {
            // Tells the user that adding the city failed because there is no network.
            toast("没有网络，添加城市失败")
        }
    }
}
