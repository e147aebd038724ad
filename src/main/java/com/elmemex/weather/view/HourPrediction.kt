/*
 * Draws a wide hourly forecast chart: a temperature line over vertical guide lines, a weather icon
 * and sky text per hour, an air-quality row, a wind row with dots, and time labels. Hours come in
 * through the add methods, which redraw the view. onMeasure sizes the view for 24 columns, and
 * onDraw places everything on lazily computed y positions. Those positions are scaled from a
 * 1080-pixel-wide layout to the screen width. While attached, the view listens on EventBus for
 * text size changes and applies them to both text paints.
 */
package com.elmemex.weather.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View

import com.elmemex.base.util.DeviceUtils
import com.elmemex.weather.R
import com.elmemex.weather.bean.HourlyBean
import com.elmemex.weather.ui.AbstractHomeActivity
import com.elmemex.weather.utils.codeToWeatherImageId
import com.elmemex.weather.utils.wenDuToCelsius

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HourPrediction @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : View(context, attributeSet) {

    /**
     * Hours in insertion order; a bean's index is its chart column, and duplicates are kept.
     */
    private val hourlyPredictionData by lazy {
        arrayListOf<HourlyBean>()
    }

    fun addHourlyData(hourly: HourlyBean) {
        hourlyPredictionData.add(hourly)
        invalidate()
    }

    fun addAllHourlyData(hourlys: Collection<HourlyBean>) {
        hourlyPredictionData.addAll(hourlys)
        invalidate()
    }

    /**
     * Unlike the add methods it does not call invalidate, so the screen changes only on the next
     * redraw.
     */
    fun cleanHourlyData() {
        hourlyPredictionData.clear()
    }
    
    /**
     * Holds a color resource id, not a color value; the setter resolves it once for each of the
     * five paints.
     */
    var textColor: Int = R.color.default_text_color
        set(value) {
            field = value
            linePaint.color = ContextCompat.getColor(context, textColor)
            textPaint.color = ContextCompat.getColor(context, textColor)
            curvePaint.color = ContextCompat.getColor(context, textColor)
            smallTextPaint.color = ContextCompat.getColor(context, textColor)
            circularPaint.color = ContextCompat.getColor(context, textColor)
        }

    /**
     * Read once; getFitSize scales every size by screenWidth / 1080, so on a 720-pixel-wide screen
     * a size of 90 becomes 60.
     */
    private val screenWidth: Int by lazy {
        DeviceUtils.getScreenWidth(context)
    }

    private val linePaint: Paint by lazy { Paint() }

    private val textPaint: Paint by lazy { Paint() }

    private val curvePaint: Paint by lazy { Paint() }

    private val smallTextPaint: Paint by lazy { Paint() }

    private val circularPaint: Paint by lazy { Paint() }

    /**
     * One scratch Rect shared by every getTextBounds call; each call overwrites it, so read it
     * right after the call that filled it.
     */
    private val textBounds = Rect()
    /**
     * Measured from a "T" on first access, after init has set the text size; later size changes do
     * not update this cached value.
     */
    private val smallTextHeight by lazy {
        smallTextPaint.getTextBounds("T", 0, 1, textBounds)
        textBounds.height().toFloat()
    }
    private val textHeight by lazy {
        textPaint.getTextBounds("T", 0, 1, textBounds)
        textBounds.height().toFloat()
    }

    private val curvePath by lazy { Path() }
    private val verticalLineHeight by lazy {
        getFitSize(dp2px(107)) + chartTextHeight
    }

    private val verticalLineFirstX by lazy {
        getFitSize(dp2px(57))
    }
    private val verticalLineStartY by lazy {
        getFitSize(dp2px(9))
    }
    private val verticalLineEndY by lazy {
        verticalLineStartY + verticalLineHeight
    }
    private val horizontalLineStartX by lazy {
        getFitSize(dp2px(44))
    }
    private val firstHorizontalLineY by lazy {
        // Equals verticalLineEndY + verticalLineStartY, leaving the same gap below the vertical
        // lines as above them.
        verticalLineHeight + verticalLineStartY * 2
    }
    private val speedLineStartY by lazy {//风速的Horizontal走势点
        firstHorizontalLineY + getFitSize(dp2px(54))
    }
    private val speedTextDesY by lazy {//风速的走势文本位置
        speedLineStartY + getFitSize(dp2px(8))
    }

    private val dateTimeY by lazy {//日期
        speedTextDesY + getFitSize(dp2px(11))
    }
    private val totalHeight by lazy {
        // Bottom of the lowest text row; onMeasure uses it as the view height.
        dateTimeY + getFitSize(dp2px(11)) + textHeight + smallTextHeight
    }
    private val iconSize by lazy {
        hourlyWidthAvg * 0.4f
    }
    private val iconY by lazy {
        // The bracketed term equals verticalLineStartY, so this works out to verticalLineEndY -
        // iconSize - chartTextHeight, with the icon just above the sky text band.
        firstHorizontalLineY - iconSize - (firstHorizontalLineY - verticalLineEndY) - chartTextHeight
    }
    private val skyPaddingTop by lazy {
        getFitSize(dp2px(10))
    }
    private val skyY by lazy {
        // Text is drawn from its baseline, and here the paddings cancel out: skyY equals
        // verticalLineEndY, so sky text sits on the lower ends of the vertical lines.
        iconY + skyPaddingTop + iconSize + textHeight
    }
    private val chartTextHeight by lazy {
        textHeight + skyPaddingTop
    }

    /**
     * Width of one hour column; the icon is 40% of it, so 60 gives 24.
     */
    private val hourlyWidthAvg by lazy {
        getFitSize(dp2px(60))
    }

    private val curveMarginTop by lazy { getFitSize(dp2px(18)) }
    /**
     * Keeps room for the icon and sky text, so the lowest curve point stays above the icon.
     */
    private val curveMarginBottom by lazy {
        getFitSize(dp2px(13)) + iconSize + chartTextHeight
    }
    /**
     * Lazy like the sizes it reaches, so the text heights are measured once the init block below
     * has set the paints' text sizes.
     */
    private val curveHeight by lazy { (verticalLineHeight - curveMarginTop) - curveMarginBottom }
    /**
     * The y of the lowest temperature; higher temperatures are drawn up to curveHeight above it.
     */
    private val curveEndY by lazy {
        verticalLineStartY + verticalLineHeight - curveMarginBottom
    }
    private val aqiTextTopMargin by lazy { firstHorizontalLineY + getFitSize(dp2px(23)) }

    /**
     * In raw pixels, not scaled by getFitSize.
     */
    private val circularRadius = 8f
    private var avgTemperature: Float = 0f

    /**
     * Text sizes are the scaled sp size plus AbstractHomeActivity.saveTextSizeRelative; later
     * changes arrive through textSizeChange.
     */
    init {
        linePaint.apply {
            color = ContextCompat.getColor(context, textColor)
            strokeWidth = getFitSize(dp2px(1))
            isAntiAlias = true
        }
        textPaint.apply {
            color = ContextCompat.getColor(context, textColor)
            textSize = getFitSize(toSp(13f)) + AbstractHomeActivity.saveTextSizeRelative
            isAntiAlias = true
        }
        curvePaint.apply {
            color = ContextCompat.getColor(context, textColor)
            style = Paint.Style.STROKE
            isAntiAlias = true
        }
        smallTextPaint.apply {
            color = ContextCompat.getColor(context, textColor)
            textSize = getFitSize(toSp(9f)) + AbstractHomeActivity.saveTextSizeRelative
            isAntiAlias = true
        }
        circularPaint.apply {
            style = Paint.Style.FILL
            color = ContextCompat.getColor(context, textColor)
            isAntiAlias = true
        }
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The width is always 24 columns plus the left offset and a 20-pixel margin, whatever the
        // measure spec or list size.
        setMeasuredDimension(verticalLineFirstX.toInt() + 20 + hourlyWidthAvg.toInt() * 24, totalHeight.toInt())
        var avgValue = 0.0
        var count = 0
        hourlyPredictionData.forEach {
            it.temperature?.let {
                avgValue += it
                count++
            }
        }
        // With no temperatures, count is 0 and the division gives NaN.
        avgTemperature = (avgValue / count).toFloat()
    }

    override fun onDraw(canvas: Canvas?) {
        // Reset first so segments from the previous draw do not add up in the reused Path.
        curvePath.reset()
        super.onDraw(canvas)

        val minTemperature: Double by lazy {
            // A null temperature maps to the sentinel key and wins minByOrNull, and likewise
            // maxByOrNull below, so an empty list or any hour without a temperature gives a
            // sentinel and nothing is drawn.
            hourlyPredictionData.minByOrNull { it.temperature ?: -1000.0 }?.temperature ?: -1000.0
        }
        val maxTemperature: Double by lazy {
            hourlyPredictionData.maxByOrNull { it.temperature ?: 1000.0 }?.temperature ?: 1000.0
        }
        val temperatureHeight = maxTemperature - minTemperature

        if (minTemperature == -1000.0 || maxTemperature == 1000.0) {
            return
        }

        //最高温度
        val textStartX = dp2px(14)
        // Rounded like every other temperature: 23.6 becomes 24 and -2.7 becomes -3.
        canvas?.drawText("${wenDuToCelsius(maxTemperature, false)}°", textStartX, dp2px(29), textPaint)
        //最低温度
        canvas?.drawText("${wenDuToCelsius(minTemperature, false)}°", textStartX, dp2px(73), textPaint)
        //天气空气质量分割线
        canvas?.drawLine(horizontalLineStartX, firstHorizontalLineY, (width - 20).toFloat(), firstHorizontalLineY, linePaint)
        //风向填充的线
        canvas?.drawLine(horizontalLineStartX, speedLineStartY, (width - 20).toFloat(), speedLineStartY, linePaint)
        //空气质量
        val aqiDes = context.resources.getString(R.string.atmosphere)
        // Air-quality label on the baseline of the per-hour air-quality values.
        canvas?.drawText(aqiDes, textStartX, aqiTextTopMargin, textPaint)
        //风向
        val speedDes = context.resources.getString(R.string.windPower)
        textPaint.getTextBounds(speedDes, 0, speedDes.length, textBounds)
        // Baseline half a text height below the wind line, so the label sits vertically centered
        // on it.
        canvas?.drawText(speedDes, textStartX, speedLineStartY + textBounds.height().toFloat() / 2, textPaint)

        hourlyPredictionData.forEachIndexed { index, hourlyBean ->
            val startX = verticalLineFirstX + hourlyWidthAvg * index
            // Past the early return above, every hour here has a temperature, so all hours get a
            // line and a curve point.
            val startY = verticalLineStartY
            val endX = verticalLineFirstX + hourlyWidthAvg * index
            val endY = verticalLineEndY
            /**
             * 绘制竖线
             */
            canvas?.drawLine(startX, startY, endX, endY, linePaint)
            hourlyBean.temperature?.let {
                val startXLine = verticalLineFirstX + hourlyWidthAvg * index
                // Maps temperature onto the curve band: the minimum lands on curveEndY and the
                // maximum on curveEndY - curveHeight; for min 10 and max 20, a reading of 15 sits
                // halfway up. When every hour has the same temperature, all sit on curveEndY.
                val endYLine = curveEndY - (if (temperatureHeight == 0.0) 0.0 else curveHeight / temperatureHeight * (it - minTemperature)).toFloat()
                val temperatureDes = hourlyBean.temperatureDes
                // The label is centered on the column line, with its baseline one text height plus
                // one scaled pixel above the point.
                smallTextPaint.getTextBounds(temperatureDes, 0, temperatureDes.length, textBounds)
                /**
                 * 绘制温度
                 */
                canvas?.drawText(temperatureDes, startXLine - textBounds.width() / 2, endYLine - textBounds.height() - getFitSize(dp2px(1)), smallTextPaint)
                // Straight segments from the first hour's point to each next point, drawn later in
                // one drawPath.
                if (index == 0) {
                    curvePath.moveTo(startXLine, endYLine)
                } else {
                    curvePath.lineTo(startXLine, endYLine)
                }

                // Icon and sky text fill the space between this line and the next, so the last
                // hour, which has no next line, gets none.
                if (index < hourlyPredictionData.size - 1) {
                    /**
                     * 绘制天气icon
                     */
                    val temp = BitmapFactory.decodeResource(context.resources, codeToWeatherImageId(hourlyBean.sky))
                    val bitmap = zoomImg(temp, iconSize.toInt(), iconSize.toInt())
                    // Centers the icon in the column; a 60-wide column and a 24 icon give an
                    // offset of 18.
                    val iconStartX = startXLine + (hourlyWidthAvg - iconSize) / 2
                    canvas?.drawBitmap(bitmap, iconStartX, iconY, curvePaint)

                    /**
                     * 绘制天气描述
                     */
                    val skyDes = hourlyBean.skyDes
                    textPaint.getTextBounds(skyDes, 0, skyDes.length, textBounds)
                    val skyDesX = startXLine + (hourlyWidthAvg - textBounds.width()) / 2
                    canvas?.drawText(skyDes, skyDesX, skyY, textPaint)
                }

                /**
                 * 绘制空气质量
                 */
                textPaint.getTextBounds(hourlyBean.aqiDes, 0, hourlyBean.aqiDes.length, textBounds)
                // Air-quality value centered on the hour's vertical line.
                canvas?.drawText(hourlyBean.aqiDes, startXLine - textBounds.width().toFloat() / 2, aqiTextTopMargin, textPaint)

                /**
                 * 绘制时间
                 */
                val dateDes = hourlyBean.dateTimeDes
                textPaint.getTextBounds(dateDes, 0, dateDes.length, textBounds)
                // Baseline is one text height plus smallTextHeight below dateTimeY, leaving room
                // under the wind values.
                canvas?.drawText(dateDes, startXLine - textBounds.width().toFloat() / 2, dateTimeY + textBounds.height() + smallTextHeight, textPaint)

                /**
                 * 绘制风速走势图
                 */
                val speedPointDes = hourlyBean.speedDes
                // Wind dot on the wind line, with its value centered below it.
                canvas?.drawCircle(startXLine, speedLineStartY, circularRadius, circularPaint)
                smallTextPaint.getTextBounds(speedPointDes, 0, speedPointDes.length, textBounds)
                canvas?.drawText(speedPointDes, startXLine - textBounds.width().toFloat() / 2, speedTextDesY + textBounds.height(), smallTextPaint)
            }
        }


        // Drawn last, so the curve lies over the text and icons.
        canvas?.drawPath(curvePath, curvePaint)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Subscribed while attached, so a view attached again after a detach gets the events
        // again; the check avoids registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Pairs with the register in onAttachedToWindow, so a detached view gets no events.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread, where changing paints and calling invalidate is allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun textSizeChange(changeSize: AbstractHomeActivity.TextSizeChange) {
        setTextViewChange(changeSize.change)
    }

    /**
     * Adds the change, which may be negative, to both text sizes; cached text heights and the lazy
     * positions built on them keep their first values, so the layout does not move.
     */
    private fun setTextViewChange(change: Int) {
        smallTextPaint.apply {
            textSize += change
        }
        textPaint.apply {
            textSize += change
        }
        invalidate()
    }

    private fun dp2px(dp: Int) = DeviceUtils.dp2px(context, dp)

    private fun toSp(value: Float) = DeviceUtils.getSp(context, value)

    /**
     * orgSize is in pixels from a 1080-wide layout; the result is that size on this screen.
     */
    private fun getFitSize(orgSize: Float): Float {
        return (screenWidth.toFloat() / 1080) * orgSize
    }

    fun zoomImg(bm: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        // 获得图片的宽高
        val width = bm.width
        val height = bm.height
        // 计算缩放比例
        val matrix = Matrix()
        // Each axis is scaled on its own, so the aspect ratio is not kept: a 96x48 image scaled to
        // 40x40 gets factors of about 0.42 and 0.83.
        matrix.postScale(newWidth / width.toFloat(), newHeight / height.toFloat())
        // 得到新的图片
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true)
    }
}
