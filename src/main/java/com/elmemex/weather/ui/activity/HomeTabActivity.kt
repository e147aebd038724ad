/*
 * Hosts the app's two-tab home screen: a ViewPager holding a weather page and a news portal page,
 * tied to a TabLayout whose tabs get custom icon-and-title views. initView runs setup in a fixed
 * order. The device locale sets the shared language value and the news SDK is built. The pager
 * then gets its adapter, tabs are created from it, and they are dressed and given a selection
 * listener. Feedback, crash and analytics SDKs start last. Resume and pause are reported to
 * analytics, back presses may open an exit dialog, and activity results are passed on to the
 * weather fragment.
 */
package com.elmemex.weather.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.elmemex.base.BaseApplication
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.base.util.statusbarutil.StatusBarUtil
import com.elmemex.weather.R
import com.elmemex.weather.dialog.BackDialog
import com.elmemex.weather.ui.AbstractHomeActivity
import com.elmemex.weather.ui.fragment.HomeFragmentNew
import com.elmemex.weather.ui.fragment.YiDianPortalFragment
import com.tencent.bugly.Bugly
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.yidian.newssdk.NewsFeedsSDK

import kotlinx.android.synthetic.main.activity_weather_tab.*

// App language, picked from the device locale when the home screen starts
var language: Language = Language.zh_CN

class HomeTabActivity : AbstractHomeActivity() {

    /**
     * Kept so onActivityResult can reach the same fragment instances the adapter created.
     */
    private var adapter: MyTabAdapter? = null

    override fun initView() {
        super.initView()
        StatusBarUtil.setTranslucentStatus(this)
        // API 24 and up expose a locale list whose first entry is the preferred locale; older
        // versions only have the single locale field.
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales.get(0)
        } else {
            resources.configuration.locale
        }
        // Any language code containing "zh" maps to Chinese and every other code to English; a
        // code shorter than two letters leaves language unchanged.
        if (locale.language.length >= 2) {
            if (locale.language.contains("zh")) {
                language = Language.zh_CN
            } else {
                language = Language.en_US
            }
        }
        initYiDian()
        adapter = MyTabAdapter(supportFragmentManager)
        viewPager.adapter = adapter
        // setupWithViewPager creates one tab per adapter page, so it must run before setTabView,
        // which loops over tabCount and attaches custom views.
        tableLayout.setupWithViewPager(viewPager)
        setTabView()
        // Must come after setTabView, because it toggles views inside the custom tab views that
        // setTabView creates.
        addTabChangeListener()
        // The feedback, Bugly crash and Umeng analytics SDKs are started with the application
        // object, not this activity.
        FeedbackAPI.init(BaseApplication.application, "YOUR_FEEDBACK_APP_ID", "YOUR_FEEDBACK_APP_SECRET")
        Bugly.init(BaseApplication.application, "YOUR_BUGLY_APP_ID", false)
        UMConfigure.init(
            BaseApplication.application,
            "YOUR_UMENG_APP_KEY",
            "_xiaomi", UMConfigure.DEVICE_TYPE_PHONE, null
        )
    }

    private fun setTabView() {
        // Maps a tab index to [unselected icon, selected icon]; each inflated tab view holds both
        // icons, and the listener below shows one and hides the other.
        val map = mapOf(
            0 to listOf(R.drawable.ic_weather_no_s1, R.drawable.ic_weather_yes_s1),
            1 to listOf(R.drawable.ic_read_no_s1, R.drawable.ic_read_yes_s1)
        )
        for (i in 0 until tableLayout.tabCount) {
            val view = LayoutInflater.from(this).inflate(R.layout.item_home_tab, null)
            view.findViewById<ImageView>(R.id.tabNoSelectionIcon)?.setImageResource(
                when {
                    // An index missing from the map falls back to the weather icon for both
                    // states.
                    map[i] != null -> map[i]!![0]
                    else -> R.drawable.ic_weather_no_s1
                }
            )
            view.findViewById<ImageView>(R.id.tabSelectionIcon)?.setImageResource(
                when {
                    map[i] != null -> map[i]!![1]
                    else -> R.drawable.ic_weather_no_s1
                }
            )
            // Only tabs 0 and 1 get titles; any other tab keeps the layout's default text.
            if (i == 0)
                view.findViewById<TextView>(R.id.tabTitle)?.setText(R.string.weather)
            else if (i == 1)
                view.findViewById<TextView>(R.id.tabTitle)?.setText(R.string.headlines)
            tableLayout.getTabAt(i)?.customView = view
        }
    }

    private fun addTabChangeListener() {
        // The listener only reacts to later selection changes, so the tab already selected at
        // setup is styled here by hand.
        val position = tableLayout.selectedTabPosition
        tableLayout.getTabAt(position)?.customView?.findViewById<ImageView>(R.id.tabSelectionIcon)?.visibility =
                View.VISIBLE
        tableLayout.getTabAt(position)?.customView?.findViewById<ImageView>(R.id.tabNoSelectionIcon)?.visibility =
                View.GONE
        tableLayout.getTabAt(position)?.customView?.findViewById<TextView>(R.id.tabTitle)
                ?.setTextColor(Color.parseColor("#1EB5FF"))
        tableLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<ImageView>(R.id.tabSelectionIcon)?.visibility = View.GONE
                tab?.customView?.findViewById<ImageView>(R.id.tabNoSelectionIcon)?.visibility = View.VISIBLE
                // An unselected tab shows the plain icon and a dark title; onTabSelected below
                // does the reverse.
                tab?.customView?.findViewById<TextView>(R.id.tabTitle)?.setTextColor(Color.parseColor("#191919"))
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<ImageView>(R.id.tabSelectionIcon)?.visibility = View.VISIBLE
                tab?.customView?.findViewById<ImageView>(R.id.tabNoSelectionIcon)?.visibility = View.GONE
                tab?.customView?.findViewById<TextView>(R.id.tabTitle)?.setTextColor(Color.parseColor("#1EB5FF"))
            }
        })
    }

    // Initializes the Yidian news feed SDK
    private fun initYiDian() {
        NewsFeedsSDK.Builder()
            .setAppId("YOUR_YIDIAN_APP_ID")//您在一点平台注册得到的AppID
            .setAppKey("YOUR_YIDIAN_APP_KEY")//您在一点平台注册得到的AppKey
            .setContext(applicationContext)
            .setDebugEnabled(false)
            .build()
    }

    override fun onResume() {
        super.onResume()
        // Reports this activity's resume to Umeng analytics; onPause sends the matching pause.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    class MyTabAdapter(supportFragmentManager: FragmentManager) : FragmentPagerAdapter(supportFragmentManager) {

        /**
         * Both fragments are created once with the adapter and returned by index from getItem; the
         * fixed count of 2 in getCount must match this list's size.
         */
        val fragmentList: List<BaseFragment> = listOf<BaseFragment>(HomeFragmentNew(), YiDianPortalFragment())

        override fun getItem(pos: Int): Fragment {
            return fragmentList[pos]
        }

        override fun getCount(): Int {
            return 2
        }
    }

    private var backDialog: BackDialog? = null

    override fun onBackPressed() {
        // On the "_anzhi" channel, back closes the screen as usual. Every other channel opens an
        // exit dialog instead, which is created on the first press and reused after that.
        if (BaseConstant.channel == "_anzhi") {
            super.onBackPressed()
        } else {
            if (backDialog == null) {
                backDialog = BackDialog(this)
            }
            backDialog?.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the first HomeFragmentNew in the adapter's list gets the result; if the adapter is
        // still null, nothing is forwarded.
        adapter?.fragmentList?.firstOrNull { it is HomeFragmentNew }?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun getLayoutId(): Int = R.layout.activity_weather_tab
}
