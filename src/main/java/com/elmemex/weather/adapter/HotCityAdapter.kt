/*
 * Recycler adapter that shows each String entry in the hotCity view of the given item layout.
 * Entries of other types leave that view unset.
 */
package com.elmemex.weather.adapter

import android.content.Context
import com.elmemex.quanguotq.R
import com.elmemex.weather.base.adapter.BaseRecyclerAdapter
import com.elmemex.weather.base.adapter.BaseRecyclerHolder

class HotCityAdapter(context: Context, list: ArrayList<Any>, itemLayoutId: Int) :
    BaseRecyclerAdapter<Any>(context, list, itemLayoutId) {
    override fun convert(holder: BaseRecyclerHolder?, item: Any?, position: Int) {
        if (item is String)
            holder?.setText(R.id.hotCity, item)
    }

}
