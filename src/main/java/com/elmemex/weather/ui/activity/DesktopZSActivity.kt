/*
 * Lets the user turn on two desktop weather options held in FloatBallManager, a float ball and a
 * launcher-only mode, each needing a system permission. Switching one on first checks its
 * permission. If the permission is missing, the switch is turned back off and a dialog offers to
 * open the matching system settings screen, started with a request code. onActivityResult checks
 * the permission again and, if it is now granted, saves the option and checks the switch.
 */
package com.elmemex.weather.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.Switch
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.statusbarutil.StatusBarUtil
import com.elmemex.base.view.TitleBarView
import com.elmemex.weather.R
import com.elmemex.weather.manager.FloatBallManager
import com.elmemex.weather.utils.UsageAccessHelp
import com.elmemex.weather.view.MyAlertDialog
import com.elmemex.weather.view.OpenDesktopViewTipDialog

/**
 * Request codes that let onActivityResult tell the overlay settings return apart from the usage
 * access return.
 */
val MANAGE_OVERLAY_PERMISSION_CODE = 101
val USAGE_ACCESS_SETTINGS_PERMISSION_CODE = 102

/**
 * Desktop weather settings: the float ball switch and the launcher-only switch. A switch stays
 * off until the permission it needs is granted.
 */
class DesktopZSActivity : BaseActivity() {

    private lateinit var floatSwitch: Switch
    private lateinit var launcherOnlySwitch: Switch

    /**
     * True while a switch is changed in code, so its listener ignores the change.
     */
    private var settingInCode = false

    override fun getLayoutId(): Int = R.layout.activity_desktop_zs

    override fun initView() {
        StatusBarUtil.setTranslucentStatus(this)
        findViewById<TitleBarView>(R.id.actionBar1).setLeftIcon(R.drawable.ic_back_24dp, View.OnClickListener { finish() })

        floatSwitch = findViewById(R.id.floatSwitch)
        launcherOnlySwitch = findViewById(R.id.launcherOnlySwitch)
        // Switches start from the values stored in FloatBallManager, so a reopened screen shows
        // the saved state.
        setChecked(floatSwitch, FloatBallManager.instance.floatBallSwitch)
        setChecked(launcherOnlySwitch, FloatBallManager.instance.userAccessSwitch)

        floatSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (settingInCode) return@setOnCheckedChangeListener
            // Turning off always saves false. Turning on saves true only when the overlay
            // permission is already granted.
            if (!isChecked) {
                FloatBallManager.instance.floatBallSwitch = false
            } else if (canDrawOverlays()) {
                FloatBallManager.instance.floatBallSwitch = true
            } else {
                // Reverting through setChecked keeps this listener from running again for the
                // code-made change.
                setChecked(floatSwitch, false)
                showOverlayTip()
            }
        }
        launcherOnlySwitch.setOnCheckedChangeListener { _, isChecked ->
            if (settingInCode) return@setOnCheckedChangeListener
            if (!isChecked) {
                FloatBallManager.instance.userAccessSwitch = false
            } else if (UsageAccessHelp.instance.hasPermission(this)) {
                FloatBallManager.instance.userAccessSwitch = true
            } else {
                setChecked(launcherOnlySwitch, false)
                showUsageAccessTip()
            }
        }
    }

    /**
     * The flag has to be set before isChecked changes, because CompoundButton calls the listener
     * synchronously inside that setter.
     */
    private fun setChecked(switch: Switch, checked: Boolean) {
        settingInCode = true
        switch.isChecked = checked
        settingInCode = false
    }

    /**
     * Below Android M the overlay permission is granted at install time, so the check passes
     * without asking Settings.
     */
    private fun canDrawOverlays(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)

    private fun showOverlayTip() {
        val dialog = OpenDesktopViewTipDialog(this)
        dialog.openOnClick = View.OnClickListener {
            dialog.dismiss()
            // Opens the overlay permission screen for this package only, through its package URI.
            startSettings(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")),
                MANAGE_OVERLAY_PERMISSION_CODE
            )
        }
        dialog.noOpenOnClick = View.OnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun showUsageAccessTip() {
        // The message says that showing only on the desktop needs the usage access permission and
        // asks whether to go and enable it.
        val dialog = MyAlertDialog.setMessage("仅在桌面显示需要开启“有权查看使用情况”权限，是否前往开启？")
            .setYesText("去开启")
            .setNoText("取消")
            .builder(this, R.style.MyDialog)
        dialog.yesListener = object : MyAlertDialog.AlertOnClickListen {
            override fun alertOnClickListener() {
                startSettings(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), USAGE_ACCESS_SETTINGS_PERMISSION_CODE)
            }
        }
        dialog.show()
    }

    /**
     * Starting the intent can throw, for example when a device has no such settings screen. The
     * error is only logged, and the switch stays off.
     */
    private fun startSettings(intent: Intent, requestCode: Int) {
        try {
            startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * resultCode is not used. The permission itself is checked again, and if it is still denied
     * the switch simply stays off.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            MANAGE_OVERLAY_PERMISSION_CODE -> if (canDrawOverlays()) {
                FloatBallManager.instance.floatBallSwitch = true
                setChecked(floatSwitch, true)
            }
            USAGE_ACCESS_SETTINGS_PERMISSION_CODE -> if (UsageAccessHelp.instance.hasPermission(this)) {
                FloatBallManager.instance.userAccessSwitch = true
                setChecked(launcherOnlySwitch, true)
            }
        }
    }
}
