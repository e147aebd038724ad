/*
 * Supplies empty Bundles through a plain function type, so callers depend on `() -> Bundle`.
 */
package com.elmemex.weather.utils

import android.os.Bundle

internal object BundleProvider : () -> Bundle {
    /**
     * Each call creates a new Bundle, so callers never share one.
     */
    override fun invoke() = Bundle()
}
