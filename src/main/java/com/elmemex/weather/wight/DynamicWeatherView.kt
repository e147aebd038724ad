/*
 * Hosts one BaseType and redraws it on each animation frame. setType starts the frame loop, and a
 * size change asks the type to lay itself out again.
 */
package com.elmemex.weather.wight

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * Draws the current BaseType every frame while it is shown.
 */
class DynamicWeatherView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private var weatherType: BaseType? = null

    fun setType(type: BaseType) {
        weatherType = type
        postInvalidateOnAnimation()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        weatherType?.generate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val type = weatherType ?: return
        type.onDraw(canvas)
        // The loop stops once the view is no longer shown; a later setType or invalidate starts it
        // again.
        if (isShown) {
            postInvalidateOnAnimation()
        }
    }
}
