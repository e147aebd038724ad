/*
 * Declares a single callback through which a view is handed an error.
 */
package com.elmemex.weather.presenter.iview

interface IBaseView {
    fun showError(e: Throwable)
}
