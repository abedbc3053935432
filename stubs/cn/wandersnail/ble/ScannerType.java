// Replacement, written for this project, of ScannerType from cn.wandersnail:easyble-x: this replacement
// scans with BluetoothLeScanner only.
package cn.wandersnail.ble;

public enum ScannerType {
    LE
}
