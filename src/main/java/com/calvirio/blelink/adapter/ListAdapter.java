/*
 * Shows scanned BLE devices in a list kept sorted by descending RSSI and lets each row request a
 * connect action. add either inserts a new device, then sorts and refreshes, or, for an equal
 * device already listed, updates it. Those updates are accepted at most once every 2000 ms per
 * address, and views change only when the RSSI differs. Row views are found through address-keyed
 * maps that onBind fills, so add can change text without waiting for a rebind. The connect
 * button's label and background follow the device's connection state in onBind, add and
 * updateItem. Clicks go to OnItemConnectClickListener.
 */
package com.calvirio.blelink.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.wandersnail.ble.ConnectionState;
import cn.wandersnail.ble.Device;

import com.calvirio.blelink.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ListAdapter extends BaseListAdapter<Device> {
    private static final String TAG = "ListAdapter";

    /**
     * Address to time in ms of the last accepted add, used by the 2000 ms limit.
     */
    private final HashMap<String, Long> updateTimeMap = new HashMap<>();
    /**
     * Each row view is mapped under the address it shows now; onBind drops its old entry.
     */
    private final HashMap<String,TextView> rssiViews = new HashMap<>();
    /**
     * Same mapping as rssiViews, for the row's interval TextView.
     */
    private final HashMap<String,TextView> tmViews = new HashMap<>();
    /**
     * Same mapping as rssiViews, for the row's connect button.
     */
    private final HashMap<String, Button> connbtnViews = new HashMap<>();
    /**
     * Used to read string resources for the button label.
     */
    Context ctx = null;
    /**
     * onClick calls this with no null check, so it must be set before any row's button is clicked.
     */
    OnItemConnectClickListener mOnItemConnectClickListener;

    /**
     * Replaced by the constructor's list, which updateItem indexes.
     */
    private List<Device> mDevList = new ArrayList<>();

    public ListAdapter(Context context, List<Device> items) {
        super(context, items);
        ctx=context;
        mDevList=items;
    }

    public void setOnItemConnectClickListener(OnItemConnectClickListener onItemConnectClickListener){
        mOnItemConnectClickListener = onItemConnectClickListener;
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity; returns
     * null if the chain ends without one.
     */
    private static Activity findActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        } else {
            return null;
        }
    }

    @Override
    protected BaseViewHolder<Device> createViewHolder(int viewType) {
        // The holder's view fields are assigned in createView, so onBind relies on createView
        // having run for the same holder.
        return new BaseViewHolder<Device>() {
            TextView tvName;
            TextView tvAddr;
            TextView tvRssi;
            TextView tvBroadcastIntev;
            Button btnConnect;

            @Override
            public void onBind(Device item, int position) {
                // Registers this row's views under the address, so add() can update them without
                // rebinding, after dropping a recycled row's entry for the address it showed before.
                rssiViews.values().remove(tvRssi);
                tmViews.values().remove(tvBroadcastIntev);
                connbtnViews.values().remove(btnConnect);
                rssiViews.put(item.getAddress(), tvRssi);
                tmViews.put(item.getAddress(),tvBroadcastIntev);
                connbtnViews.put(item.getAddress(),btnConnect);
                String name = item.getName();
                // An empty name is shown as "N/A".
                tvName.setText(name.isEmpty() ? "N/A" : name);
                tvAddr.setText(item.getAddress());
                tvRssi.setText(item.getRssi() + " dBm");

                // CONNECTED or SERVICE_DISCOVERED shows the disconnect label and background; any
                // other state shows connect.
                Button btn = connbtnViews.get(item.getAddress());
                if(null != btn){
                    if(item.getConnectionState() == ConnectionState.SERVICE_DISCOVERED||item.getConnectionState() == ConnectionState.CONNECTED){
                        btn.setText(ctx.getString(R.string.disconnect));
                        btn.setBackgroundResource(R.mipmap.disconnect);
                    }else{
                        btn.setText(ctx.getString(R.string.connect));
                        btn.setBackgroundResource(R.mipmap.connect);
                    }
                }

                // 当前列表项的连接按钮事件
                btnConnect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnItemConnectClickListener.onItemConnectClickListener(item, position);
                    }
                });
            }

            @Override
            public View createView() {
                // Inflated with no parent, so layout params from a parent are not applied.
                View view = View.inflate(context, R.layout.item_scan, null);
                tvName = view.findViewById(R.id.tvName);
                tvAddr = view.findViewById(R.id.tvAddr);
                tvRssi = view.findViewById(R.id.tvRssi);
                btnConnect = view.findViewById(R.id.ib_connect);
                tvBroadcastIntev = view.findViewById(R.id.tvMs);
                return view;
            }
        };
    }

    /**
     * Only the items are cleared; the address maps and timestamps remain. A device seen again
     * after clear is therefore inserted as new, and its timestamp is reset.
     */
    public void clear() {
        getItems().clear();
        notifyDataSetChanged();
    }

    public void add(Device device) {
        Device same = null;
        // Linear search by Device.equals; the first equal item is the one updated.
        for (Device dev : getItems()) {
            if (dev.equals(device)) {
                same = dev;
                break;
            }
        }

        if (same == null) {
            // A new device's first timestamp is recorded here, so its next update must wait more
            // than 2000 ms.
            updateTimeMap.put(device.getAddress(), System.currentTimeMillis());
            getItems().add(device);
            Collections.sort(getItems(), new Comparator<Device>() {
                @Override
                public int compare(Device o1, Device o2) {
                    // Sorts by descending RSSI: for -40 and -70, compare(-40, -70) = -70 - (-40) =
                    // -30, so -40 comes first.
                    return o2.getRssi() - o1.getRssi();
                }
            });

            notifyDataSetChanged();
        } else {
            Long updateTime = updateTimeMap.get(device.getAddress());
            // Accepted only after more than 2000 ms: after an update at 1000, a call at 2500 is
            // dropped (1500) and one at 3100 is accepted (2100). The timestamp is refreshed even
            // when the RSSI turns out unchanged.
            if (updateTime == null || System.currentTimeMillis() - updateTime > 2000) {
                updateTimeMap.put(device.getAddress(), System.currentTimeMillis());
                if (same.getRssi() != device.getRssi()) {
                    // The listed object is updated in place; the passed-in device itself is not
                    // stored.
                    same.setRssi(device.getRssi());
                    TextView tvRssi = rssiViews.get(device.getAddress());
                    if (tvRssi != null) {
                        tvRssi.setText(device.getRssi() + " dBm");
                        tvRssi.setTextColor(Color.BLACK);
                        // The new value flashes black, then turns back to gray 800 ms later.
                        tvRssi.postDelayed(() -> tvRssi.setTextColor(0xff909090), 800);
                    }
                    TextView tvMs = tmViews.get(device.getAddress());
                    if (tvMs != null) {
                        // The interval text is set only here and never in onBind, so a row shows
                        // it only after an accepted RSSI change.
                        tvMs.setText(device.getRoundTime() + "ms");
                    }

                    Button btn = connbtnViews.get(device.getAddress());
                    if(null != btn){
                        if(device.getConnectionState() == ConnectionState.SERVICE_DISCOVERED||device.getConnectionState() == ConnectionState.CONNECTED){
                            btn.setText(ctx.getString(R.string.disconnect));
                            btn.setBackgroundResource(R.mipmap.disconnect);
                        }else{
                            btn.setText(ctx.getString(R.string.connect));
                            btn.setBackgroundResource(R.mipmap.connect);
                        }
                    }

                    // Re-sorted because the changed RSSI can move the device; notifyDataSetChanged
                    // then rebinds the rows in their new order.
                    Collections.sort(getItems(), new Comparator<Device>() {
                        @Override
                        public int compare(Device o1, Device o2) {
                            return o2.getRssi() - o1.getRssi();
                        }
                    });
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 更新单个列表项的连接按钮状态
     */
    public void updateItem(int position) {
        // Reads from the constructor's list; a position out of range throws from List.get. Only
        // the button is updated, not the other row views.
        Device item=mDevList.get(position);

        Button btn = connbtnViews.get(item.getAddress());
        if(null != btn){
            if(item.getConnectionState() == ConnectionState.SERVICE_DISCOVERED||item.getConnectionState() == ConnectionState.CONNECTED){
                btn.setText(ctx.getString(R.string.disconnect));
                btn.setBackgroundResource(R.mipmap.disconnect);
            }else{
                btn.setText(ctx.getString(R.string.connect));
                btn.setBackgroundResource(R.mipmap.connect);
            }
        }
    }

    /**
     * Called with the bound device and its row position when that row's connect button is clicked.
     */
    public interface OnItemConnectClickListener {
        void onItemConnectClickListener(Device device,int iPos);
    }

}
