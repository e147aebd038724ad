/*
 * Stores the application instance in two static holders when the process starts. It then zeroes
 * the foreground counter and registers it for activity lifecycle callbacks, so that it counts
 * every activity start.
 */
package com.elmemex.base

import android.app.Application
import com.elmemex.base.baseclass.ForegroundObserver

open class BaseApplication : Application() {

    companion object {
        lateinit var application: BaseApplication
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        BaseConstant.application = this
        ForegroundObserver.reset()
        registerActivityLifecycleCallbacks(ForegroundObserver)
    }
}
