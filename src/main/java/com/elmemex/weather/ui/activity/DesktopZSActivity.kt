package com.elmemex.weather.ui.activity

/**
 * Request codes are distinct so each settings result can be told apart.
 */
val MANAGE_OVERLAY_PERMISSION_CODE = 101
val USAGE_ACCESS_SETTINGS_PERMISSION_CODE = 102
