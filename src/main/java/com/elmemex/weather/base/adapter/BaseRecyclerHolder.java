/*
 * View holder for one row, created only through the static factory since the constructor is
 * private. Helper methods look up a child view by id and set its text or image.
 */
package com.elmemex.weather.base.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BaseRecyclerHolder extends RecyclerView.ViewHolder {
    private Context context;

    private BaseRecyclerHolder(Context context, View root) {
        super(root);
        this.context = context;
    }

    public static BaseRecyclerHolder getRecyclerHolder(Context context, View itemView) {
        return new BaseRecyclerHolder(context, itemView);
    }

    public void setText(int viewId, String value) {
        // Looks the view up on every call with no caching; an id missing from the row gives null
        // and setText then throws.
        TextView textView = itemView.findViewById(viewId);
        textView.setText(value);
    }

    public void setImage(int viewId, int resId){
        ImageView imageView = itemView.findViewById(viewId);
        imageView.setImageResource(resId);
    }
}
