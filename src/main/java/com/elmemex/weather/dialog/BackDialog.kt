/*
 * Dialog that asks whether to leave.
 */
package com.elmemex.weather.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import com.elmemex.weather.R

/**
 * Asks whether to leave the app; yes finishes the activity, no closes the dialog.
 */
class BackDialog(private val activity: Activity) : Dialog(activity, R.style.MyDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_back)
        findViewById<Button>(R.id.backYes).setOnClickListener {
            // Closes the dialog before finishing, so its window is not left attached to a
            // finishing activity.
            dismiss()
            activity.finish()
        }
        findViewById<Button>(R.id.backNo).setOnClickListener {
            dismiss()
        }
    }
}
