/*
 * Base screen that inflates getLayoutId and then runs initView and initData in that order, so both
 * can already find their views. showLoading centers a spinner over the system content frame. gone
 * and visible change many views at once and skip nulls.
 */
package com.elmemex.base.baseclass

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

abstract class BaseActivity : AppCompatActivity() {

    private val loading = Loading()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initView()
        initData()
    }

    abstract fun getLayoutId(): Int

    abstract fun initView()

    open fun initData() {}

    open fun showLoading() = loading.show(findViewById(android.R.id.content))

    open fun dismissLoading() = loading.dismiss()

    fun gone(vararg views: View?) = setVisibility(View.GONE, views)

    fun visible(vararg views: View?) = setVisibility(View.VISIBLE, views)
}
