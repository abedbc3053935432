// Replacement, written for this project, of ReadCharacteristicCallback from cn.wandersnail:easyble-x.
package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Request;

public interface ReadCharacteristicCallback extends RequestFailedCallback {
    void onCharacteristicRead(Request request, byte[] value);
}
