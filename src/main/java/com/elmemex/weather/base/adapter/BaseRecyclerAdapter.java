/*
 * Generic RecyclerView adapter base: every row is inflated from one layout resource, wrapped in a
 * BaseRecyclerHolder, and filled by the subclass's convert with the item at that position. Click
 * and long-click listeners given through the setters are attached to each row view while it is
 * bound. They report the row's position through the RecyclerView captured in
 * onAttachedToRecyclerView, so clicks rely on the adapter being attached first. Items live in
 * list, and addItem inserts into it and refreshes every row.
 */
package com.elmemex.weather.base.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerHolder> {

    protected OnItemClickListener listener;
    protected OnLongItemClickListener longListener;
    protected Context context;
    protected List<T> list;
    protected LayoutInflater inflater;
    protected RecyclerView recyclerView;
    //布局资源文件
    protected int itemLayout;


    /**
     * Keeps the caller's list reference, so later outside changes to it show up only after a
     * notify call.
     */
    public BaseRecyclerAdapter(Context context, List<T> list, int itemLayout) {
        this.context = context;
        this.list = list;
        this.inflater = LayoutInflater.from(context);
        this.itemLayout = itemLayout;
    }

    /**
     * Starts from an empty list, so getItemCount is 0 until items are added.
     */
    public BaseRecyclerAdapter(Context context, int itemLayout) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = new ArrayList<>();
        this.itemLayout = itemLayout;
    }

    @Override
    public BaseRecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to its parent itself.
        View root = inflater.inflate(itemLayout, parent, false);
        return BaseRecyclerHolder.getRecyclerHolder(context, root);
    }

    @Override
    public void onBindViewHolder(final BaseRecyclerHolder holder, int position) {

        // Listeners are attached only while binding, so rows bound before a listener is set get it
        // only once they are rebound.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 通知改变view点击监听,获得点击中的position
                    listener.onItemClick(v, recyclerView.getChildAdapterPosition(v));
                }
            });
        }
        if (longListener != null) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // 通知改变view点击监听，获得长点击中的position
                    longListener.onLongItemClick(v, recyclerView.getChildAdapterPosition(v));
                    // Returning true consumes the long press, so a normal click does not also
                    // fire.
                    return true;
                }
            });
        }

        // position must lie within list, or list.get throws.
        convert(holder, list.get(position), position);
    }

    protected abstract void convert(BaseRecyclerHolder holder, T item, int position);

    @Override
    public int getItemViewType(int position) {
        // Keeps the default, so every row shares one view type and one layout.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Saved for the click handlers to look up positions.
        this.recyclerView = recyclerView;
    }

    /**
     * 向列表指定位置添加一个项目条目
     * @param position 指定位置
     * @param item 要添加的项目条目
     */
    public void addItem(int position, T item) {
        list.add(position, item);
        // Rebinds every row rather than only the new one; position must be from 0 to list.size(),
        // so 0 to 3 for a 3-item list.
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return list.get(position);
    }

    public void setListent(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setLongListener(OnLongItemClickListener longListener) {
        this.longListener = longListener;
    }

    // 列表点击监听
    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    // 列表长按监听
    public interface OnLongItemClickListener {
        void onLongItemClick(View v, int position);
    }
}
