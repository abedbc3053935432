/*
 * Adapts a List owned by the caller to a ListView, and subclasses supply one view holder per view
 * type. getView builds a row only when the ListView has none to reuse, keeps its holder in the
 * view's tag, and binds the item on every call. The list is held without copying, so changes to it
 * show after notifyDataSetChanged.
 */
package com.calvirio.blelink.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * ListView adapter over the caller's list. Each row view is made once by its BaseViewHolder and
 * refilled by onBind when the ListView reuses it.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context context;
    private final List<T> items;
    private onItemConnectListener mOnItemConnectListener;

    public BaseListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * The list given to the constructor, not a copy.
     */
    public List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay stable when items are inserted or
        // removed.
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder<T> holder;
        // A recycled view carries the holder that was tagged on it when this method built it.
        if (convertView == null) {
            holder = createViewHolder(getItemViewType(position));
            convertView = holder.createView();
            convertView.setTag(holder);
        } else {
            holder = (BaseViewHolder<T>) convertView.getTag();
        }
        holder.onBind(items.get(position), position);
        return convertView;
    }

    /**
     * Called with getItemViewType's value, which is 0 for every row unless a subclass overrides
     * it.
     */
    protected abstract BaseViewHolder<T> createViewHolder(int viewType);

    public void setOnItemConnectClickListener(onItemConnectListener listener) {
        mOnItemConnectListener = listener;
    }

    public interface onItemConnectListener {
        void obConnectClick(int position);
    }
}
