/*
 * Base presenter. mMvpView is null while no view is attached, so callers must check it and its
 * get().
 */
package com.elmemex.base.baseclass

import java.lang.ref.WeakReference

open class BasePresenter<V> {
    var mMvpView: WeakReference<V>? = null
}
