/*
 * Answers two usage-access questions through one instance built lazily on first use: which package
 * was used last within the past minute, and whether this app's usage-stats app op is allowed.
 * Either answer falls back to "" or false when the system service is unavailable.
 */
package com.elmemex.weather.utils

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process

/**
 * Reads which app is on top through the usage-access permission.
 */
class UsageAccessHelp private constructor() {

    /**
     * Package of the app used most recently in the last minute, or "" when none is known.
     */
    fun getTopAppName(context: Context): String {
        val manager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return ""
        val now = System.currentTimeMillis()
        val stats = manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 60 * 1000, now)
        // maxByOrNull gives null for a null or empty list, so a minute with no usage stats yields
        // "".
        return stats?.maxByOrNull { it.lastTimeUsed }?.packageName ?: ""
    }

    fun hasPermission(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: return false
        val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        // Only MODE_ALLOWED counts as granted; every other mode answers false.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    companion object {
        val instance: UsageAccessHelp by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { UsageAccessHelp() }
    }
}
