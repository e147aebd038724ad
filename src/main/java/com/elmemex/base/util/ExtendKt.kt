/*
 * Extension helpers that let activities, fragments and the application show short toasts and write
 * error-level log lines through LogUtils. Each toast posts its work to a Handler on the main
 * looper, so it can be called from any thread; the fragment versions read the context once, before
 * posting.
 */
package com.elmemex.base.util

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.support.v4.app.Fragment
import android.widget.Toast

/**
 * 在主线程中显示toast
 */
fun Activity.toast(msg: String) {
    Handler(mainLooper).post {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}

fun Activity.toast(resId: Int) {
    Handler(mainLooper).post {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    }
}

// A fragment that is no longer attached has no context, so its toast is dropped.
fun Fragment.toast(msg: String) {
    val context = context ?: return
    Handler(context.mainLooper).post {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}

fun Fragment.toast(msgID: Int) {
    val context = context ?: return
    Handler(context.mainLooper).post {
        Toast.makeText(context, msgID, Toast.LENGTH_SHORT).show()
    }
}

fun Context.lg(msg: String) {
    LogUtils.e(msg)
}

/**
 * Unlike the Context and Fragment versions, this one prefixes the activity's localClassName and
 * "-->" so the log line shows which screen wrote it.
 */
fun Activity.lg(msg: String) {
    LogUtils.e("$localClassName-->$msg")
}

fun Fragment.lg(msg: String) {
    LogUtils.e(msg)
}

fun Application.toast(msg: String) {
    Handler(mainLooper).post {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
