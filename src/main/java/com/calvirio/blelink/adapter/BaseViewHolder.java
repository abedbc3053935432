/*
 * Row holder contract: createView builds the row view, then onBind fills it for an item and its
 * position.
 */
package com.calvirio.blelink.adapter;

import android.view.View;

public interface BaseViewHolder<T> {
    View createView();

    void onBind(T t, int position);
}
