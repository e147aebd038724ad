/*
 * Base fragment whose view comes from getLayoutId. Once that view exists, the fragment runs
 * initView and then initData, and subclasses may override either. showLoading puts a spinner in
 * the fragment's root view, and gone and visible change many views at once.
 */
package com.elmemex.base.baseclass

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class BaseFragment : Fragment() {

    private val loading = Loading()

    abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing false leaves adding the view to the fragment machinery. Passing true would
        // attach it to container a second time.
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
    }

    open fun initView() {}

    open fun initData() {}

    /**
     * If the root view is not a ViewGroup, or there is no view, any old spinner is still removed
     * but no new one appears.
     */
    open fun showLoading() = loading.show(view as? ViewGroup)

    open fun dismissLoading() = loading.dismiss()

    fun gone(vararg views: View?) = setVisibility(View.GONE, views)

    fun visible(vararg views: View?) = setVisibility(View.VISIBLE, views)
}
