/*
 * Embeds the news SDK's NewsPortalFragment as a child filling R.id.frameLayout.
 */
package com.elmemex.weather.ui.fragment

import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.quanguotq.R
import com.yidian.newssdk.exportui.NewsPortalFragment

class YiDianPortalFragment : BaseFragment() {
    override fun initView() {
        val fragment = NewsPortalFragment()
        // commitNow runs the replace at once, and AllowingStateLoss avoids an exception if state
        // was already saved.
        childFragmentManager.beginTransaction().replace(R.id.frameLayout, fragment).commitNowAllowingStateLoss()
    }

     override fun getLayoutId() =com.elmemex.weather.R.layout.fragment_yi_dian_portal
}
