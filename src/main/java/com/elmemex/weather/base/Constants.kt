package com.elmemex.weather.base

/**
 * SharedPreferences key of the saved city list (JSON of CityBean).
 */
const val CITYS_INFO = "citys_info"

/**
 * cityCode of the located city, also the SharedPreferences key of its cached weather.
 */
const val LOCATION_CODE = "location_code"

/**
 * Hot cities shown on the choose-city screen; each name appears in the Chinese city CSV.
 */
val HOT_CITY: ArrayList<Any> = arrayListOf(
    "北京", "上海", "广州", "深圳", "杭州", "成都",
    "武汉", "南京", "重庆", "西安", "天津", "苏州"
)
