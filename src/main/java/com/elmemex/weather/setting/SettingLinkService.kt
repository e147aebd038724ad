/*
 * Retrofit interface with one GET request that sends the package name, channel and version as
 * query parameters and emits the parsed config as an RxJava Observable.
 */
package com.elmemex.weather.setting

import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface SettingLinkService {
    @GET("/ytkapplicaton/angetTuiJianList")
    fun getSettingConfig(@Query("name") packName: String, @Query("channel") channel: String, @Query("version") version: String): Observable<SettingLinkConfig>
}
