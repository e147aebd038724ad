/*
 * Recycler adapter that binds each ManageCityBean to its row: the city, address and wendu texts,
 * plus an icon.
 */
package com.elmemex.weather.adapter

import android.content.Context
import com.elmemex.weather.R
import com.elmemex.weather.base.adapter.BaseRecyclerAdapter
import com.elmemex.weather.base.adapter.BaseRecyclerHolder
import com.elmemex.weather.bean.ManageCityBean

class ManageCityAdapter(context: Context, list: ArrayList<ManageCityBean>, itemLayoutId: Int) :
    BaseRecyclerAdapter<ManageCityBean>(context, list, itemLayoutId) {

    override fun convert(holder: BaseRecyclerHolder?, item: ManageCityBean?, position: Int) {
        // Any exception thrown while binding is swallowed, so a row can end up only partly filled.
        try {
            holder?.setText(R.id.city,item?.city)
            holder?.setText(R.id.address,item?.address)
            holder?.setText(R.id.wenDu,item?.wendu)
            val image = item?.image
            // When image is null, the icon view is left as it was.
            if (image != null)
                holder?.setImage(R.id.icon, image)
        }catch (e:Exception){

        }

    }


}
