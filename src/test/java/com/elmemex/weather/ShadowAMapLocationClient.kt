/*
 * Replaces the AMap location client in Robolectric. It keeps the listener the app sets and, on
 * startLocation, posts the shared fix to the main looper, so the app receives it on the next
 * looper run. onDestroy drops the listener, so a post still pending delivers nothing.
 */
package com.elmemex.weather

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's location fix is part of the host: this shadow hands the listener the fix a test sets,
 * unless the client has been destroyed first.
 */
@Implements(AMapLocationClient::class)
class ShadowAMapLocationClient {
    private var listener: AMapLocationListener? = null

    @Implementation
    fun __constructor__(context: Context) {
    }

    @Implementation
    fun setLocationListener(listener: AMapLocationListener) {
        this.listener = listener
    }

    @Implementation
    fun setLocationOption(option: AMapLocationClientOption) {
    }

    @Implementation
    fun startLocation() {
        // A null fix is delivered as null, which tests use to make the location fail.
        Handler(Looper.getMainLooper()).post { listener?.onLocationChanged(fix) }
    }

    @Implementation
    fun stopLocation() {
    }

    @Implementation
    fun onDestroy() {
        listener = null
    }

    companion object {
        /**
         * Shared by all tests; Pages.reset restores this Hangzhou fix.
         */
        var fix: AMapLocation? = fix(30.2741, 120.1551, "杭州市")

        fun fix(latitude: Double, longitude: Double, city: String) = AMapLocation("gps").apply {
            this.latitude = latitude
            this.longitude = longitude
            this.city = city
            address = "浙江省$city"
            // An error code of 0 marks the fix as successful.
            errorCode = 0
        }
    }
}
