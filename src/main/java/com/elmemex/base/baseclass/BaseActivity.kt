package com.elmemex.base.baseclass

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

abstract class BaseActivity : AppCompatActivity() {

    private var loadingView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initView()
        initData()
    }

    abstract fun getLayoutId(): Int

    abstract fun initView()

    open fun initData() {}

    open fun showLoading() {
        removeLoading()
        val content = findViewById<ViewGroup>(android.R.id.content) ?: return
        val progressBar = ProgressBar(this).apply { isIndeterminate = true }
        content.addView(
            progressBar,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
        loadingView = progressBar
    }

    open fun dismissLoading() {
        removeLoading()
    }

    private fun removeLoading() {
        loadingView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        loadingView = null
    }

    fun gone(vararg views: View?) {
        views.forEach { it?.visibility = View.GONE }
    }

    fun visible(vararg views: View?) {
        views.forEach { it?.visibility = View.VISIBLE }
    }
}
