/*
 * Recycler adapter for a mixed list. CityDataBean entries use the constructor's item layout and
 * show their showAddress. Any other entry gets view type 101 and the item_choose_city_1 layout,
 * and its address text is filled when the entry is a String. getItemViewType picks the type from
 * each element's class, and onCreateViewHolder and convert both branch on that same type.
 */
package com.elmemex.weather.adapter

import android.content.Context
import android.view.ViewGroup
import com.elmemex.weather.R
import com.elmemex.weather.base.adapter.BaseRecyclerAdapter
import com.elmemex.weather.base.adapter.BaseRecyclerHolder
import com.elmemex.weather.bean.CityDataBean

class ChooseCityAdapter(context: Context, list: ArrayList<Any>, itemLayoutId: Int) : BaseRecyclerAdapter<Any>(context, list, itemLayoutId) {
    private val ITEM_VIEW_TYPE = 101
    private val ITEM_VIEW_LAYOUT_ID = R.layout.item_choose_city_1

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): BaseRecyclerHolder {
        val view = if (viewType == ITEM_VIEW_TYPE) inflater.inflate(
            ITEM_VIEW_LAYOUT_ID,
            viewGroup,
            false
        )
        else inflater.inflate(itemLayout, viewGroup, false)

        return BaseRecyclerHolder.getRecyclerHolder(context, view)
    }

    override fun convert(holder: BaseRecyclerHolder?, item: Any?,position: Int) {
        if (getItemViewType(position) != ITEM_VIEW_TYPE) {
            if (item is CityDataBean)
                holder?.setText(R.id.city,item.showAddress)
        }else{
            if (item is String)
                holder?.setText(R.id.address, item)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // For example, the list [String, CityDataBean] gives 101 at position 0 and the base
        // class's type at position 1.
        return if (list[position] is CityDataBean)
            super.getItemViewType(position)
        else ITEM_VIEW_TYPE
    }
}
