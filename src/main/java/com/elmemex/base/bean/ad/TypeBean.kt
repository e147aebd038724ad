package com.elmemex.base.bean.ad

/**
 * Wraps the incentive_video ad setting, which stays null until set.
 */
class TypeBean {
    var incentive_video: AD? = null
}
