// Replacement, written for this project, of EventObserver from cn.wandersnail:easyble-x: what registered
// observers hear. A method runs on the thread its @RunOn names, else on the builder's default.
package cn.wandersnail.ble;

import java.util.UUID;

public interface EventObserver {
    default void onConnectionStateChanged(Device device) {
    }

    /** failType: 1 reconnect limit reached, 2 device not connectable, 3 no connect permission. */
    default void onConnectFailed(Device device, int failType) {
    }

    /** A notification or indication from the device. */
    default void onCharacteristicChanged(Device device, UUID service, UUID characteristic, byte[] value) {
    }

    default void onCharacteristicWrite(Request request, byte[] value) {
    }

    default void onNotificationChanged(Request request, boolean isEnabled) {
    }

    default void onIndicationChanged(Request request, boolean isEnabled) {
    }

    default void onRequestFailed(Request request, int failType, int status, Object value) {
    }
}
