/*
 * Tags telling EventBusMsg receivers which city or background change happened.
 */
package com.elmemex.weather.utils

enum class MsgType{
    deleteCity, addCity, chooseCity, changeBackground
}
