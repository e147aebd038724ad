/*
 * Fixed values: launcher package names compared as exact strings, and three text-to-speech
 * credentials. A launcher missing from the list is never treated as a home screen, so adding
 * support means adding its exact package name.
 */
package com.elmemex.weather.utils

object Constant {
    /**
     * Launcher packages; the float ball shows only while one of them is on top.
     */
    val SYSTEM_DESKTOP_PACKAGENAME: List<String> = listOf(
        "com.android.launcher",
        "com.android.launcher2",
        "com.android.launcher3",
        "com.google.android.launcher",
        "com.google.android.apps.nexuslauncher",
        "com.miui.home",
        "com.huawei.android.launcher",
        "com.bbk.launcher2",
        "com.oppo.launcher",
        "com.sec.android.app.launcher",
        "com.meizu.flyme.launcher",
        "com.lenovo.launcher",
        "net.oneplus.launcher",
        "com.zte.mifavor.launcher"
    )

    const val TTS_APP_ID = "YOUR_TTS_APP_ID"
    const val TTS_APP_KEY = "YOUR_TTS_APP_KEY"
    const val TTS_SECRET_KEY = "YOUR_TTS_SECRET_KEY"
}
