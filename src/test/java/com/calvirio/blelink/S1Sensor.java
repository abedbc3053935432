package com.calvirio.blelink;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the S1 BLE sensor (a device: not rebuilt), played through Robolectric's Bluetooth shadows.
 * It advertises a name and RSSI, accepts a connection, offers the services and characteristics the app
 * reads and subscribes to with the values it is given, keeps what the app writes (as the characteristic's
 * value) and sends notifications on request.
 */
public class S1Sensor {
    public static final UUID BATTERY_SERVICE = uuid("0000180f"), BATTERY = uuid("00002a19");
    public static final UUID S1_SERVICE = uuid("24fb18fd"), ADC = uuid("24fb2adc"), ADB = uuid("24fb2adb"),
            MAJOR = uuid("24fb2ada"), MINOR = uuid("24fb2ad9"), ADD = uuid("24fb2add"), METAL = uuid("24fb2adf"),
            CLICK = uuid("24fb2acd");
    public static final UUID INFO_SERVICE = uuid("0000180a"), MANUFACTURER = uuid("00002a29"), MODEL = uuid("00002a24"),
            HARDWARE = uuid("00002a27"), FIRMWARE = uuid("00002a26"), SERIAL = uuid("00002a25");
    private static final UUID CCCD = uuid("00002902");
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    public final BluetoothDevice device;
    private final String name;
    private final BluetoothGattService[] services;
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private BluetoothGatt gatt;

    /** A sensor with battery 30 %, adc 01 10, adb 01 20, Major 0001, Minor 0002 and device information texts. */
    public S1Sensor(String name, String address) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        services = new BluetoothGattService[]{
                service(BATTERY_SERVICE, BATTERY, READ | NOTIFY),
                service(S1_SERVICE, ADC, READ | WRITE, ADB, READ | WRITE, MAJOR, READ | WRITE, MINOR, READ | WRITE,
                        ADD, NOTIFY, METAL, NOTIFY, CLICK, NOTIFY),
                service(INFO_SERVICE, MANUFACTURER, READ, MODEL, READ, HARDWARE, READ, FIRMWARE, READ, SERIAL, READ)};
        set(BATTERY, 30).set(ADC, 0x01, 0x10).set(ADB, 0x01, 0x20).set(MAJOR, 0x00, 0x01).set(MINOR, 0x00, 0x02);
        text(MANUFACTURER, "Calvirio").text(MODEL, "S1").text(HARDWARE, "H1.0").text(FIRMWARE, "F2.1").text(SERIAL, "SN0001");
        // Accepts every connection: the link comes up a moment later, as a real device's does.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            for (BluetoothGattService s : services) {
                shadowOf(g).addDiscoverableService(s);
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    shadowOf(g).allowCharacteristicNotification(c);
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(device.getAddress()));
        });
    }

    private static UUID uuid(String head) {
        return UUID.fromString(head + "-0000-1000-8000-00805f9b34fb");
    }

    /** uuid, properties, uuid, properties, ... */
    private BluetoothGattService service(UUID uuid, Object... chars) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < chars.length; i += 2) {
            int properties = (Integer) chars[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) chars[i], properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            s.addCharacteristic(c);
            characteristics.put(c.getUuid(), c);
        }
        return s;
    }

    /** The value the sensor holds for a characteristic. */
    public S1Sensor set(UUID characteristic, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        characteristics.get(characteristic).setValue(value);
        return this;
    }

    public S1Sensor text(UUID characteristic, String value) {
        characteristics.get(characteristic).setValue(value);
        return this;
    }

    /** What the sensor holds now: its own value or the last one the app wrote. */
    public byte[] value(UUID characteristic) {
        return characteristics.get(characteristic).getValue();
    }

    /** Makes the sensor refuse writes with this GATT status (0 accepts them again). */
    public void refuseWrites(int status) {
        shadowOf(gatt).setWriteCharacteristicResult(status);
    }

    /** Advertises once with this RSSI: heard by scans running now and by every scan started later. */
    public void advertise(int rssi) {
        advertise(device, name, rssi);
    }

    /** Any device advertising a name. */
    public static void advertise(BluetoothDevice device, String name, int rssi) {
        ScanResult result = scanResult(device, name, rssi);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static ScanResult scanResult(BluetoothDevice device, String name, int rssi) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        record.write(name.length() + 1);
        record.write(0x09);
        record.write(name.getBytes(), 0, name.length());
        return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** Sends a notification of this characteristic to the connected app. */
    public void notify(UUID characteristic, int... bytes) {
        set(characteristic, bytes);
        BluetoothGattCharacteristic c = characteristics.get(characteristic);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, c.getValue());
    }
}
