/*
 * Tracks whether any activity of the process is started, by counting lifecycle starts and stops.
 * Observers hear onForeground when the count goes from 0 to 1 and onBackground when it returns to
 * 0, each with the activity that caused it. Switching between two activities starts the new one
 * before stopping the old, so the count goes 1, 2, 1 and fires nothing. reset must run before
 * registration, as BaseApplication does.
 */
package com.elmemex.base.baseclass

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

object ForegroundObserver : Application.ActivityLifecycleCallbacks {

    interface Observer {
        fun onForeground(activity: Activity)
        fun onBackground(activity: Activity)
    }

    /**
     * The list iterates over a snapshot, so observers may add others during a callback.
     * addIfAbsent drops duplicates by equals.
     */
    private val observers = CopyOnWriteArrayList<Observer>()

    /**
     * Volatile so that isForeground reads from other threads see the latest count.
     */
    @Volatile
    private var startedCount = 0

    val isForeground: Boolean
        get() = startedCount > 0

    fun addObserver(o: Observer) {
        observers.addIfAbsent(o)
    }

    internal fun reset() {
        startedCount = 0
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        if (startedCount == 1) {
            observers.forEach { it.onForeground(activity) }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // A stop with no matching start is ignored, which keeps the count from going negative.
        if (startedCount == 0) return
        startedCount--
        if (startedCount == 0) {
            observers.forEach { it.onBackground(activity) }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
