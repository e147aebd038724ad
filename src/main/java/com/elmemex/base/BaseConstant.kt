/*
 * Process-wide holder for the application, the build flavor and a main-thread Handler. getString
 * and the lateinit application fail until BaseApplication.onCreate assigns them. isForeground
 * reads the shared ForegroundObserver count.
 */
package com.elmemex.base

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.elmemex.base.baseclass.ForegroundObserver
import com.elmemex.weather.BuildConfig

object BaseConstant {

    var channel: String = BuildConfig.FLAVOR

    lateinit var application: Application

    private var handler: Handler? = null

    val mainHandler: Handler
        get() {
            val looper = Looper.getMainLooper()
            // A process has only one main looper, so the first Handler built is reused on every
            // later read.
            return handler?.takeIf { it.looper == looper } ?: Handler(looper).also { handler = it }
        }

    fun isForeground(): Boolean = ForegroundObserver.isForeground

    fun getString(resId: Int): String = application.getString(resId)
}
