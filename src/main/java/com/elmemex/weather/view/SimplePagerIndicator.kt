/*
 * Shows a ViewPager's current page title as text and draws one dot per page beneath it.
 * setViewPager attaches a page listener and calls notifyDataSetChanged, which caches the page
 * count and current page. onPageSelected then updates only the current page. Both paths refresh
 * the title and redraw. onDraw centers the dots horizontally, using the same width that sets
 * minWidth.
 */
package com.elmemex.weather.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.support.v7.widget.AppCompatTextView
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity

/**
 * The current page's title (the adapter's getPageTitle) over one dot per page of a ViewPager,
 * the current page's dot highlighted.
 */
class SimplePagerIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private val density = context.resources.displayMetrics.density
    /**
     * Dot radius and spacing are 3dp and 8dp; at density 2 they are 6 px and 16 px.
     */
    private val radius = 3 * density
    private val gap = 8 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var viewPager: ViewPager? = null
    private var count = 0
    private var current = 0

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        // the dots are drawn in the bottom padding
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom + (4 * radius).toInt())
    }

    /**
     * Kept as one object so setViewPager can detach it from a previous pager before attaching it
     * to the next.
     */
    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            current = position
            showTitle()
        }
    }

    fun setViewPager(viewPager: ViewPager) {
        // Detaching first stops page changes on the old pager from moving this indicator.
        this.viewPager?.removeOnPageChangeListener(pageChangeListener)
        this.viewPager = viewPager
        viewPager.addOnPageChangeListener(pageChangeListener)
        notifyDataSetChanged()
    }

    /**
     * Re-reads the page count, the current page and its title from the ViewPager.
     */
    fun notifyDataSetChanged() {
        count = viewPager?.adapter?.count ?: 0
        current = viewPager?.currentItem ?: 0
        // minWidth keeps every dot inside the view: 3 pages at density 2 need 3·12 + 2·16 = 68 px.
        minWidth = dotsWidth().toInt()
        showTitle()
    }

    private fun showTitle() {
        // The bound check leaves the text empty when the adapter has no pages or there is no
        // pager.
        text = if (current < count) viewPager?.adapter?.getPageTitle(current) else null
        invalidate()
    }

    private fun dotsWidth() = if (count > 0) count * 2 * radius + (count - 1) * gap else 0f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (count <= 0) return
        val contentWidth = width - paddingLeft - paddingRight
        // x starts at the center of the first dot, so the row of dots is centered in the content
        // width.
        var x = paddingLeft + (contentWidth - dotsWidth()) / 2 + radius
        // Dots sit halfway down the bottom padding that init enlarged by four radii.
        val y = height - paddingBottom / 2f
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
