// Replacement, written for this project, of Connection from cn.wandersnail:easyble-x (not served by Maven
// Central): one GATT connection over BluetoothDevice.connectGatt, which discovers services itself once
// connected and runs its requests one at a time. Every GATT event is handled on one worker thread, after the
// call that caused it has returned, so an answer that comes inside the call (as the host gives it) is fine.
package cn.wandersnail.ble;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.Arrays;
import java.util.Collections;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import cn.wandersnail.ble.callback.MtuChangeCallback;
import cn.wandersnail.ble.callback.ReadCharacteristicCallback;
import cn.wandersnail.ble.callback.RequestFailedCallback;

public class Connection {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int FAIL_TYPE_REQUEST_FAILED = 0;
    private static final int FAIL_TYPE_NULL_CHARACTERISTIC = 1;
    private static final int FAIL_TYPE_GATT_STATUS_FAILED = 2;
    private static final int FAIL_TYPE_REQUEST_TIMEOUT = 3;
    private static final int FAIL_TYPE_DISCONNECTED = 4;

    private final EasyBLE ble;
    /** The caller's device: its state is kept up to date; observers get a snapshot per event. */
    final Device device;
    private final ConnectionConfiguration config;
    private final ScheduledExecutorService worker;
    private final PriorityQueue<Queued> queue = new PriorityQueue<>();
    private final Set<UUID> notifying = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Set<UUID> indicating = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback rawCallback;
    private volatile int mtu = 23;
    private long sequence;
    private Request current;
    private int writeOffset;
    private ScheduledFuture<?> requestTimeout;
    private ScheduledFuture<?> connectTimeout;
    private boolean userDisconnected;
    private boolean released;
    private int failedAttempts;

    Connection(EasyBLE ble, Device device, ConnectionConfiguration config) {
        this.ble = ble;
        this.device = device;
        this.config = config;
        worker = ble.worker;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /** 23 until an MTU change succeeds. */
    public int getMtu() {
        return mtu;
    }

    /** Raw GATT events are passed on to this callback as well. */
    public void setBluetoothGattCallback(BluetoothGattCallback callback) {
        rawCallback = callback;
    }

    public boolean hasProperty(UUID service, UUID characteristic, int property) {
        BluetoothGattCharacteristic ch = find(service, characteristic);
        return ch != null && (ch.getProperties() & property) != 0;
    }

    public boolean isNotificationEnabled(UUID service, UUID characteristic) {
        return notifying.contains(characteristic);
    }

    public boolean isIndicationEnabled(UUID service, UUID characteristic) {
        return indicating.contains(characteristic);
    }

    public void execute(Request request) {
        worker.execute(() -> {
            queue.add(new Queued(request, sequence++));
            next();
        });
    }

    void connect() {
        worker.execute(this::attempt);
    }

    void disconnect() {
        worker.execute(() -> {
            userDisconnected = true;
            cancel(connectTimeout);
            if (gatt != null) {
                gatt.disconnect();
            }
        });
    }

    void release() {
        worker.execute(() -> {
            userDisconnected = true;
            released = true;
            cancel(connectTimeout);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            dropRequests();
            setState(ConnectionState.DISCONNECTED);
        });
    }

    private void attempt() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !ble.granted(Manifest.permission.BLUETOOTH_CONNECT)) {
            connectFailed(3);
            return;
        }
        setState(ConnectionState.CONNECTING);
        BluetoothDevice remote = device.originDevice;
        BluetoothGatt g = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? remote.connectGatt(ble.application, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                : remote.connectGatt(ble.application, false, gattCallback);
        if (g == null) {
            connectFailed(2);
            return;
        }
        gatt = g;
        connectTimeout = worker.schedule(() -> {
            ble.log("connect timeout: " + device.getAddress());
            attemptFailed();
        }, config.connectTimeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** A connection attempt that failed, or a link lost: tried again while auto-reconnect allows it. */
    private void attemptFailed() {
        cancel(connectTimeout);
        dropRequests();
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        if (!userDisconnected && config.autoReconnect && failedAttempts++ < ConnectionConfiguration.RECONNECT_LIMIT) {
            attempt();
        } else {
            if (!userDisconnected) {
                connectFailed(1);
            }
            setState(ConnectionState.DISCONNECTED);
        }
    }

    private void connectFailed(int failType) {
        setState(ConnectionState.DISCONNECTED);
        Device snapshot = device.snapshot();
        ble.notifyObservers("onConnectFailed", new Class<?>[]{Device.class, int.class},
                o -> o.onConnectFailed(snapshot, failType));
    }

    private void setState(ConnectionState state) {
        if (device.connectionState == state) {
            return;
        }
        device.connectionState = state;
        ble.log(device.getAddress() + ": " + state);
        Device snapshot = device.snapshot();
        ble.notifyObservers("onConnectionStateChanged", new Class<?>[]{Device.class},
                o -> o.onConnectionStateChanged(snapshot));
    }

    private void onConnectionState(BluetoothGatt g, int status, int newState) {
        if (released) {
            return;
        }
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            gatt = g;
            cancel(connectTimeout);
            failedAttempts = 0;
            setState(ConnectionState.CONNECTED);
            setState(ConnectionState.SERVICE_DISCOVERING);
            if (!g.discoverServices()) {
                g.disconnect();
            }
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            mtu = 23;
            notifying.clear();
            indicating.clear();
            attemptFailed();
        }
    }

    private void next() {
        if (current != null || queue.isEmpty()) {
            return;
        }
        Request r = queue.poll().request;
        current = r;
        if (gatt == null || device.connectionState != ConnectionState.SERVICE_DISCOVERED) {
            fail(r, FAIL_TYPE_DISCONNECTED, -1);
            return;
        }
        requestTimeout = worker.schedule(() -> fail(r, FAIL_TYPE_REQUEST_TIMEOUT, -1),
                config.requestTimeoutMillis, TimeUnit.MILLISECONDS);
        BluetoothGattCharacteristic ch = find(r.service, r.characteristic);
        boolean started;
        switch (r.type) {
            case CHANGE_MTU:
                started = gatt.requestMtu(r.values[0]);
                break;
            case SET_PREFERRED_PHY:
                started = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
                if (started) {
                    gatt.setPreferredPhy(r.values[0], r.values[1], r.values[2]);
                }
                break;
            default:
                if (ch == null) {
                    fail(r, FAIL_TYPE_NULL_CHARACTERISTIC, -1);
                    return;
                }
                started = start(r, ch);
        }
        if (!started) {
            fail(r, FAIL_TYPE_REQUEST_FAILED, -1);
        }
    }

    private boolean start(Request r, BluetoothGattCharacteristic ch) {
        switch (r.type) {
            case READ_CHARACTERISTIC:
                return gatt.readCharacteristic(ch);
            case WRITE_CHARACTERISTIC:
                writeOffset = 0;
                return writePackage(r, ch);
            default:
                BluetoothGattDescriptor cccd = ch.getDescriptor(CLIENT_CONFIG);
                if (cccd == null || !gatt.setCharacteristicNotification(ch, r.enable)) {
                    return false;
                }
                byte[] value = !r.enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                        : r.type == Request.Type.SET_NOTIFICATION ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return gatt.writeDescriptor(cccd, value) == BluetoothGatt.GATT_SUCCESS;
                }
                cccd.setValue(value);
                return gatt.writeDescriptor(cccd);
        }
    }

    /** Writes the next package of r; without waiting for answers, the one after follows after the package delay. */
    private boolean writePackage(Request r, BluetoothGattCharacteristic ch) {
        WriteOptions options = options(r);
        int end = Math.min(r.value.length, writeOffset + options.packageSize);
        byte[] pkg = Arrays.copyOfRange(r.value, writeOffset, end);
        writeOffset = end;
        boolean written;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            written = gatt.writeCharacteristic(ch, pkg, options.writeType) == BluetoothGatt.GATT_SUCCESS;
        } else {
            ch.setValue(pkg);
            ch.setWriteType(options.writeType);
            written = gatt.writeCharacteristic(ch);
        }
        if (written && !options.waitWriteResult) {
            afterPackage(r, ch);
        }
        return written;
    }

    private void afterPackage(Request r, BluetoothGattCharacteristic ch) {
        WriteOptions options = options(r);
        if (writeOffset < r.value.length) {
            worker.schedule(() -> {
                if (current == r && !writePackage(r, ch)) {
                    fail(r, FAIL_TYPE_REQUEST_FAILED, -1);
                }
            }, options.packageWriteDelayMillis, TimeUnit.MILLISECONDS);
        } else {
            complete(r, () -> ble.notifyObservers("onCharacteristicWrite", new Class<?>[]{Request.class, byte[].class},
                    o -> o.onCharacteristicWrite(r, r.value)));
        }
    }

    private static WriteOptions options(Request r) {
        return r.writeOptions != null ? r.writeOptions : new WriteOptions.Builder().build();
    }

    private void complete(Request r, Runnable deliver) {
        if (current != r) {
            return;
        }
        cancel(requestTimeout);
        current = null;
        deliver.run();
        int delay = r.type == Request.Type.WRITE_CHARACTERISTIC ? options(r).requestWriteDelayMillis : 0;
        worker.schedule(this::next, delay, TimeUnit.MILLISECONDS);
    }

    private void fail(Request r, int failType, int status) {
        complete(r, () -> {
            ble.log("request failed: " + r.type + " " + r.characteristic + " type " + failType + " status " + status);
            if (r.callback instanceof RequestFailedCallback) {
                RequestFailedCallback cb = (RequestFailedCallback) r.callback;
                ble.post(cb, "onRequestFailed", new Class<?>[]{Request.class, int.class, int.class, Object.class}, false,
                        () -> cb.onRequestFailed(r, failType, status, r.value));
            } else {
                ble.notifyObservers("onRequestFailed", new Class<?>[]{Request.class, int.class, int.class, Object.class},
                        o -> o.onRequestFailed(r, failType, status, r.value));
            }
        });
    }

    private void dropRequests() {
        if (current != null) {
            fail(current, FAIL_TYPE_DISCONNECTED, -1);
        }
        while (!queue.isEmpty()) {
            Request r = queue.poll().request;
            current = r;
            fail(r, FAIL_TYPE_DISCONNECTED, -1);
        }
    }

    private BluetoothGattCharacteristic find(UUID service, UUID characteristic) {
        BluetoothGatt g = gatt;
        BluetoothGattService s = g == null || service == null ? null : g.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    private static void cancel(ScheduledFuture<?> future) {
        if (future != null) {
            future.cancel(false);
        }
    }

    /** Runs on the worker thread an answer of the device, if it answers the current request. */
    private void answer(BluetoothGattCharacteristic ch, int status, Runnable onSuccess, Request.Type... types) {
        worker.execute(() -> {
            Request r = current;
            if (r == null || !Arrays.asList(types).contains(r.type) || ch != null && !ch.getUuid().equals(r.characteristic)) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onSuccess.run();
            } else {
                fail(r, FAIL_TYPE_GATT_STATUS_FAILED, status);
            }
        });
    }

    /** Hands a raw GATT event on to the callback set with setBluetoothGattCallback, if any. */
    private void passOn(RawEvent event) {
        BluetoothGattCallback raw = rawCallback;
        if (raw != null) {
            event.on(raw);
        }
    }

    private interface RawEvent {
        void on(BluetoothGattCallback callback);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            passOn(raw -> raw.onConnectionStateChange(g, status, newState));
            worker.execute(() -> onConnectionState(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            passOn(raw -> raw.onServicesDiscovered(g, status));
            worker.execute(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    setState(ConnectionState.SERVICE_DISCOVERED);
                    next();
                } else {
                    g.disconnect();
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
            passOn(raw -> raw.onCharacteristicRead(g, ch, value, status));
            answer(ch, status, () -> {
                Request r = current;
                complete(r, () -> {
                    if (r.callback instanceof ReadCharacteristicCallback) {
                        ReadCharacteristicCallback cb = (ReadCharacteristicCallback) r.callback;
                        ble.post(cb, "onCharacteristicRead", new Class<?>[]{Request.class, byte[].class}, false,
                                () -> cb.onCharacteristicRead(r, value));
                    }
                });
            }, Request.Type.READ_CHARACTERISTIC);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            onCharacteristicRead(g, ch, ch.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            passOn(raw -> raw.onCharacteristicWrite(g, ch, status));
            answer(ch, status, () -> {
                if (options(current).waitWriteResult) {
                    afterPackage(current, ch);
                }
            }, Request.Type.WRITE_CHARACTERISTIC);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            passOn(raw -> raw.onDescriptorWrite(g, descriptor, status));
            answer(descriptor.getCharacteristic(), status, () -> {
                Request r = current;
                boolean notification = r.type == Request.Type.SET_NOTIFICATION;
                Set<UUID> enabled = notification ? notifying : indicating;
                if (r.enable) {
                    enabled.add(r.characteristic);
                } else {
                    enabled.remove(r.characteristic);
                }
                complete(r, () -> ble.notifyObservers(notification ? "onNotificationChanged" : "onIndicationChanged",
                        new Class<?>[]{Request.class, boolean.class}, o -> {
                            if (notification) {
                                o.onNotificationChanged(r, r.enable);
                            } else {
                                o.onIndicationChanged(r, r.enable);
                            }
                        }));
            }, Request.Type.SET_NOTIFICATION, Request.Type.SET_INDICATION);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            passOn(raw -> raw.onMtuChanged(g, newMtu, status));
            answer(null, status, () -> {
                Request r = current;
                mtu = newMtu;
                complete(r, () -> {
                    if (r.callback instanceof MtuChangeCallback) {
                        MtuChangeCallback cb = (MtuChangeCallback) r.callback;
                        ble.post(cb, "onMtuChanged", new Class<?>[]{Request.class, int.class}, false,
                                () -> cb.onMtuChanged(r, newMtu));
                    }
                });
            }, Request.Type.CHANGE_MTU);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            passOn(raw -> raw.onPhyUpdate(g, txPhy, rxPhy, status));
            answer(null, status, () -> complete(current, () -> { }), Request.Type.SET_PREFERRED_PHY);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            passOn(raw -> raw.onCharacteristicChanged(g, ch, value));
            Device snapshot = device.snapshot();
            UUID service = ch.getService().getUuid();
            ble.notifyObservers("onCharacteristicChanged", new Class<?>[]{Device.class, UUID.class, UUID.class, byte[].class},
                    o -> o.onCharacteristicChanged(snapshot, service, ch.getUuid(), value));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            onCharacteristicChanged(g, ch, ch.getValue());
        }
    };

    /** A queued request: higher priority first, then in the order executed. */
    private static final class Queued implements Comparable<Queued> {
        final Request request;
        final long order;

        Queued(Request request, long order) {
            this.request = request;
            this.order = order;
        }

        @Override
        public int compareTo(Queued o) {
            int byPriority = Integer.compare(o.request.priority, request.priority);
            return byPriority != 0 ? byPriority : Long.compare(order, o.order);
        }
    }
}
