// Replacement, written for this project, of EasyBLE from cn.wandersnail:easyble-x (not served by Maven
// Central): scanning, connections and the delivery of events to observers, over Android's own
// BluetoothAdapter, BluetoothLeScanner and BluetoothGatt.
package cn.wandersnail.ble;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import cn.wandersnail.ble.callback.ScanListener;
import cn.wandersnail.commons.observer.Observe;
import cn.wandersnail.commons.poster.RunOn;
import cn.wandersnail.commons.poster.ThreadMode;

public class EasyBLE {
    private static final String TAG = "EasyBLE";
    private static volatile EasyBLE instance;

    private final ScanConfiguration scanConfiguration;
    private final boolean observeAnnotationRequired;
    private final ThreadMode methodDefaultThreadMode;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService background = Executors.newSingleThreadExecutor(EasyBLE::daemon);
    /** The thread every connection handles its GATT events and requests on. */
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(EasyBLE::daemon);
    private final List<EventObserver> observers = new CopyOnWriteArrayList<>();
    private final List<ScanListener> scanListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    /** Time (ns) of the last advertisement per address in the current scan. */
    private final Map<String, Long> lastSeen = new HashMap<>();
    Application application;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private boolean logEnabled;
    private volatile boolean scanning;
    private final Runnable scanPeriodEnd = this::stopScan;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            stop(true);
            scanError(ScanListener.ERROR_SCAN_FAILED, "scan failed: " + errorCode);
        }
    };

    private EasyBLE(Builder builder) {
        scanConfiguration = builder.scanConfiguration;
        observeAnnotationRequired = builder.observeAnnotationRequired;
        methodDefaultThreadMode = builder.methodDefaultThreadMode;
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    public static EasyBLE getInstance() {
        // In this stub this gives null until Builder.build has run, whereas easyble-x's
        // getInstance builds an instance with default settings when there is none yet.
        return instance;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    void log(String msg) {
        if (logEnabled) {
            Log.d(TAG, msg);
        }
    }

    public synchronized void initialize(Application application) {
        this.application = application;
        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public boolean isInitialized() {
        return application != null && adapter != null;
    }

    public boolean isBluetoothOn() {
        return adapter != null && adapter.isEnabled();
    }

    public void registerObserver(EventObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterObserver(EventObserver observer) {
        observers.remove(observer);
    }

    public boolean isObserverRegistered(EventObserver observer) {
        return observers.contains(observer);
    }

    public void addScanListener(ScanListener listener) {
        if (!scanListeners.contains(listener)) {
            scanListeners.add(listener);
        }
    }

    public void removeScanListener(ScanListener listener) {
        scanListeners.remove(listener);
    }

    public boolean isScanning() {
        return scanning;
    }

    public synchronized void startScan() {
        if (!isInitialized() || scanning || !isBluetoothOn()) {
            return;
        }
        int error = scanPermissionError();
        if (error >= 0) {
            scanError(error, "scan refused");
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            scanError(ScanListener.ERROR_SCAN_FAILED, "no LE scanner");
            return;
        }
        scanning = true;
        lastSeen.clear();
        for (ScanListener l : scanListeners) {
            mainHandler.post(l::onScanStart);
        }
        if (scanConfiguration.acceptSysConnectedDevice) {
            BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
            for (BluetoothDevice d : manager.getConnectedDevices(BluetoothProfile.GATT)) {
                Device device = new Device(d, d.getName(), 0, 0);
                for (ScanListener l : scanListeners) {
                    mainHandler.post(() -> l.onScanResult(device, true));
                }
            }
        }
        log("scan start");
        scanner.startScan(null, scanConfiguration.scanSettings, scanCallback);
        mainHandler.postDelayed(scanPeriodEnd, scanConfiguration.scanPeriodMillis);
    }

    public void stopScan() {
        stop(true);
    }

    /** Stops without telling the listeners. */
    public void stopScanQuietly() {
        stop(false);
    }

    private synchronized void stop(boolean notify) {
        mainHandler.removeCallbacks(scanPeriodEnd);
        if (!scanning) {
            return;
        }
        scanning = false;
        try {
            scanner.stopScan(scanCallback);
        } catch (RuntimeException e) {
            log("stopScan: " + e);
        }
        if (notify) {
            for (ScanListener l : scanListeners) {
                mainHandler.post(l::onScanStop);
            }
        }
    }

    /** -1 when scanning is allowed, else the onScanError code. */
    private int scanPermissionError() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!granted(Manifest.permission.BLUETOOTH_SCAN)) {
                return ScanListener.ERROR_LACK_SCAN_PERMISSION;
            }
            return granted(Manifest.permission.BLUETOOTH_CONNECT) ? -1 : ScanListener.ERROR_LACK_CONNECT_PERMISSION;
        }
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return ScanListener.ERROR_LACK_LOCATION_PERMISSION;
        }
        LocationManager lm = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && LocationManagerCompat.isLocationEnabled(lm) ? -1 : ScanListener.ERROR_LOCATION_SERVICE_CLOSED;
    }

    boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(application, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void scanError(int code, String msg) {
        for (ScanListener l : scanListeners) {
            mainHandler.post(() -> l.onScanError(code, msg));
        }
    }

    private synchronized void handleScanResult(ScanResult result) {
        BluetoothDevice d = result.getDevice();
        if (!scanning || scanConfiguration.onlyAcceptBleDevice && d.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            return;
        }
        String name = d.getName();
        if (name == null && result.getScanRecord() != null) {
            name = result.getScanRecord().getDeviceName();
        }
        Long previous = lastSeen.put(d.getAddress(), result.getTimestampNanos());
        long roundTime = previous == null ? 0 : (result.getTimestampNanos() - previous) / 1000000;
        Device device = new Device(d, name, result.getRssi(), roundTime);
        Connection connection = connections.get(d.getAddress());
        if (connection != null) {
            device.connectionState = connection.device.connectionState;
        }
        for (ScanListener l : scanListeners) {
            mainHandler.post(() -> l.onScanResult(device, false));
        }
    }

    /** One connection per address: a live one is returned as it is, a dead one replaced. */
    public synchronized Connection connect(Device device, ConnectionConfiguration configuration) {
        Connection connection = connections.get(device.getAddress());
        if (connection != null && connection.device.connectionState == ConnectionState.DISCONNECTED) {
            connection.release();
            connection = null;
        }
        if (connection == null) {
            connection = new Connection(this, device, configuration);
            connections.put(device.getAddress(), connection);
            connection.connect();
        }
        return connection;
    }

    public Connection getConnection(Device device) {
        return device == null ? null : connections.get(device.getAddress());
    }

    public void disconnectConnection(Device device) {
        Connection connection = getConnection(device);
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void releaseConnection(Device device) {
        Connection connection = device == null ? null : connections.remove(device.getAddress());
        if (connection != null) {
            connection.release();
        }
    }

    /** Calls an observer method (by name and parameter types) on each observer, on its thread. */
    void notifyObservers(String method, Class<?>[] types, ObserverCall call) {
        for (EventObserver observer : observers) {
            post(observer, method, types, true, () -> call.on(observer));
        }
    }

    /** Runs call on the thread that target's method asks for with @RunOn, else on the default one. */
    void post(Object target, String method, Class<?>[] types, boolean isObserver, Runnable call) {
        Method m = null;
        try {
            m = target.getClass().getMethod(method, types);
        } catch (NoSuchMethodException e) {
            log("no method " + method + " on " + target.getClass());
        }
        if (isObserver && observeAnnotationRequired && (m == null || !m.isAnnotationPresent(Observe.class))) {
            return;
        }
        RunOn runOn = m == null ? null : m.getAnnotation(RunOn.class);
        switch (runOn == null ? methodDefaultThreadMode : runOn.value()) {
            case MAIN:
                mainHandler.post(call);
                break;
            case BACKGROUND:
                background.execute(call);
                break;
            default:
                call.run();
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    }

    interface ObserverCall {
        void on(EventObserver observer);
    }

    public static class Builder {
        private ScanConfiguration scanConfiguration = new ScanConfiguration();
        private boolean observeAnnotationRequired = true;
        private ThreadMode methodDefaultThreadMode = ThreadMode.MAIN;

        public Builder setScanConfiguration(ScanConfiguration scanConfiguration) {
            this.scanConfiguration = scanConfiguration;
            return this;
        }

        /** When false, every observer method is called, with or without @Observe. */
        public Builder setObserveAnnotationRequired(boolean observeAnnotationRequired) {
            this.observeAnnotationRequired = observeAnnotationRequired;
            return this;
        }

        public Builder setMethodDefaultThreadMode(ThreadMode methodDefaultThreadMode) {
            this.methodDefaultThreadMode = methodDefaultThreadMode;
            return this;
        }

        /** Only ScannerType.LE is offered. */
        public Builder setScannerType(ScannerType scannerType) {
            // The argument is ignored, so every scan goes through BluetoothLeScanner, whereas
            // easyble-x also offers scanning with the legacy and the classic scanner.
            return this;
        }

        public EasyBLE build() {
            synchronized (EasyBLE.class) {
                instance = new EasyBLE(this);
            }
            return instance;
        }
    }
}
