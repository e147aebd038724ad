package com.elmemex.base.baseclass

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

abstract class BaseFragment : Fragment() {

    private var loadingView: View? = null

    abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
    }

    open fun initView() {}

    open fun initData() {}

    open fun showLoading() {
        removeLoading()
        val root = view as? ViewGroup ?: return
        val progressBar = ProgressBar(root.context).apply { isIndeterminate = true }
        val params = if (root is FrameLayout) {
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        } else {
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        root.addView(progressBar, params)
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
