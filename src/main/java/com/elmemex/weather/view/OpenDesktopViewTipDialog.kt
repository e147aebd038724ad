/*
 * Shows a tip dialog that the user cannot cancel, with two buttons whose click handlers come from
 * openOnClick and noOpenOnClick as they stand when onCreate runs. Both must be assigned before the
 * dialog is first shown, and the dialog never dismisses itself on click.
 */
package com.elmemex.weather.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.elmemex.weather.R

class OpenDesktopViewTipDialog(mContext: Context, themeResId: Int = R.style.MyDialog) : Dialog(mContext, themeResId) {

    var openOnClick: View.OnClickListener? = null
    var noOpenOnClick: View.OnClickListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_open_desktop_view_tips_weather)
        setCancelable(false)
        findViewById<Button>(R.id.open).setOnClickListener(openOnClick)
        findViewById<Button>(R.id.noOpen).setOnClickListener(noOpenOnClick)
    }

}
