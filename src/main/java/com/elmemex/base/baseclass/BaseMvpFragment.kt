package com.elmemex.base.baseclass

import android.os.Bundle
import java.lang.ref.WeakReference

abstract class BaseMvpFragment<V, P : BasePresenter<V>> : BaseFragment() {

    var mPresenter: P? = null

    abstract fun createPresenter(): P

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = mPresenter ?: createPresenter().also { mPresenter = it }
        @Suppress("UNCHECKED_CAST")
        presenter.mMvpView = WeakReference(this as V)
    }

    override fun onDestroy() {
        super.onDestroy()
        mPresenter?.mMvpView = null
    }
}
