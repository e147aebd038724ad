/*
 * Shows the saved cities as a list, with a banner ad. Each row is built from the shared showCitys
 * list and that city's cached weather. Tapping a row posts a chooseCity event carrying its index
 * and closes the screen. A long press asks whether to remove the city; for any row but the first,
 * it posts a deleteCity event and drops the row. Row positions must match showCitys indices,
 * because the tap event names the city only by position. The add icon opens the city chooser and
 * closes this screen.
 */
package com.elmemex.weather.ui.activity

import android.app.AlertDialog
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.elmemex.ad.manager.AdController
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.statusbarutil.StatusBarUtil
import com.elmemex.base.util.toast
import com.elmemex.weather.R
import com.elmemex.weather.adapter.ManageCityAdapter
import com.elmemex.weather.base.adapter.BaseRecyclerAdapter
import com.elmemex.weather.bean.CityBean
import com.elmemex.weather.bean.CityWeather
import com.elmemex.weather.bean.ManageCityBean
import com.elmemex.weather.utils.EventBusMsg
import com.elmemex.weather.utils.MsgType

import kotlinx.android.synthetic.main.activity_manage_city.*

import org.greenrobot.eventbus.EventBus

class ManageCityActivity : BaseActivity(),
    BaseRecyclerAdapter.OnItemClickListener, BaseRecyclerAdapter.OnLongItemClickListener {
    /**
     * Rows for the list; the adapter holds this same object, so rows added in initData reach it.
     */
    private val list = ArrayList<ManageCityBean>()
    private var adapter: ManageCityAdapter? = null

    companion object {
        /**
         * Cities shared through the companion object; this screen reads them and relies on their
         * order.
         */
        val showCitys by lazy { ArrayList<CityBean>() }
    }

    override fun initView() {
        StatusBarUtil.setTranslucentStatus(this)
        actionBar1.setCenterText(R.string.cityManager)
        actionBar1.setLeftIcon(
            R.drawable.ic_back_24dp,
            View.OnClickListener { finish() })
        // The chooser replaces this screen rather than stacking on top of it, because finish runs
        // right after the start call.
        actionBar1.setRightIcon(R.drawable.ic_add_black_24dp ,
            View.OnClickListener { startActivity(Intent(this, ChooseCityActivity::class.java));finish() })
        adapter = ManageCityAdapter(this, list, R.layout.item_city)
        val manager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        searchResultView.layoutManager = manager
        searchResultView.adapter = adapter
        adapter!!.setListent(this)
        adapter!!.setLongListener(this)
        //横幅广告
        AdController.Builder(this, "city_manager_page")
            .setBannerContainer(bannerAd)
            .setContainer(frameLayout)
            .create()
            .show()
    }

    override fun initData() {
        super.initData()
        showCitys.forEach {
            val cityWeather =
                GsonUtils.parseObject(SPUtil.getInstance().getString(it.cityCode), CityWeather::class.java)
            val manageCityBean = ManageCityBean()
            manageCityBean.address = it.address
            manageCityBean.city = it.cityName
            manageCityBean.skycon = cityWeather?.realTimeBean?.result?.skycon
            manageCityBean.temperature = cityWeather?.realTimeBean?.result?.temperature
            list.add(manageCityBean)
        }
    }

    override fun onItemClick(view: View?, position: Int) {
        val msg = EventBusMsg()
        msg.type = MsgType.chooseCity
        // The row index is the event's only data, and it equals the city's index in showCitys.
        msg.data = position
        EventBus.getDefault().post(msg)
        finish()
    }

    override fun onLongItemClick(view: View?, position: Int) {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(R.string.remove)
        alertDialog.setMessage(R.string.inquiryRemove)
        // Removal happens only after confirmation: position 0 is refused with a toast, and any
        // other position posts deleteCity carrying the city object itself rather than its index.
        alertDialog.setPositiveButton(R.string.yes) { _, _ ->
            if (position == 0) {
                toast(R.string.tipsNoRemove)
            } else {
                val msg = EventBusMsg()
                msg.type = MsgType.deleteCity
                msg.data = showCitys[position]
                EventBus.getDefault().post(msg)
                // The home takes the city out of showCitys while the post is delivered on this
                // thread, so once the row is removed too, rows and showCitys stay in step.
                list.removeAt(position)
                adapter?.notifyDataSetChanged()
            }
        }
        // Choosing no does nothing beyond closing the dialog.
        alertDialog.setNegativeButton(R.string.no) { _, _ -> }
        alertDialog.show()
    }

    override fun getLayoutId(): Int = R.layout.activity_manage_city
}
