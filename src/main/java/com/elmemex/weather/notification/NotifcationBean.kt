/*
 * Holds the values a weather notification shows, empty or zero until set.
 */
package com.elmemex.weather.notification

class NotifcationBean {
    var srcId = 0
    var wendu = ""
    var wenduInterval = ""
    var weather = ""
    var air = ""
    var local = ""
}
