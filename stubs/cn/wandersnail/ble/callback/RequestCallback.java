// Replacement, written for this project, of RequestCallback from cn.wandersnail:easyble-x: the base of
// every request callback.
package cn.wandersnail.ble.callback;

public interface RequestCallback {
}
