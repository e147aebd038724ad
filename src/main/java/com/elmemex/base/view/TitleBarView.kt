/*
 * A horizontal title bar with an optional left icon, a centered title and an optional right icon.
 * Each icon stays hidden until its setter assigns an image and a click listener.
 */
package com.elmemex.base.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class TitleBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val leftIcon = ImageView(context)
    private val centerText = TextView(context)
    private val rightIcon = ImageView(context)

    init {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // 48dp square icons with a quarter of that as padding. At density 2.0, for example, that
        // is 96px with 24px padding.
        val iconSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, resources.displayMetrics).toInt()
        val iconPadding = iconSize / 4
        for (icon in listOf(leftIcon, rightIcon)) {
            icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
            // GONE takes no space, so a hidden icon lets the title widen.
            icon.visibility = View.GONE
        }
        centerText.gravity = Gravity.CENTER
        centerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        addView(leftIcon, LinearLayout.LayoutParams(iconSize, iconSize))
        // Zero width with weight 1 makes the title fill whatever space the visible icons leave.
        // With one icon shown, it centers in that remaining space.
        addView(centerText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(rightIcon, LinearLayout.LayoutParams(iconSize, iconSize))
    }

    fun setLeftIcon(resId: Int, listener: View.OnClickListener) {
        leftIcon.setImageResource(resId)
        leftIcon.setOnClickListener(listener)
        // Once shown, an icon stays visible, because no method hides it again.
        leftIcon.visibility = View.VISIBLE
    }

    fun setCenterText(resId: Int) {
        centerText.setText(resId)
    }

    fun setRightIcon(resId: Int, listener: View.OnClickListener) {
        rightIcon.setImageResource(resId)
        rightIcon.setOnClickListener(listener)
        rightIcon.visibility = View.VISIBLE
    }
}
