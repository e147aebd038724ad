/*
 * Model for the extra settings items, plus the actions that open them. A BMW item opens url in
 * WebViewActivity. A miniprogram item asks WeChat through its SDK to launch the release build of
 * the named program.
 */
package com.elmemex.weather.setting

import android.content.Context
import android.content.Intent
import com.elmemex.base.BaseConstant
import com.elmemex.weather.ui.activity.WebViewActivity
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Extra items of the settings screen, as served by SettingLinkService.
 */
class SettingLinkConfig {
    var data: List<SettingItem>? = null

    /**
     * Every parameter has a default, so Kotlin also emits a no-arg constructor. A JSON reader that
     * uses it keeps status false and linkType BMW for any fields that are missing.
     */
    class SettingItem(
        var status: Boolean = false,
        var name: String? = null,
        var imageUrl: String? = null,
        var linkType: LinkType = LinkType.BMW,
        var url: String = ""
    ) {
        /**
         * Opens url in the in-app web view.
         */
        fun openBmw(context: Context) {
            context.startActivity(Intent(context, WebViewActivity::class.java).putExtra(WebViewActivity.URL_KEY, url))
        }

        /**
         * Opens url as a WeChat mini program: "userName" or "userName/path".
         */
        fun openMiniProgram() {
            val api = WXAPIFactory.createWXAPI(BaseConstant.application, WECHAT_APP_ID)
            val req = WXLaunchMiniProgram.Req()
            // Splits url at the first slash: "name/pages/x" gives userName "name" and path
            // "pages/x". Without a slash, the whole url is the userName and path stays unset.
            req.userName = url.substringBefore('/')
            if (url.contains('/')) {
                req.path = url.substringAfter('/')
            }
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
            api.sendReq(req)
        }
    }

    enum class LinkType {
        APK, BMW, miniprogram
    }

    companion object {
        const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
    }
}
