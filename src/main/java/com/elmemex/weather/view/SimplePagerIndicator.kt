package com.elmemex.weather.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

/**
 * One dot per page of a ViewPager, the current page's dot highlighted.
 */
class SimplePagerIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val density = context.resources.displayMetrics.density
    private val radius = 3 * density
    private val gap = 8 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var viewPager: ViewPager? = null
    private var count = 0
    private var current = 0

    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            current = position
            invalidate()
        }
    }

    fun setViewPager(viewPager: ViewPager) {
        this.viewPager?.removeOnPageChangeListener(pageChangeListener)
        this.viewPager = viewPager
        viewPager.addOnPageChangeListener(pageChangeListener)
        notifyDataSetChanged()
    }

    /**
     * Re-reads the page count and the current page from the ViewPager.
     */
    fun notifyDataSetChanged() {
        count = viewPager?.adapter?.count ?: 0
        current = viewPager?.currentItem ?: 0
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dotsWidth = if (count > 0) count * 2 * radius + (count - 1) * gap else 0f
        val width = dotsWidth.toInt() + paddingLeft + paddingRight
        val height = (2 * radius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (count <= 0) return
        val dotsWidth = count * 2 * radius + (count - 1) * gap
        val contentWidth = width - paddingLeft - paddingRight
        var x = paddingLeft + (contentWidth - dotsWidth) / 2 + radius
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until count) {
            paint.color = if (i == current) Color.WHITE else UNSELECTED_COLOR
            canvas.drawCircle(x, y, radius, paint)
            x += 2 * radius + gap
        }
    }

    companion object {
        private val UNSELECTED_COLOR = Color.argb(128, 255, 255, 255)
    }
}
