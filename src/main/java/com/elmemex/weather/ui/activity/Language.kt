/*
 * Lists the two languages the app switches between: Chinese and English.
 */
package com.elmemex.weather.ui.activity

enum class Language {
    zh_CN, en_US
}
