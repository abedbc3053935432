// Replacement, written for this project, of ScanListener from cn.wandersnail:easyble-x. Called on the
// main thread.
package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Device;

public interface ScanListener {
    int ERROR_LACK_LOCATION_PERMISSION = 0;
    int ERROR_LOCATION_SERVICE_CLOSED = 1;
    int ERROR_SCAN_FAILED = 2;
    int ERROR_LACK_SCAN_PERMISSION = 3;
    int ERROR_LACK_CONNECT_PERMISSION = 4;

    void onScanStart();

    void onScanStop();

    void onScanResult(Device device, boolean isConnectedBySys);

    void onScanError(int errorCode, String errorMsg);
}
