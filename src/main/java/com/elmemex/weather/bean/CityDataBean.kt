/*
 * Builds display names from one CSV row.
 */
package com.elmemex.weather.bean

/**
 * One row of a city CSV: id,country,province,city,county,latitude,longitude.
 */
class CityDataBean(
    var id: String?,
    var country: String?,
    var province: String?,
    var city: String?,
    var county: String?,
    var latitude: String?,
    var longitude: String?
) {
    val showCity: String?
        get() = if (!county.isNullOrEmpty()) county else city

    /**
     * Trims the parts, drops blank ones and keeps the first of any repeats before joining.
     * Province "A", city "A" and county "B" give "AB" here and "B, A" in showAddress.
     */
    val address: String
        get() = parts(province, city, county).joinToString("")

    val showAddress: String
        get() = parts(county, city, province).joinToString(", ")

    private fun parts(vararg names: String?): List<String> =
        names.filterNotNull().map { it.trim() }.filter { it.isNotEmpty() }.distinct()
}
