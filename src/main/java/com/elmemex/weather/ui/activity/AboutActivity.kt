/*
 * Shows an about screen with a back arrow that closes it, a localized title, and the installed
 * app's version name, display name and icon, all read from the package at runtime.
 */
package com.elmemex.weather.ui.activity

import android.view.View

import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.PackageUtils
import com.elmemex.base.util.statusbarutil.StatusBarUtil
import com.elmemex.weather.R
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_about
    }

    override fun initView() {
        StatusBarUtil.setTranslucentStatus(this)

        actionBar1.setLeftIcon(R.drawable.ic_back_24dp, View.OnClickListener {
            finish()
        })
        actionBar1.setCenterText(R.string.aboutUs)

        version.text = PackageUtils.getVersionName(this)
        appName.text = PackageUtils.getAppName(this)
        // The icon is loaded through the PackageManager from this package's own ApplicationInfo,
        // so it is the installed app's icon and not a fixed drawable.
        iv_icon.setImageDrawable(this.packageManager.getApplicationInfo(this.packageName, 0).loadIcon(this.packageManager))
    }
}
