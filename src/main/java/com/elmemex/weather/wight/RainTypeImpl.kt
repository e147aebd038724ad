/*
 * Animates falling rain on a canvas passed in by the owning weather view. The first onDraw call
 * fills a list with 60 drops of random position, length, speed and alpha. Each later call clears
 * the canvas, paints the optional background, draws every drop as a slanted line and then moves
 * it. Drops are never removed, only moved back into view once they leave it.
 */
package com.elmemex.weather.wight

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable

class RainTypeImpl(
    context: Context,
    dynamicWeatherView: DynamicWeatherView
): BaseType(context, dynamicWeatherView) {


    var mBackground: Drawable? = null
        set(value) {
            field = value
            // Bounds follow the current width and height; generate sets them again in case the
            // size has changed since.
            field?.setBounds(0, 0, width, height)
        }

    private val mPaint by lazy { Paint() }
    private val mRains = mutableListOf<RainHolder>()

    private lateinit var r: RainHolder


    init {
        mPaint.isAntiAlias = true
        mPaint.color = Color.WHITE
        mPaint.strokeWidth = 5f
    }

    override fun generate() {
        mBackground?.setBounds(0, 0, width, height)
        for (i in 0..59) {
            val rain = RainHolder(
                x = getRandom(1, width),
                y = getRandom(1, height),
                length = getRandom(dp2px(12f), dp2px(25f)),
                speed = getRandom(dp2px(5f), dp2px(9f)),
                alpha = getRandom(20, 100)
            )
            mRains.add(rain)
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Drops are made on the first draw, so they use the view size at that moment.
        if (mRains.isEmpty()){
            generate()
        }
        clearCanvas(canvas)

        mBackground?.draw(canvas)
        for (i in mRains.indices) {
            r = mRains[i]
            mPaint.alpha = r.alpha
            // The line slants left by a tenth of its length, e.g. 2 px across for a 20 px drop,
            // which matches the sideways step applied below.
            canvas.drawLine(r.x.toFloat(), r.y.toFloat(), r.x-0.1f*r.length, (r.y +r.length).toFloat(), mPaint)
        }

        // move each drop and wrap it around once it leaves the view
        for (i in mRains.indices) {
            r = mRains[i]
            r.y += r.speed
            r.x -= (r.length*0.1f).toInt()
            if (r.y > height) {
                // Starting at minus its length puts the drop's lower end at the top edge, so it
                // slides in rather than popping into view.
                r.y = -r.length
            }
            // A drop that wraps to the right edge starts one length past the width, so only a
            // drop beyond that has left the view on the right.
            if (r.x < 0) {
                r.x = width + r.length
            } else if (r.x > width + r.length) {
                r.x = -r.length
            }
        }
    }

    private inner class RainHolder(
        internal var x: Int,
        internal var y: Int,
        internal var length: Int,
        internal var speed: Int,
        internal var alpha: Int
    )
}
