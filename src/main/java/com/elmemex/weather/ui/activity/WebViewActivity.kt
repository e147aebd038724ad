/*
 * Shows the web page named by the launching Intent's URL_KEY extra in an AgentWeb browser placed
 * inside the layout's R.id.view container. initView builds the browser, and onBackPressed reuses
 * it so Back steps through page history first.
 */
package com.elmemex.weather.ui.activity

import android.widget.LinearLayout

import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.weather.R
import com.just.agentweb.AgentWeb

class WebViewActivity : BaseActivity() {

    companion object{
        const val URL_KEY="url_key"
    }

    private var agentWeb: AgentWeb? = null
    override fun initView() {
        // A missing extra falls back to a fixed default page, so go() always gets an address.
        val url = intent.getStringExtra(URL_KEY)?:"http://www.baidu.com"

        // The layout's R.id.view must be a LinearLayout or this cast throws.
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(
                findViewById<LinearLayout>(R.id.view),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            )
            .useDefaultIndicator()
            .createAgentWeb()
            .ready()
            .go(url)
    }

    override fun onBackPressed() {
        // A null agentWeb or a false result falls through to the normal Back behaviour.
        if (agentWeb?.back() != true) {
            super.onBackPressed()
        }
    }

    override fun getLayoutId() =R.layout.act_webview_cjy
}
