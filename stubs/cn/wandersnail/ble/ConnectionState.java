// Replacement, written for this project, of ConnectionState from cn.wandersnail:easyble-x (not served by
// Maven Central).
package cn.wandersnail.ble;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    SERVICE_DISCOVERING,
    SERVICE_DISCOVERED
}
