/*
 * Shows a two-button confirmation dialog whose message and button labels are staged through the
 * companion Builder before the dialog exists. The setters write companion-level fields, and the
 * instance fields copy those values when builder() constructs the dialog, so the setters must be
 * called before builder(). Staged values are never cleared, so later dialogs reuse them unless
 * they are set again. Views are bound in onCreate, and each button runs its optional listener and
 * then dismisses the dialog.
 */
package com.elmemex.weather.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.elmemex.weather.R

class MyAlertDialog private constructor(context: Context, themResId: Int) : Dialog(context, themResId) {
    /**
     * These three fields are copied from the companion at construction, so calling a Builder
     * setter afterwards does not change an already built dialog.
     */
    private var yesButtonText: String? = yesText
    private var noButtonText: String? = noText
    private var messageText: String? = message
    /**
     * The click handlers read yesListener and noListener at tap time, so they can be assigned any
     * time after builder() returns.
     */
    var yesListener: AlertOnClickListen? = null
    var noListener: AlertOnClickListen? = null

    companion object Builder {

        private var message: String? = null
        private var yesText: String? = null
        private var noText: String? = null

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun setYesText(text: String): Builder {
            yesText = text
            return this
        }

        fun setNoText(text: String): Builder {
            noText = text
            return this
        }

        /**
         * themResId is passed straight to Dialog, and it defaults to 0 when omitted.
         */
        fun builder(context: Context, themResId: Int = 0): MyAlertDialog {
            return MyAlertDialog(context, themResId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_alert)
        initView()

    }

    private fun initView() {
        //设置内容
        if (!messageText.isNullOrEmpty()) {
            // A null or empty message leaves whatever text the layout already holds.
            findViewById<TextView>(R.id.messageAlert).text = messageText
        }
        //设置按钮内容
        findViewById<Button>(R.id.yesAlert).text = if (!yesButtonText.isNullOrEmpty()) yesButtonText else "是"
        // An unset or empty label on either button falls back to a fixed default string.
        findViewById<Button>(R.id.noAlert).text = if (!noButtonText.isNullOrEmpty()) noButtonText else "否"
        //添加监听器
        findViewById<Button>(R.id.yesAlert).setOnClickListener {
            if (yesListener != null) yesListener?.alertOnClickListener()
            // The dialog dismisses whether or not a listener is set, so every tap on either button
            // closes it.
            dismiss()
        }
        findViewById<Button>(R.id.noAlert).setOnClickListener {
            if (noListener != null) noListener?.alertOnClickListener()
            dismiss()
        }
    }

    interface AlertOnClickListen {
        fun alertOnClickListener()
    }
}
