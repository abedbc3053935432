/*
 * Scans for BLE devices whose names start with "S1_" or "DMT_S1_", lists them, and on a connect
 * click opens a connection through EasyBLE and collects a fixed set of characteristic values.
 * Connection states reach onConnectionStateChanged as an observer; on SERVICE_DISCOVERED it walks
 * every GATT service and characteristic and issues reads whose callbacks store byte arrays and set
 * isGet* flags. A one-second timer thread posts MSG_CHECK_CONNECT_STATE to a main-thread Handler,
 * and CheckConnectState hands every collected value to the application object and broadcasts
 * "action.fragment" once all flags are set, or disconnects and reports failure after
 * CONNECT_TIMEOUT ticks. The flags, arrays, mDeviceIndex and progressVal are shared by the read
 * callbacks, the timer and the UI, and are reset before each connection attempt.
 */
package com.calvirio.blelink.ui.fragment;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.wandersnail.ble.Connection;
import cn.wandersnail.ble.ConnectionConfiguration;
import cn.wandersnail.ble.ConnectionState;
import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.ble.Request;
import cn.wandersnail.ble.RequestBuilder;
import cn.wandersnail.ble.RequestBuilderFactory;
import cn.wandersnail.ble.callback.MtuChangeCallback;
import cn.wandersnail.ble.callback.ReadCharacteristicCallback;
import cn.wandersnail.ble.callback.ScanListener;
import cn.wandersnail.commons.observer.Observe;
import cn.wandersnail.commons.poster.RunOn;
import cn.wandersnail.commons.poster.Tag;
import cn.wandersnail.commons.poster.ThreadMode;
import cn.wandersnail.commons.util.StringUtils;
import cn.wandersnail.commons.util.ToastUtils;
import cn.wandersnail.widget.listview.PullRefreshLayout;

import com.calvirio.blelink.MyApplication;
import com.calvirio.blelink.MyObserver;
import com.calvirio.blelink.R;
import com.calvirio.blelink.adapter.BaseListAdapter;
import com.calvirio.blelink.adapter.ListAdapter;
import com.calvirio.blelink.data.Item;
import com.calvirio.blelink.logview.LogView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scanner page fragment
 */
public class FragmentScanner extends Fragment implements ListAdapter.OnItemConnectClickListener, MyObserver {
    private static final String TAG = "FragmentScanner";

    /**
     * Root view kept across onCreateView calls, so the list and its adapter survive the fragment's
     * view being recreated.
     */
    private View mRootView;
    private LinearLayout layoutEmpty;
    private Button btnRefresh;

    private ListAdapter listAdapter;
    private PullRefreshLayout refreshLayout;
    private ListView listview;
    private Connection connection;
    /**
     * The same list object is handed to ListAdapter at construction; this class never adds to it
     * directly, and only reads it by index (mDeviceIndex) or scans it in isDeviceConnected.
     */
    private final List<Device> devList = new ArrayList<>();
    /**
     * Rebuilt on each SERVICE_DISCOVERED event: one entry per service, each followed by entries
     * for that service's characteristics.
     */
    private final List<Item> itemList = new ArrayList<>();
    /**
     * Number of timer ticks CheckConnectState allows before giving up; with the timer's 1000 ms
     * sleep, 30 gives roughly 30 seconds for the connect plus every read.
     */
    private static int CONNECT_TIMEOUT = 30;
    /**
     * Created in initViews, which runs from onCreateView on the main thread, so messages sent from
     * the timer or disconnect threads are handled on the main thread.
     */
    private Handler mHandler;
    private Thread timeThread;
    /**
     * Loop condition of the timer thread; startTimeThread sets it and stopTimeThread clears it.
     */
    private boolean timeRunFlag = true;
    /**
     * Copies of the values read after service discovery; CheckConnectState passes them to the
     * application object once every matching flag is set.
     */
    private byte[] adcOld, adbOld, majorVal, minorVal, mManufacturer, mModel, mHardware, mFirmware,mSerialNumber;
    /**
     * Battery level parsed from its read; initViews starts it at 100 until a read replaces it.
     */
    private int iBetary;
    /**
     * Position in devList of the device being connected; CheckConnectState, setUserVisibleHint and
     * updateDeviceState all look up or refresh that row.
     */
    private int mDeviceIndex;

    /**
     * Handler message asking for one CheckConnectState pass; sent once per timer tick.
     */
    private static final int MSG_CHECK_CONNECT_STATE = 0x100;
    /**
     * Handler message asking for the row at mDeviceIndex to be redrawn; sent after a disconnect.
     */
    private static final int MSG_UPDATE_DEVICE = 0x101;

    MyApplication bleData;
    private ProgressDialog progressDlg;

    /**
     * Tick counter for the current attempt: set to 0 on each connect click and incremented by
     * every CheckConnectState call.
     */
    private int progressVal = 0;

    /**
     * Connection-phase flags set by onConnectionStateChanged and cleared by resetStates;
     * isGetConnectingState keeps the "connecting" log line to one per attempt.
     */
    private boolean isGetConnectingState;
    private boolean isGetConnectedState;
    private boolean isGetConnAndDiscovering;
    private boolean isGetConnAndDiscovered;

    /**
     * Set by the read callback for the matching characteristic; isConnectReady requires all ten.
     */
    boolean isGetAdc;
    boolean isGetAdb;
    boolean isGetBetary;
    boolean isGetManufacturer;
    boolean isGetModel;
    boolean isGetHardware;
    boolean isGetFirmware;
    boolean isGetSerialNumber;
    boolean isGetMajor;
    boolean isGetMinor;

    /**
     * Service and characteristic UUIDs recorded by the read callback and handed to the application
     * object together with the values.
     */
    UUID mService;
    UUID mCharacteristicAdc;
    UUID mCharacteristicAdb;
    UUID mCharacteristicAda;
    UUID mCharacteristicAd9;
    private ProgressBar mWaitingProgressBar;

    /**
     * Registered in onCreate and removed in onDestroy, so scan events reach this fragment for its
     * whole lifetime, not just while its view exists.
     */
    private final ScanListener scanListener = new ScanListener() {
        @Override
        public void onScanStart() {

        }

        @Override
        public void onScanStop() {
            // Resets the button icon and spinner only if no scan is running when the callback
            // arrives, so a scan restarted in between keeps its stop icon.
            if (!EasyBLE.getInstance().isScanning()) {
                btnRefresh.setBackgroundResource(R.mipmap.scan);
                if (mWaitingProgressBar.isShown()) {
                    mWaitingProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onScanResult(Device device, boolean isConnectedBySys) {
            //Only devices named "S1_..." or "DMT_S1_..." are listed
            if (device.getName() != null && device.getName().length() >= 3) {
                // Names shorter than 3 characters or null are dropped. Examples: "S1_A" (length 4)
                // passes on its 3-character prefix; "S1_ABCD" (length 7) passes on the short
                // prefix; "DMT_S1_X" (length 8) passes on the 7-character prefix; "DMT_S1" (length
                // 6) fails because it is checked only against "S1_".
                if (device.getName().length() < 7) {
                    if (!device.getName().substring(0, 3).equals("S1_")) {
                        return;
                    }
                } else {
                    String prefix = device.getName().substring(0, 3);
                    String longPrefix = device.getName().substring(0, 7);
                    if (!prefix.equals("S1_") && !longPrefix.equals("DMT_S1_")) {
                        return;
                    }
                }
                // Any matching device hides the empty-list placeholder and the waiting spinner.
                layoutEmpty.setVisibility(View.INVISIBLE);
                if (mWaitingProgressBar.isShown()) {
                    mWaitingProgressBar.setVisibility(View.INVISIBLE);
                }
                listAdapter.add(device);
            }
        }

        @Override
        public void onScanError(int errorCode, String errorMsg) {
            // Shows a short toast for codes 0 to 4; case 2 includes the code in its text, and any
            // other code shows nothing.
            switch (errorCode) {
                case 0:
                    ToastUtils.showShort("缺少定位权限");
                    break;
                case 1:
                    ToastUtils.showShort("位置服务未开启");
                    break;
                case 2:
                    ToastUtils.showShort("搜索出错：" + errorCode);
                    break;
                case 3:
                    ToastUtils.showShort("缺少搜索权限");
                    break;
                case 4:
                    ToastUtils.showShort("缺少连接权限");
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The isObserverRegistered check keeps the fragment from being registered twice; onDestroy
        // undoes both registrations.
        super.onCreate(savedInstanceState);
        //Add scan listener
        EasyBLE.getInstance().addScanListener(scanListener);
        //Register the observer
        if (!EasyBLE.getInstance().isObserverRegistered(this)) {
            EasyBLE.getInstance().registerObserver(this);
        }
    }

    /**
     * The root view is created once and reused on later calls
     *
     * @param inflater  inflater
     * @param container container
     * @param savedInstanceState savedInstanceState
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = mRootView;
        /*1.If the view doesn't exist yet, inflate() it;
         *2.Otherwise detach it from its old parent before returning it
         */
        if (rootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_scanner, container, false);
            rootView = mRootView;
            initViews(rootView);
            // A scan starts automatically only on the first inflation and only when EasyBLE is
            // initialized and Bluetooth is on; stopScan first resets any scan already running.
            if (EasyBLE.getInstance().isInitialized() && EasyBLE.getInstance().isBluetoothOn()) {
                EasyBLE.getInstance().stopScan();
                doStartScan();
            }
        } else {
            // A View can have only one parent, so the cached root is detached before being
            // returned; adding it to the new container while still attached elsewhere would throw
            // IllegalStateException.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * Initialize preliminary resource information and listen
     *
     * @param rootView rootView
     */
    private void initViews(View rootView) {
        // Clears every readiness flag and sets the battery default before any connection can
        // start.
        resetStates();
        iBetary = 100;
        bleData = (MyApplication) getActivity().getApplication();
        //Select the first device
        mDeviceIndex = 0;
        // Dispatches the two message codes; both handlers touch views, which is why they run here
        // on the main thread rather than on the sending thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_UPDATE_DEVICE:
                        updateDeviceState();
                        break;
                    case MSG_CHECK_CONNECT_STATE:
                        CheckConnectState();
                        break;
                }
            }
        };
        mWaitingProgressBar = rootView.findViewById(R.id.progressBar_show_wait_singlemonitoring);
        btnRefresh = rootView.findViewById(R.id.ib_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.ib_refresh) {
                    //Scan only when no device in devList is SERVICE_DISCOVERED or CONNECTED
                    if ((devList.size() == 0)|| (isDeviceConnected() == false)) {
                        if (EasyBLE.getInstance().isInitialized()) {
                            EasyBLE.getInstance().stopScan();
                            doStartScan();
                        }
                    } else {
                        ToastUtils.showShort(getString(R.string.needdisconnect));
                    }
                }
            }
        });
        listview = rootView.findViewById(R.id.lv);
        listAdapter = new ListAdapter(getContext(), devList);
        listview.setAdapter(listAdapter);
        listAdapter.setOnItemConnectClickListener(new BaseListAdapter.onItemConnectListener() {
            @Override
            public void obConnectClick(int position) {
                ToastUtils.showShort("btnConnect click at list item: " + position);
            }
        });
        // Routes connect-button clicks to onItemConnectClickListener with the clicked device and
        // its list position.
        listAdapter.setOnItemConnectClickListener(this);
        //PullRefreshLayout
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.titleColorSelected));
        // Unlike the refresh button, a pull restarts the scan whatever the connection state; the
        // spinner is hidden after 500 ms whether or not the scan has found anything.
        refreshLayout.setOnRefreshListener(() -> {
            if (EasyBLE.getInstance().isInitialized()) {
                EasyBLE.getInstance().stopScan();
                doStartScan();
            }
            refreshLayout.postDelayed(() -> refreshLayout.setRefreshing(false), 500);
        });
        layoutEmpty = rootView.findViewById(R.id.layoutEmpty);
    }

    /**
     * Is the device connected
     *
     * @return boolean
     */
    private boolean isDeviceConnected() {
        // Stops at the first device in CONNECTED or SERVICE_DISCOVERED; CONNECTING and
        // SERVICE_DISCOVERING count as not connected, and an empty list gives false.
        boolean isConnected = false;
        for (Device d:devList)
        {
            if ((d.getConnectionState() == ConnectionState.SERVICE_DISCOVERED) ||
                    (d.getConnectionState() == ConnectionState.CONNECTED)) {
                isConnected = true;
                break;
            }
        }
        return isConnected;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the timer so no further connect checks are posted once the view is torn down.
        stopTimeThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in onCreate.
        EasyBLE.getInstance().removeScanListener(scanListener);
        EasyBLE.getInstance().unregisterObserver(this);
    }

    /**
     * Called when the visibility of the fragment to the user changes;
     * refreshes the selected list item when it becomes visible
     *
     * @param isVisibleToUser isVisibleToUser
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Redraws only the row of the last selected device; mDeviceIndex is 0 until a connect
            // click sets it.
            if (devList.size() > 0) {
                Device device = devList.get(mDeviceIndex);
                if (device != null) {
                    listAdapter.updateItem(mDeviceIndex);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops scanning whenever the page is paused; onResume does not restart it, so the user
        // restarts it with the button or a pull.
        if (EasyBLE.getInstance().isInitialized()) {
            EasyBLE.getInstance().stopScan();
        }
    }

    /**
     * All states judge Ready
     *
     * @return boolean
     */
    private boolean isConnectReady() {
        // Needs the battery level, the four values from the "24fb18fd" service and the five
        // device-information values; if any of these characteristics is missing or its read never
        // succeeds, this stays false and CheckConnectState ends at the timeout.
        return isGetAdc && isGetAdb && isGetBetary && isGetFirmware && isGetHardware &&
                isGetMajor && isGetManufacturer && isGetMinor && isGetModel && isGetSerialNumber;
    }

    /**
     * Check for connection status
     */
    private void CheckConnectState() {
        //After CONNECT_TIMEOUT checks, if the device is still not ready, report an error.
        if (progressVal < CONNECT_TIMEOUT) {
            //Judging connection status
            if (isConnectReady()) {
                // The timer stops first so no further tick re-enters this branch after the dialog
                // is gone.
                stopTimeThread();
                progressDlg.dismiss();
                listAdapter.updateItem(mDeviceIndex);
                // Hands the connected device, battery level, raw values and characteristic UUIDs
                // to the application object before the broadcast asks for the page switch.
                bleData.setDevice(devList.get(mDeviceIndex));
                bleData.setBetary(iBetary);
                bleData.setAdcOld(adcOld);
                bleData.setAdbOld(adbOld);
                bleData.setMajor(majorVal);
                bleData.setMinor(minorVal);
                bleData.setManufacturer(mManufacturer);
                bleData.setModel(mModel);
                bleData.setHardware(mHardware);
                bleData.setFirmware(mFirmware);
                bleData.setSerialNumber(mSerialNumber);
                bleData.setService(mService);
                bleData.setCharacteristicAdc(mCharacteristicAdc);
                bleData.setCharacteristicAdb(mCharacteristicAdb);
                bleData.setCharacteristicAda(mCharacteristicAda);
                bleData.setCharacteristicAd9(mCharacteristicAd9);

                //Send a broadcast to switch the fragment
                Intent broadcast = new Intent();
                broadcast.setAction("action.fragment");
                broadcast.putExtra("fragment",1);
                getActivity().sendBroadcast(broadcast);
            }
        } else {
            // Timeout branch. Example: calls made while progressVal is 0 to 29 test readiness; the
            // 31st call, with progressVal 30, lands here. The link is dropped only if it got as
            // far as CONNECTED or SERVICE_DISCOVERED.
            Device dev = devList.get(mDeviceIndex);
            if ((dev.getConnectionState() == ConnectionState.SERVICE_DISCOVERED) ||
                    (dev.getConnectionState() == ConnectionState.CONNECTED)) {
                EasyBLE.getInstance().disconnectConnection(dev);
                EasyBLE.getInstance().releaseConnection(dev);
            }
            stopTimeThread();
            progressDlg.dismiss();
            ToastUtils.showShort(getResources().getString(R.string.connectfailed));
        }
        // Counts every call, including the successful one, so the timeout is measured in ticks
        // since the connect click.
        progressVal++;
    }

    /**
     * Clears the list, shows the placeholder and spinner, then stops quietly and starts again, so
     * a scan already running is restarted with an empty list.
     */
    private void doStartScan() {
        //Starting scanning
        btnRefresh.setBackgroundResource(R.mipmap.stop);
        listAdapter.clear();
        layoutEmpty.setVisibility(View.VISIBLE);
        // The spinner ends VISIBLE on both paths.
        if (mWaitingProgressBar.isShown())
            mWaitingProgressBar.setVisibility(View.GONE);
        mWaitingProgressBar.setVisibility(View.VISIBLE);
        EasyBLE.getInstance().stopScanQuietly();
        EasyBLE.getInstance().startScan();
    }

    /**
     * Connect button clickable callback method.
     */
    @Override
    public void onItemConnectClickListener(Device device, int position) {
        // Connected device: disconnect and release it, clear the log view, then refresh the UI
        // from a background thread after a 3-second wait.
        if ((device.getConnectionState() == ConnectionState.SERVICE_DISCOVERED) ||
                (device.getConnectionState() == ConnectionState.CONNECTED)) {
            EasyBLE.getInstance().disconnectConnection(device);
            EasyBLE.getInstance().releaseConnection(device);
            LogView.getInstance().resetDatas();
            LogView.getInstance().clearLogs();
            ToastUtils.showShort(getResources().getString(R.string.disconnecting));
            //Refresh UI; the broadcast goes from the context taken now, in case the user leaves
            final Context context = getContext();
            // The 3-second sleep runs off the main thread; sendMsg posts the row update back to
            // mHandler, so the redraw itself happens on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                        sendMsg(MSG_UPDATE_DEVICE);
                        Intent broadcast = new Intent();
                        broadcast.setAction("action.fragment.refresh");
                        context.sendBroadcast(broadcast);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {//Not connected: start a connection
            // Only one device is handled at a time; a click on a second device while one is
            // connected only shows a prompt.
            if (isDeviceConnected()) {
                ToastUtils.showShort(getResources().getString(R.string.needdisconnect));
            } else {
                // The dialog stays up until CheckConnectState dismisses it on success or at the
                // timeout.
                progressDlg = ProgressDialog.show(getContext(), "", getResources().getString(R.string.connecting) + ": " + device.getName());
                //Reset all states
                resetStates();
                //Record the number of the equipment you clicked on. Look for the equipment with this number when the status changes
                mDeviceIndex = position;
                //Start connecting and record the connection object
                ConnectionConfiguration cfg = new ConnectionConfiguration();
                // 10 s to connect and 1 s per request, with automatic reconnect; the 30-tick
                // budget in CheckConnectState covers the connect and all reads together.
                cfg.setConnectTimeoutMillis(10000);
                cfg.setRequestTimeoutMillis(1000);
                cfg.setAutoReconnect(true);
                // Kept in a field because readCharacteristic, setNotification and setIndication
                // all execute their requests on it, and onConnectionStateChanged reads its GATT
                // services.
                connection = EasyBLE.getInstance().connect(device, cfg);
                // Logs each value written to a characteristic as hex.
                connection.setBluetoothGattCallback(new BluetoothGattCallback() {
                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        //Original write data
                        Log.d(TAG, "原始写入数据：" + StringUtils.toHex(characteristic.getValue()));
                    }
                });
                //Reset the timeout counter
                progressVal = 0;
                //Open timer thread
                startTimeThread();
            }
        }
    }

    /**
     * Reset status
     */
    private void resetStates() {
        // Byte arrays and UUIDs are not cleared; since readiness needs all ten flags again,
        // CheckConnectState only copies values after each one has been read in the current
        // attempt.
        isGetAdc = false;
        isGetAdb = false;
        isGetBetary = false;
        isGetFirmware = false;
        isGetHardware = false;
        isGetMajor = false;
        isGetManufacturer = false;
        isGetMinor = false;
        isGetModel = false;
        isGetSerialNumber = false;
        isGetConnectingState = false;
        isGetConnectedState = false;
        isGetConnAndDiscovered = false;
        isGetConnAndDiscovering = false;
    }

    /**
     * Sending message
     *
     * @param what Send to message flag
     */
    public void sendMsg(int what) {
        // Callable from any thread; obtainMessage takes a message from the pool bound to mHandler,
        // which must already exist, that is, initViews must have run.
        Message msg = mHandler.obtainMessage();
        msg.what = what;
        mHandler.sendMessage(msg);
    }

    /**
     * Start a timing thread
     */
    private void startTimeThread() {
        // getTimeThread returns the held thread if there is one, so the flag is raised before
        // deciding whether a new thread needs starting.
        timeRunFlag = true; //Sign set is true
        timeThread = getTimeThread();
        // A held thread may already be running; calling start on it again would throw
        // IllegalThreadStateException.
        if (!timeThread.isAlive()) {
            timeThread.start();
        }
    }

    /**
     * Timer threads
     *
     * @return Thread
     */
    private Thread getTimeThread() {
        // Creates a new timer only when none is held; the loop ends when the flag drops or the
        // field no longer points to this thread.
        return timeThread == null ? new Thread() {
            public void run() {
                //Request a connection state check every second while the flag is set and this is
                //still the held timer; a stopped one that wakes after a new start ends here
                while (timeRunFlag && timeThread == this) {
                    try {
                        sendMsg(MSG_CHECK_CONNECT_STATE);
                        // One tick per second is the unit that CONNECT_TIMEOUT is counted in.
                        Thread.sleep(1000);//1s per unit;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } : timeThread;
    }

    /**
     * Stop the timing thread
     */
    private void stopTimeThread() {
        // Nothing to stop if no timer was started or it has already been released.
        if (timeThread == null) return;
        //Interrupt
        if (timeThread.isAlive()) {
            try {
                // Clearing the flag only ends the loop after the thread's current sleep, which can
                // take up to one second. join waits at most 150 ms so the main thread is not
                // blocked, which means the thread can still be alive when this method returns;
                // it ends when it wakes, as it is no longer the held timer.
                timeRunFlag = false;
                timeThread.join(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Clearing the reference lets the next startTimeThread create a fresh thread and ends a
        // still-sleeping old one on its next loop check.
        timeThread = null;
    }

    //BLE连接状态监听事件
    @Override
    public void onConnectFailed(Device device, int errCode) {
        // Shows a short toast for failure codes 1 to 3; other codes show nothing.
        switch (errCode) {
            case 1:
                ToastUtils.showShort("连接失败：达到最大重连次数限制");
                break;
            case 2:
                ToastUtils.showShort("连接失败：设备不支持连接");
                break;
            case 3:
                ToastUtils.showShort("连接失败：缺少连接权限");
                break;
        }
    }

    /**
     * Listens to connection state changes; the device object may be a new reference every time,
     * so it should not be cached here
     *
     * @param device device
     */
    @Override
    @Observe
    @RunOn(ThreadMode.MAIN)
    @Tag("onConnectionStateChanged")
    public void onConnectionStateChanged(Device device) {
        // Each state logs one line to LogView; only SERVICE_DISCOVERED starts work on the device.
        switch (device.getConnectionState()) {
            case CONNECTING:
                // The flag keeps the connecting log line to one per attempt however often
                // CONNECTING is reported.
                if (!isGetConnectingState) {
                    LogView.getInstance().addLog("", getContext().getString(R.string.connectinglog));//"正在连接..."
                    isGetConnectingState = true;
                }
                break;
            case CONNECTED:
                LogView.getInstance().addLog("", getContext().getString(R.string.connectedlog));//"等待发现服务..."
                isGetConnectedState = true;
                break;
            case SERVICE_DISCOVERING:
                LogView.getInstance().addLog("", getContext().getString(R.string.connecteddiscoveringlog));//"正在发现服务..."
                isGetConnAndDiscovering = true;
                break;
            case SERVICE_DISCOVERED:
                LogView.getInstance().addLog("", getContext().getString(R.string.connecteddiscoveredlog));//"发现服务完成..."
                isGetConnAndDiscovered = true;
                // Cleared so a repeated discovery rebuilds the list instead of appending to it.
                itemList.clear();
                // Running index over services and characteristics. Example: service A with two
                // characteristics and service B with one give A=0, its characteristics 1 and 2
                // (service index 0), B=3 and its characteristic 4 (service index 3); the third
                // argument is 0 for service entries and 1 for characteristic entries.
                int parent = 0;
                //Expand all services
                for (BluetoothGattService service : connection.getGatt().getServices()) {
                    int serviceIndex = parent;
                    Item item = new Item(parent, 0, 0);
                    item.IsServiceSet(true);
                    item.SetService(service);
                    itemList.add(item);//service
                    parent++;
                    //Expand all the characteristic values contained
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        Item item2 = new Item(parent, serviceIndex, 1);
                        item2.SetService(service);
                        item2.SetCharacteristic(characteristic);
                        itemList.add(item2);//characteristic
                        parent++;

                        // Properties are tested separately, so a characteristic that is readable
                        // and notifiable gets both a read and a notification request.
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                            //The characteristic can be read
                            readCharacteristic(item2);

                        }
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            //The characteristic can be notified
                            setNotification(item2);
                        }
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                            //The characteristic can turn on indicate
                            setIndication(item2);

                        }
                    }
                }
                //Change MTU length
                Connection conn = EasyBLE.getInstance().getConnection(device);
                // Asks for an MTU of 503 on the device's connection; success is only logged and
                // failure is ignored, so readiness does not depend on it.
                conn.execute(new RequestBuilderFactory().getChangeMtuBuilder(503).setCallback(new MtuChangeCallback() {
                    @Override
                    public void onMtuChanged(Request request, int mtu) {
                        Log.d("EasyBLE", "MTU修改成功，新值：" + mtu);
                    }

                    @Override
                    public void onRequestFailed(Request request, int failType, int status, Object extra) {

                    }
                }).build());
                //Set PHY for Android 8.0 or above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //300ms after MTU is set
                    new Handler(Looper.getMainLooper()).postDelayed(() -> conn.execute(
                            new RequestBuilderFactory().getSetPreferredPhyBuilder(
                                    BluetoothDevice.PHY_LE_2M_MASK,
                                    BluetoothDevice.PHY_LE_2M_MASK,
                                    BluetoothDevice.PHY_OPTION_NO_PREFERRED).build()
                    ), 300);
                }
                break;
        }
    }

    private void readCharacteristic(final Item item) {
        // One read request per readable characteristic; the callback below matches the item's
        // UUIDs to decide which field the value fills.
        RequestBuilder<ReadCharacteristicCallback> readCharacteristicBuilder = new RequestBuilderFactory().getReadCharacteristicBuilder(
                item.GetService().getUuid(),
                item.GetCharacteristic().getUuid()
        );
        //Setup Tag
        readCharacteristicBuilder.setTag(UUID.randomUUID().toString());
        //Set highest priority
        readCharacteristicBuilder.setPriority(Integer.MAX_VALUE);
        //Read Device
        readCharacteristicBuilder.setCallback(new ReadCharacteristicCallback() {

            @Override
            @RunOn(ThreadMode.BACKGROUND)
            public void onCharacteristicRead(Request request, byte[] value) {
                // UUIDs are matched on their first eight characters via substringUuid; for a UUID
                // whose string starts "24fb18fd-", the key is "24fb18fd".
                UUID uuidS = item.GetService().getUuid();
                UUID uuidC = item.GetCharacteristic().getUuid();
                //Remaining charge
                if (substringUuid(uuidS).equals("0000180f")) {
                    if (substringUuid(uuidC).equals("00002a19"))
                    {
                        // Example: one byte 0x57 becomes "87 " from toDecimal, trimmed to "87",
                        // giving 87. The parse relies on the value being one byte, since more
                        // bytes leave spaces inside the string.
                        iBetary = Integer.parseInt(toDecimal(value, " ").trim());
                        Log.e(TAG, "betary: " + iBetary);
                        isGetBetary = true;
                        //logview

                        LogView.getInstance().recvPacksAdd();
                        LogView.getInstance().recvBytesAdd(value.length);
                        LogView.getInstance().addLog("", "[" + substringUuid(uuidC) + "] Notify:" + StringUtils.toHex(value, " ").trim());
                    }
                }
                //Read Data
                if (substringUuid(uuidS).equals("24fb18fd")){
                    // Recorded for any characteristic of this service, whichever one is read
                    // first.
                    mService = item.GetService().getUuid();
                    if (substringUuid(uuidC).equals("24fb2adc")) {
                        //Adc
                        adcOld = value.clone();
                        mCharacteristicAdc = uuidC;
                        isGetAdc = true;
                        Log.e(TAG, substringUuid(uuidC) + ":" + StringUtils.toHex(adcOld, " ").trim());
                        //logview

                        LogView.getInstance().recvPacksAdd();
                        LogView.getInstance().recvBytesAdd(value.length);
                        LogView.getInstance().addLog("", "[" + substringUuid(uuidC) + "] Notify:" + StringUtils.toHex(value, " ").trim());
                    } else if (substringUuid(uuidC).equals("24fb2adb")) {
                        //Adb
                        adbOld = value.clone();
                        mCharacteristicAdb = uuidC;
                        isGetAdb = true;
                        Log.e(TAG, substringUuid(uuidC) + ":" + StringUtils.toHex(adbOld, " ").trim());
                        //logview

                        LogView.getInstance().recvPacksAdd();
                        LogView.getInstance().recvBytesAdd(value.length);
                        LogView.getInstance().addLog("", "[" + substringUuid(uuidC) + "] Notify:" + StringUtils.toHex(value, " ").trim());
                    } else if (substringUuid(uuidC).equals("24fb2ada")) {
                        //Major
                        majorVal = value.clone();
                        mCharacteristicAda = uuidC;
                        isGetMajor = true;
                        Log.e(TAG, substringUuid(uuidC) + ":" + StringUtils.toHex(majorVal, " ").trim());
                        //logview

                        LogView.getInstance().recvPacksAdd();
                        LogView.getInstance().recvBytesAdd(value.length);
                        LogView.getInstance().addLog("", "[" + substringUuid(uuidC) + "] Notify:" + StringUtils.toHex(value, " ").trim());
                    } else if (substringUuid(uuidC).equals("24fb2ad9")) {
                        //Minor
                        minorVal = value.clone();
                        mCharacteristicAd9 = uuidC;
                        isGetMinor = true;
                        Log.e(TAG, substringUuid(uuidC) + ":" + StringUtils.toHex(minorVal, " ").trim());
                        //logview

                        LogView.getInstance().recvPacksAdd();
                        LogView.getInstance().recvBytesAdd(value.length);
                        LogView.getInstance().addLog("", "[" + substringUuid(uuidC) + "] Notify:" + StringUtils.toHex(value, " ").trim());
                    }
                }
                //Read device information
                if (substringUuid(uuidS).equals("0000180a")) {
                    if (substringUuid(uuidC).equals("00002a29")) {
                        // Device-information values count only when non-empty; an empty read
                        // leaves its flag false, and the attempt then runs to the timeout.
                        if (value.length > 0) {
                            //Manufacturer
                            mManufacturer = value.clone();
                            isGetManufacturer = true;
                            Log.e(TAG, substringUuid(uuidC) + ":" + StringUtils.toHex(value, " ").trim());
                            //logview

                            LogView.getInstance().recvPacksAdd();
                            LogView.getInstance().recvBytesAdd(value.length);
                            LogView.getInstance().addLog("", "[" + substringUuid(uuidC) + "] Notify:" + StringUtils.toHex(value, " ").trim());
                        }
                    } else if (substringUuid(uuidC).equals("00002a24")) {
                        if (value.length > 0) {
                            //Model number
                            mModel = value.clone();
                            isGetModel = true;
                            Log.e(TAG, substringUuid(uuidC) + ":" + StringUtils.toHex(value, " ").trim());
                            //logview

                            LogView.getInstance().recvPacksAdd();
                            LogView.getInstance().recvBytesAdd(value.length);
                            LogView.getInstance().addLog("", "[" + substringUuid(uuidC) + "] Notify:" + StringUtils.toHex(value, " ").trim());
                        }
                    } else if (substringUuid(uuidC).equals("00002a27")) {
                        if (value.length > 0) {
                            //Hardware revision number
                            mHardware = value.clone();
                            isGetHardware = true;
                            Log.e(TAG, substringUuid(uuidC) + ":" + StringUtils.toHex(value, " ").trim());
                            //logview

                            LogView.getInstance().recvPacksAdd();
                            LogView.getInstance().recvBytesAdd(value.length);
                            LogView.getInstance().addLog("", "[" + substringUuid(uuidC) + "] Notify:" + StringUtils.toHex(value, " ").trim());
                        }
                    } else if (substringUuid(uuidC).equals("00002a26")) {
                        if (value.length > 0) {
                            //Firmware revision number
                            mFirmware = value.clone();
                            isGetFirmware = true;
                            Log.e(TAG, substringUuid(uuidC) + ":" + StringUtils.toHex(value, " ").trim());
                            //logview

                            LogView.getInstance().recvPacksAdd();
                            LogView.getInstance().recvBytesAdd(value.length);
                            LogView.getInstance().addLog("", "[" + substringUuid(uuidC) + "] Notify:" + StringUtils.toHex(value, " ").trim());
                        }
                    } else if (substringUuid(uuidC).equals("00002a25")) {
                        if (value.length > 0) {
                            //Serial number
                            mSerialNumber = value.clone();
                            isGetSerialNumber = true;
                            Log.e(TAG, substringUuid(uuidC) + ":" + StringUtils.toHex(value, " ").trim());
                            //logview

                            LogView.getInstance().recvPacksAdd();
                            LogView.getInstance().recvBytesAdd(value.length);
                            LogView.getInstance().addLog("", "[" + substringUuid(uuidC) + "] Notify:" + StringUtils.toHex(value, " ").trim());
                        }
                    }
                }
            }

            // Failed reads are ignored; the matching flag stays false, so CheckConnectState
            // reaches its timeout.
            @Override
            public void onRequestFailed(Request request, int failType, Object value) {

            }

            @Override
            public void onRequestFailed(Request request, int failType, int status, Object extra) {

            }
        });
        // Executed on the connection field, the connection opened by the last connect click.
        readCharacteristicBuilder.build().execute(connection);
    }

    private void setNotification(final Item item) {
        // Requests the opposite of the current notification state, so on a fresh connection it is
        // switched on; the log line always reports it as turned on.
        boolean isEnabled = connection.isNotificationEnabled(
                item.GetService().getUuid(),
                item.GetCharacteristic().getUuid()
        );
        new RequestBuilderFactory().getSetNotificationBuilder(
                item.GetService().getUuid(),
                item.GetCharacteristic().getUuid(),
                !isEnabled
        ).build().execute(connection);
        //logview

        LogView.getInstance().addLog("", "[" + substringUuid(item.GetCharacteristic().getUuid()) + "] Notification " + getContext().getString(R.string.turnon));
    }

    private void setIndication(final Item item) {
        // Same toggle as setNotification, for indications: requests the opposite of the current
        // state, and the log line always reports it as turned on.
        boolean isEnabled = connection.isIndicationEnabled(
                item.GetService().getUuid(),
                item.GetCharacteristic().getUuid()
        );
        new RequestBuilderFactory().getSetIndicationBuilder(
                item.GetService().getUuid(),
                item.GetCharacteristic().getUuid(),
                !isEnabled
        ).build().execute(connection);
        //logview

        LogView.getInstance().addLog("", "[" + substringUuid(item.GetCharacteristic().getUuid()) + "] Indication " + getContext().getString(R.string.turnon));
    }

    @Override
    @Observe
    public void onNotificationChanged(Request request, boolean isSuccess) {
        // Logs whether the callback runs on the main thread and whether notification or indication
        // was switched on or off.
        Log.d("EasyBLE", "主线程：" + (Looper.getMainLooper() == Looper.myLooper()) +
                ", 通知/Indication：" + (isSuccess ? "开启" : "关闭"));
    }

    @Override
    public void onIndicationChanged(Request request, boolean isSuccess) {

    }

    @Override
    public void onRequestFailed(Request request, int failType, int status, Object extra) {

    }

    /**
     * Returns the first 8 characters of the uuid, or "null" when it is null
     *
     * @param uuid uuid
     * @return String
     */
    private String substringUuid(UUID uuid) {
        // Returns the string "null" rather than null, so the equals comparisons in the read
        // callback never meet a null receiver.
        return uuid == null ? "null" : uuid.toString().substring(0, 8);
    }

    /**
     * Example: {0x0A, 0xFF} with len 2 gives "0AFF". The & 0xFF keeps negative bytes from
     * expanding to "ffffffff", and len must not exceed b.length.
     */
    private String bytes2HexString(byte[] b, int len) {
        String ret = "";
        for (int i = 0; i < len; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    /**
     * Hex rendering through the library helper.
     */
    private String toHex(byte[] b) {
        return StringUtils.toHex(b);
    }

    /**
     * Each byte as unsigned decimal followed by the separator, including after the last byte:
     * {0x01, 0xC8} with " " gives "1 200 ". A null array gives null, an empty one "", and an empty
     * separator joins the numbers as "1200".
     */
    public String toDecimal(byte[] array, String separator) {
        String str = null;
        if (array != null) {
            if (array.length != 0) {
                StringBuilder sb = new StringBuilder();
                for (byte b : array) {
                    sb.append(Integer.toString(b & 0xff));
                    if (!TextUtils.isEmpty(separator)) {
                        sb.append(separator);
                    }
                }
                str = sb.toString();
            } else {
                str = "";
            }
        }
        return str;
    }

    /**
     * Redraws the row at mDeviceIndex; reached through MSG_UPDATE_DEVICE 3 seconds after a
     * disconnect.
     */
    private void updateDeviceState() {
        listAdapter.updateItem(mDeviceIndex);
    }

}
