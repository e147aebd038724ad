/*
 * Fragment that owns a presenter for its whole life and lends it a weak link to itself only while
 * its view exists. The presenter survives view rebuilds, such as a back-stack return.
 */
package com.elmemex.base.baseclass

import android.os.Bundle
import android.view.View
import java.lang.ref.WeakReference

abstract class BaseMvpFragment<V, P : BasePresenter<V>> : BaseFragment() {

    var mPresenter: P? = null

    abstract fun createPresenter(): P

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps a presenter that was set before onCreate, and builds one only if none exists.
        mPresenter = mPresenter ?: createPresenter()
    }

    // The presenter reaches this page only while its view exists: handed over before initView,
    // emptied when the view is torn down, so late answers are dropped.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        @Suppress("UNCHECKED_CAST")
        mPresenter?.mMvpView = WeakReference(this as V)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mPresenter?.mMvpView = null
    }
}
