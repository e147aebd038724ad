/*
 * Shows one indeterminate ProgressBar centered in a given parent and removes it again. The helper
 * at the end sets one visibility on many views.
 */
package com.elmemex.base.baseclass

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * The loading spinner that BaseActivity and BaseFragment put over their content.
 */
internal class Loading {
    private var view: View? = null

    fun show(parent: ViewGroup?) {
        // Removes any earlier spinner first, so each Loading shows at most one. A null parent
        // therefore only clears.
        dismiss()
        parent ?: return
        view = ProgressBar(parent.context).apply { isIndeterminate = true }.also {
            parent.addView(it, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    fun dismiss() {
        // Removes the spinner from whatever parent holds it now, not necessarily the one passed to
        // show.
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
    }
}

/**
 * Null entries are skipped, so callers may pass views that are not found.
 */
internal fun setVisibility(visibility: Int, views: Array<out View?>) = views.forEach { it?.visibility = visibility }
