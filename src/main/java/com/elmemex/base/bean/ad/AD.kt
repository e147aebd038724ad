/*
 * One ad setting. ad_origin stays a raw string and is never converted to AdOrigin here.
 */
package com.elmemex.base.bean.ad

class AD {
    var status: Boolean = false
    var ad_origin: String = ""
    var ad_percent: String = ""

    enum class AdOrigin {
        toutiao, gdt
    }
}
