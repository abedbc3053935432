// Replacement, written for this project, of MtuChangeCallback from cn.wandersnail:easyble-x.
package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Request;

public interface MtuChangeCallback extends RequestFailedCallback {
    void onMtuChanged(Request request, int mtu);
}
