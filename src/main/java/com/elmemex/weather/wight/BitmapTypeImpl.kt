/*
 * Draws an animated weather background: a drawable chosen from the sky string plus up to five
 * drifting cloud bitmaps. Assigning sky calls generate(). The first time the view has a nonzero
 * size, generate() creates the clouds, and then setBackgroundAndBitmap() picks the background and
 * how many clouds to show. When that count changes, the clouds are moved to fixed starting spots.
 * Each onDraw paints the background and the visible clouds, then shifts every cloud one pixel so
 * it bounces between the view's left and right edges. State is shared across calls through count,
 * preCount and the clouds list.
 */
package com.elmemex.weather.wight

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import com.elmemex.weather.R

class BitmapTypeImpl(context: Context?, dynamicWeatherView: DynamicWeatherView) : BaseType(context, dynamicWeatherView) {

    private val paint: Paint by lazy {
        Paint().apply { isAntiAlias = true }
    }

    /**
     * Number of cloud bitmaps drawn.
     */
    private var count: Int = 0
    /**
     * Count at the last layout; clouds are repositioned only when it changes.
     */
    private var preCount = 0

    /**
     * Holds one cloud: its position in view pixels, its bitmap, and isAdd, which sets its
     * direction (true moves it right one pixel per onDraw, false moves it left).
     */
    inner class BitmapHolder {
        var x = 0f
        var y = 0f
        var bitmap: Bitmap? = null
        var isAdd: Boolean = false
    }

    /**
     * The list is filled once with five holders and never cleared, so the first nonzero size fixes
     * the set of clouds.
     */
    private val clouds: ArrayList<BitmapHolder> by lazy { ArrayList<BitmapHolder>() }

    /**
     * The setter sizes the drawable to the current view size; generate() sets the bounds again
     * afterwards, so a later size change is also applied.
     */
    var mBackground: Drawable? = null
        set(value) {
            field = value
            field?.setBounds(0, 0, width, height)
        }

    override fun onDraw(canvas: Canvas?) {
        if (canvas != null) {

            clearCanvas(canvas)

            mBackground?.draw(canvas)

            // Only the first count clouds are drawn, and the size check keeps the index within the
            // list.
            for (i in 0 until count) {

                if (clouds.size > i) {
                    val b = clouds[i]
                    val bitmap = b.bitmap
                    bitmap?.let {
                        canvas.drawBitmap(it, b.x, b.y, paint)
                    }
                }
            }

            // Movement happens after drawing and applies to every cloud, drawn or not. With width
            // 1080 and a 300 px bitmap, a cloud at x 781 has its right edge at 1081, so it turns
            // left and moves to 780. A cloud at x -1 turns right and moves to 0.
            clouds.forEach {

                if (it.x + (it.bitmap?.width ?: 0) > width) {
                    it.isAdd = false
                } else if (it.x < 0) {
                    it.isAdd = true
                }

                if (it.isAdd) {
                    it.x += 1
                } else {
                    it.x -= 1
                }
            }
        }
    }

    override fun generate() {

        // Clouds are created only once and only after both sides are nonzero; before that,
        // assigning sky just stores the value, because setBackgroundAndBitmap also returns early.
        if (clouds.isEmpty() && width != 0 && height != 0) {

            clouds.add(BitmapHolder().apply {
                x = getRandom(0, width)
                bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.yun1)
            })

            clouds.add(BitmapHolder().apply {
                x = getRandom(0, width)
                bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.yun1)
            })

            clouds.add(BitmapHolder().apply {
                x = getRandom(0, width)
                bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.yun1)
            })

            clouds.add(BitmapHolder().apply {
                x = getRandom(0, width)
                bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.yun1)

            })

            clouds.add(BitmapHolder().apply {
                x = getRandom(0, width)
                bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.yun1)
            })
            // Clouds at even indices start moving right and those at odd indices move left, from
            // random x positions with y 0. The fixed layouts below overwrite these values whenever
            // count changes to 4 or 5.
            clouds.forEachIndexed { i, b ->
                b.isAdd = i % 2 == 0
            }
        }

        setBackgroundAndBitmap()

        mBackground?.setBounds(0, 0, width, height)

    }

    /**
     * Maps the sky string to a background drawable and a cloud count. A null or unknown value
     * leaves both unchanged but still runs the layout check.
     */
    private fun setBackgroundAndBitmap() {
        if (width == 0 || height == 0) {
            return
        }
        when (sky) {
            "SNOW" -> {
                mBackground = ContextCompat.getDrawable(context, R.drawable.snow_background)
                // For SNOW, HAZE and WIND, a count that is already 0 returns here and skips both
                // the layout and the preCount update.
                if (this.count == 0) {
                    return
                }
                if (width != 0 || height != 0) {
                    count = 0
                }
            }
            "CLOUDY" -> {
                mBackground = ContextCompat.getDrawable(context, R.drawable.overcast_background)
                if (width != 0 || height != 0) {
                    count = 5
                }
            }
            "CLEAR_DAY" -> {
                mBackground = ContextCompat.getDrawable(context, R.drawable.sun_day_background)
                if (width != 0 || height != 0) {
                    count = 4
                }
            }
            "CLEAR_NIGHT" -> {
                mBackground = ContextCompat.getDrawable(context, R.drawable.sun_night_background)
                if (width != 0 || height != 0) {
                    count = 0
                }
            }
            "PARTLY_CLOUDY_DAY" -> {
                mBackground = ContextCompat.getDrawable(context, R.drawable.cloudy_day_background)
                if (width != 0 || height != 0) {
                    count = 5
                }
            }
            "PARTLY_CLOUDY_NIGHT" -> {
                mBackground = ContextCompat.getDrawable(context, R.drawable.cloudy_night_background)
                if (width != 0 || height != 0) {
                    count = 5
                }
            }
            "HAZE" -> {
                mBackground = ContextCompat.getDrawable(context, R.drawable.haze_background)
                if (this.count == 0) {
                    return
                }
                if (width != 0 || height != 0) {
                    count = 0
                }

            }
            "WIND" -> {
                mBackground = ContextCompat.getDrawable(context, R.drawable.win_background)
                if (this.count == 0) {
                    return
                }
                if (width != 0 || height != 0) {
                    count = 0
                }
            }
        }
        // Starting spots are fractions of the height plus offsets from the edges. For example,
        // with height 1920, width 1080 and a 300 px bitmap, cloud 0 sits at y 384, x 730, and
        // cloud 4 at y 768, x 570. A change to 0 needs no layout because no clouds are drawn.
        if (this.count != preCount) {
            if (count == 5) {
                clouds.forEachIndexed { i, b ->
                    when (i) {
                        0 -> {
                            b.isAdd = false
                            b.y = height * 0.2f
                            b.x = width.toFloat() - (b.bitmap?.width ?: 0) - 50
                        }
                        1 -> {
                            b.isAdd = false
                            b.y = height * 0.2f
                            // Cloud 1 starts 20 px past the right edge, so its first onDraw keeps
                            // it moving left.
                            b.x = width.toFloat() - (b.bitmap?.width ?: 0) + 20
                        }
                        2 -> {
                            b.isAdd = true
                            b.y = height * 0.3f
                            // Clouds on the left start partly off screen: a 300 px bitmap gives x
                            // -60 here and x -240 for cloud 3.
                            b.x = -(b.bitmap?.width ?: 0) * 0.2f
                        }
                        3 -> {
                            b.isAdd = true
                            b.y = height * 0.3f
                            b.x = -(b.bitmap?.width ?: 0) * 0.8f
                        }
                        4 -> {
                            b.isAdd = true
                            b.y = height * 0.4f
                            b.x = width / 2.0f + 30
                        }
                    }
                }
            } else if (count == 4) {
                clouds.forEachIndexed { i, b ->
                    when (i) {
                        0 -> {
                            b.isAdd = false
                            b.y = height * 0.2f
                            b.x = width.toFloat() - (b.bitmap?.width ?: 0) - 20
                        }
                        1 -> {
                            b.isAdd = false
                            b.y = height * 0.2f
                            b.x = width.toFloat() - (b.bitmap?.width ?: 0) + 20
                        }
                        2 -> {
                            b.isAdd = true
                            b.y = height * 0.3f
                            b.x = -(b.bitmap?.width ?: 0) * 0.2f
                        }
                        3 -> {
                            b.isAdd = true
                            b.y = height * 0.3f
                            b.x = -(b.bitmap?.width ?: 0) * 0.8f
                        }
                    }
                }
            }
        }
        preCount = count
    }

    /**
     * Every assignment, even of the same value, reloads the background drawable through
     * generate(); the clouds are repositioned only if the resulting count differs from preCount.
     */
    var sky: String? = null
        set(value) {
            field = value
            generate()
        }
}
