/*
 * Shows the log lines held by the LogView singleton in a RecyclerView. The item count and each
 * entry are read from LogView on every call, so whoever adds entries must notify this adapter.
 * Each entry is split at index 13: the first 13 characters go to the time view and the rest go to
 * the message view, colored by keyword. Entries that are null or 13 characters or shorter leave
 * the recycled holder's views as they were.
 */
package com.calvirio.blelink.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvirio.blelink.R;
import com.calvirio.blelink.logview.LogView;

public class LogAdapter extends RecyclerView.Adapter {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with the parent for layout params, without attaching it, as RecyclerView
        // requires.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_log, viewGroup, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        String item = LogView.getInstance().getLogDatas().get(position);
        // For a 20-character entry, time is characters 0–12 and content is characters 13–19; a
        // 13-character entry is skipped.
        if(null != item && item.length()>13){
            String time = item.substring(0,13);
            String content = item.substring(13);
            myViewHolder.tvTime.setText(time);
            // Orange for "Notification", green for "Notify", black otherwise. A message containing
            // both words gets orange because it is checked first.
            if(content.contains("Notification")){
                myViewHolder.tvMsg.setTextColor(Color.rgb(253, 149, 15));
            }else if(content.contains("Notify")){
                myViewHolder.tvMsg.setTextColor(Color.rgb(0, 154, 68));
            }else{
                myViewHolder.tvMsg.setTextColor(Color.rgb(0, 0, 0));
            }
            myViewHolder.tvMsg.setText(content);
        }

    }

    @Override
    public int getItemCount() {
        // Counts come from LogView, not from getLogDatas, so the two must agree or get(position)
        // can go out of range.
        return LogView.getInstance().getItemCount();
    }

    /**
     * Caches the two text views so each bind avoids findViewById.
     */
    private static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvTime;
        TextView tvMsg;

        MyViewHolder(View view) {
            super(view);
            tvTime = view.findViewById(R.id.item_time);
            tvMsg = view.findViewById(R.id.item_message);
        }
    }

}
