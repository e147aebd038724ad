/*
 * Carries a MsgType tag, an untyped payload and a lazily created Bundle.
 */
package com.elmemex.weather.utils

import android.os.Bundle

class EventBusMsg {
    var type:MsgType?=null
    var data:Any? = null
    val bundle: Bundle by lazy { Bundle() }
}
