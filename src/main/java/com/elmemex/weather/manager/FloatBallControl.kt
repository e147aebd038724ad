/*
 * Shows and manages two overlay windows: a small weather ball that can be dragged, and a centered
 * weather panel. Dragging moves the ball by raw screen deltas. On release the ball snaps to the
 * nearer side edge, and a release with little total movement counts as a tap that swaps the ball
 * for the panel. A polling loop on a one-thread executor runs every 800 ms and posts show or hide
 * calls for the ball to the main handler. The flags isAdded and isContentShow are shared by the
 * touch handler, the loop and both windows, and keep add and remove calls paired. setWeather fills
 * the same data into the ball and the panel.
 */
package com.elmemex.weather.manager

import android.animation.ValueAnimator
import android.app.PendingIntent
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.support.constraint.Group
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.elmemex.base.BaseConstant
import com.elmemex.weather.R
import com.elmemex.weather.bean.WeatherRealTimeBean
import com.elmemex.weather.utils.Constant
import com.elmemex.weather.utils.UsageAccessHelp
import com.elmemex.weather.utils.codeToWeatherImageId_FloatView
import com.elmemex.weather.utils.codeToWeatherString
import com.elmemex.weather.utils.fengXiang
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode

/**
 * The constructor is private, so the only instance comes from the companion.
 */
class FloatBallControl private constructor(val context: Context) {
    companion object {
        /**
         * The first access builds the single instance, and SYNCHRONIZED makes concurrent first
         * callers get the same object.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            FloatBallControl(BaseConstant.application)
        }
    }

    private val displayMetrics: DisplayMetrics

    /**
     * This pool has at most one worker thread, which ends after 30 s idle, and an unbounded queue.
     * Because the polling runnable loops until isStop, a second submission waits in the queue
     * until the first loop exits.
     */
    private val executors by lazy {
        ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, LinkedBlockingQueue())
    }

    private val windowManager by lazy {
        context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * This is true only while the ball view is attached to windowManager; showFloatBall and
     * dismissBallView flip it after a successful add or remove.
     */
    private var isAdded = false
    /**
     * While this is true, the polling loop skips its checks and showFloatBall and dismissBallView
     * do nothing.
     */
    private var isContentShow = false//窗口是否在显示
    /**
     * It is written by callers and read by the polling thread on every pass, hence volatile.
     */
    @Volatile
    var isStop = false
    private var lastX = 0f
    private var lastY = 0f
    /**
     * This is the sum of |dx|+|dy| in pixels since ACTION_DOWN; a total under 15 at release is
     * handled as a tap.
     */
    private var moveLength = 0
    private val wmParams = WindowManager.LayoutParams()
    /**
     * This is refilled from wmParams every time the panel opens, so the panel inherits the ball's
     * flags and type.
     */
    private var wmParamsContent = WindowManager.LayoutParams()
    private val viewHeight: Int
    private val viewWidth: Int

    private var currentX = 0
    private var currentY = 0
    private var view: View? = null
    private var contentView: View? = null

    var pendingIntent: PendingIntent? = null
    private var group1: Group? = null
    private var group2: Group? = null
    private var gWeather_g1: TextView? = null
    private var gWendu_g1: TextView? = null
    private var image_g1: ImageView? = null
    private var gWeather_g2: TextView? = null
    private var gWendu_g2: TextView? = null
    private var image_g2: ImageView? = null
    private var local: TextView? = null
    private var weatherIcon: ImageView? = null
    private var wenDu: TextView? = null
    private var weatherDes: TextView? = null
    private var windDirection: TextView? = null
    private var frameAd: FrameLayout? = null
    private var gotoHome: Button? = null
    private var closeBtn: View? = null

    init {
        displayMetrics = context.resources.displayMetrics
        // At density 2.0 the ball is 96 px tall and 250 px wide.
        viewHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, displayMetrics).toInt()
        viewWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125f, displayMetrics).toInt()
        // The ball starts in the bottom-right corner; on a 1080x1920 screen with the sizes above,
        // x=830 and y=1824.
        currentX = displayMetrics.widthPixels - viewWidth
        currentY = displayMetrics.heightPixels - viewHeight
        /**窗口显示参数*/
        wmParams.run {
            packageName = context.packageName
            // 组合的窗口标志位
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_SCALED or
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR

            // The overlay window type depends on the API level; Android O and later require
            // TYPE_APPLICATION_OVERLAY for overlays.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            else
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            format = PixelFormat.RGBA_8888
            // With START|TOP, x and y are offsets from the top-left corner, which the drag and
            // snap math assumes.
            gravity = Gravity.START or Gravity.TOP
            width = viewWidth
            height = viewHeight
            x = currentX
            y = currentY
        }

        val inflater = LayoutInflater.from(context)
        // view is always null during init, so this block runs once for the single instance.
        if (view == null) {
            view = inflater.inflate(R.layout.suspension_ball_weather, null)
            contentView = inflater.inflate(R.layout.suspension_content_weather, null)

            // The listener can be attached before the groups are looked up, because it reads them
            // only when a touch arrives.
            viewOnTouchListener()
            group1 = view?.findViewById(R.id.group1)
            group2 = view?.findViewById(R.id.group2)
            gWeather_g1 = view?.findViewById(R.id.gWeather_g1)
            gWendu_g1 = view?.findViewById(R.id.gWendu_g1)
            image_g1 = view?.findViewById(R.id.image_g1)
            gWeather_g2 = view?.findViewById(R.id.gWeather_g2)
            gWendu_g2 = view?.findViewById(R.id.gWendu_g2)
            image_g2 = view?.findViewById(R.id.image_g2)

            local = contentView?.findViewById(R.id.local)
            weatherIcon = contentView?.findViewById(R.id.weatherIcon)
            wenDu = contentView?.findViewById(R.id.wenDu)
            weatherDes = contentView?.findViewById(R.id.weatherDes)
            windDirection = contentView?.findViewById(R.id.windDirection)

            frameAd = contentView?.findViewById(com.elmemex.quanguotq.R.id.frameAd)
            gotoHome = contentView?.findViewById(R.id.gotoHome)
            closeBtn = contentView?.findViewById(R.id.closeBtn)
        }

    }

    /**浮球移动事件*/
    private fun viewOnTouchListener() {
        // onTouch returns true for every event, so the ball consumes all touches; a tap is
        // recognised through moveLength, not a click listener.
        view?.setOnTouchListener(object : View.OnTouchListener {

            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastX = motionEvent.rawX
                        lastY = motionEvent.rawY
                        moveLength = 0
                    }
                    MotionEvent.ACTION_MOVE -> {
                        //浮球移动
                        val dX = (motionEvent.rawX - lastX).toInt()
                        val dy = (motionEvent.rawY - lastY).toInt()
                        val absdX = Math.abs(dX)
                        val absdY = Math.abs(dy)
                        if (absdX >= 1 || absdY >= 1) {
                            wmParams.y += dy
                            wmParams.x += dX
                            lastX = motionEvent.rawX
                            lastY = motionEvent.rawY
                            windowManager.updateViewLayout(view, wmParams)
                            moveLength += absdX + absdY
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        //浮球自动吸附
                        val mAnimator = if (wmParams.x + viewWidth / 2 > displayMetrics.widthPixels / 2) {
                            //移动到右边
                            val mAnimator = ValueAnimator
                                    .ofInt(wmParams.x, displayMetrics.widthPixels - viewWidth)
                            // On the right edge group1 is shown; on the left edge group2 is shown,
                            // each with its matching background.
                            view.setBackgroundResource(R.drawable.shape_suspension_right)
                            group1?.visibility = View.VISIBLE
                            group2?.visibility = View.GONE
                            mAnimator
                        } else {
                            //移动到左边
                            val mAnimator = ValueAnimator.ofInt(wmParams.x, 0)
                            view.setBackgroundResource(R.drawable.shape_suspension_left)
                            group1?.visibility = View.GONE
                            group2?.visibility = View.VISIBLE
                            mAnimator
                        }
                        mAnimator.interpolator = AccelerateInterpolator()
                        mAnimator.duration = 100
                        // The layout is updated on each frame only while the ball is attached,
                        // since the tap path removes the ball right after the animation starts.
                        mAnimator.addUpdateListener {
                            wmParams.x = it.animatedValue as Int

                            if (isAdded)
                                windowManager.updateViewLayout(view, wmParams)
                        }
                        mAnimator.start()

                        // fromFloatBall records whether this release was a tap (true) or a drag
                        // (false).
                        if (moveLength < 15) {
                            FloatBallManager.fromFloatBall = true
                            // The polling loop keeps running and skips its checks while the
                            // panel is open. dismissBallView has to come before showContentView,
                            // because it does nothing once isContentShow is true.
                            dismissBallView()
                            showContentView()
                        } else {
                            FloatBallManager.fromFloatBall = false
                        }
                    }
                }
                return true
            }
        })
    }

    /**
     * If addView throws, the error is printed and isAdded stays false, so the next poll that sees
     * a desktop app tries again.
     */
    fun showFloatBall() {
        if (!isAdded && !isContentShow)
            try {
                windowManager.addView(view, wmParams)
                isAdded = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
    }

    /**
     * While the panel is open this does nothing, so a hide posted by the loop cannot affect the
     * panel.
     */
    fun dismissBallView() {
        if (isAdded && !isContentShow)
            try {
                windowManager.removeView(view)
                isAdded = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
    }

    /**使用子线程判断浮球的显示隐藏状态*/
    private val updateViewShowRunnable by lazy {
        Runnable {
            // Every pass reads the flags on the worker thread, but each change is posted to
            // mainHandler, and showFloatBall and dismissBallView check the flags again on the main
            // thread. Setting isStop ends the loop within one 800 ms sleep.
            while (!isStop) {
                if (!isContentShow) {
                    // When the app itself is in the foreground, the ball is always hidden.
                    if (BaseConstant.isForeground()) {
                        if (isAdded) BaseConstant.mainHandler.post { dismissBallView() }
                    } else {
                        val packageName = UsageAccessHelp.instance.getTopAppName(BaseConstant.application)
                        Log.e("packageName",packageName)
                        // The ball is shown only when the top app's name is contained in
                        // Constant.SYSTEM_DESKTOP_PACKAGENAME; any other top app hides it.
                        if (Constant.SYSTEM_DESKTOP_PACKAGENAME.contains(packageName)) {
                            BaseConstant.mainHandler.post { if (!isAdded) showFloatBall() }
                        } else {

                            if (isAdded)
                                BaseConstant.mainHandler.post {
                                    dismissBallView()
                                }
                        }
                    }
                }
                Thread.sleep(800)
            }
        }
    }

    /**
     * This clears isStop and then, 500 ms later, submits the loop to the single-thread executor.
     */
    fun updateViewShow() {
        isStop = false
        BaseConstant.mainHandler.postDelayed({
            executors.execute(
                    updateViewShowRunnable
            )
        }, 500L)

    }

    private fun showContentView() {
        try {
            contentView?.let {
                // copyFrom keeps the ball's flags, type and format, then overrides the size and
                // position. At density 2.0 the panel is 538x620 px, centered on 1080x1920 at x=271
                // and y=650.
                wmParamsContent.copyFrom(wmParams)
                val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 269f, displayMetrics).toInt()
                val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 310f, displayMetrics).toInt()
                wmParamsContent.run {
                    x = (displayMetrics.widthPixels - width) / 2
                    y = (displayMetrics.heightPixels - height) / 2
                    this.width = width
                    this.height = height
                }

                windowManager.addView(it, wmParamsContent)
                // This is set only after addView succeeds. The click listeners are replaced each
                // time the panel opens.
                isContentShow = true
                closeBtn?.setOnClickListener {
                    dismissContentView()
                }
                gotoHome?.setOnClickListener {
                    // When pendingIntent is null nothing is sent, but the panel still closes.
                    pendingIntent?.send()
                    dismissContentView()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Closing the panel brings the ball back; a running polling loop then applies its rules to it
     * again, and the app coming to the front takes it away.
     */
    private fun dismissContentView() {
        // If removeView throws, isContentShow stays true and the ball is not re-added, so the loop
        // keeps skipping its checks.
        try {
            windowManager.removeView(contentView)
            isContentShow = false
            showFloatBall()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setWeather(weather: WeatherRealTimeBean) {
        // Each field is applied only when present, so a missing temperature or skycon leaves the
        // previous text and icons as they were.
        weather.result?.temperature?.also {
            gWendu_g1?.text = it.toString()
            gWendu_g2?.text = it.toString()
            wenDu?.text = it.toString()
        }
        weather.result?.skycon?.also {
            val weatherString = codeToWeatherString(it)
            val weatherIcon = codeToWeatherImageId_FloatView(it)
            gWeather_g1?.setText(weatherString)
            image_g1?.setImageResource(weatherIcon)

            gWeather_g2?.setText(weatherString)
            image_g2?.setImageResource(weatherIcon)

            this.weatherIcon?.setImageResource(weatherIcon)
            this.weatherDes?.setText(weatherString)
        }
        windDirection?.apply {
            // The direction may be null here and is passed as is to fengXiang.
            val direction = weather.result?.wind?.direction
            text = fengXiang(direction)
        }
        // weather.city is shown only in the panel, not on the ball.
        local?.text = weather.city
    }
}
