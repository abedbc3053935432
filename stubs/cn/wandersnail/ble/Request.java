// Replacement, written for this project, of Request from cn.wandersnail:easyble-x: one GATT operation,
// queued on a Connection and run after the ones before it (higher priority first).
package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.ble.callback.RequestCallback;

public class Request {
    enum Type { READ_CHARACTERISTIC, WRITE_CHARACTERISTIC, SET_NOTIFICATION, SET_INDICATION, CHANGE_MTU, SET_PREFERRED_PHY }

    final Type type;
    final UUID service;
    final UUID characteristic;
    final byte[] value;
    /** Notification/indication on or off. */
    final boolean enable;
    /** The MTU asked for, or tx PHY, rx PHY and PHY options. */
    final int[] values;
    final String tag;
    final int priority;
    final RequestCallback callback;
    final WriteOptions writeOptions;

    Request(RequestBuilder<?> builder) {
        type = builder.type;
        service = builder.service;
        characteristic = builder.characteristic;
        value = builder.value;
        enable = builder.enable;
        values = builder.values;
        tag = builder.tag;
        priority = builder.priority;
        callback = builder.callback;
        writeOptions = builder.writeOptions;
    }

    public String getTag() {
        return tag;
    }

    public void execute(Connection connection) {
        connection.execute(this);
    }
}
