// Replacement, written for this project, of Device from cn.wandersnail:easyble-x: one advertising (or
// connected) BLE device. Devices are equal when their addresses are.
package cn.wandersnail.ble;

import android.bluetooth.BluetoothDevice;

public class Device {
    final BluetoothDevice originDevice;
    private final String name;
    private int rssi;
    private final long roundTime;
    volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;

    Device(BluetoothDevice originDevice, String name, int rssi, long roundTime) {
        this.originDevice = originDevice;
        this.name = name;
        this.rssi = rssi;
        this.roundTime = roundTime;
    }

    /** A copy that keeps the state this device has now. */
    Device snapshot() {
        Device copy = new Device(originDevice, name, rssi, roundTime);
        copy.connectionState = connectionState;
        return copy;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return originDevice.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /** Milliseconds between this advertisement and the one before it from the same address (0 for the first). */
    public long getRoundTime() {
        return roundTime;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && getAddress().equals(((Device) o).getAddress());
    }

    @Override
    public int hashCode() {
        return getAddress().hashCode();
    }
}
