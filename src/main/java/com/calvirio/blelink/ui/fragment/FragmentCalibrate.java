/*
 * Runs a two-step sensor calibration over BLE from a page with a circular progress bar and one
 * button. When the page becomes visible, a delayed message loads the device, service and
 * characteristic UUIDs and two stored byte arrays from MyApplication. Notifications on one
 * characteristic keep byteAdd current. Each button press writes one array, with its second byte
 * derived from byteAdd, and starts a timer thread that ticks the progress bar through mHandler.
 * When the count ends, the flag set in onCharacteristicWrite decides whether to advance to step
 * two, finish, or report failure.
 */
package com.calvirio.blelink.ui.fragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.wandersnail.ble.Connection;
import cn.wandersnail.ble.ConnectionState;
import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.ble.Request;
import cn.wandersnail.ble.RequestBuilderFactory;
import cn.wandersnail.ble.WriteCharacteristicBuilder;
import cn.wandersnail.ble.WriteOptions;
import cn.wandersnail.commons.util.StringUtils;
import cn.wandersnail.commons.util.ToastUtils;

import com.emredavarci.circleprogressbar.CircleProgressBar;
import com.calvirio.blelink.MyApplication;
import com.calvirio.blelink.MyObserver;
import com.calvirio.blelink.R;
import com.calvirio.blelink.logview.LogView;

import java.util.UUID;

public class FragmentCalibrate extends Fragment implements MyObserver {

    private static final String TAG = "FragmentCalibrate";
    private View mRootView;

    private static final int MSG_FOR_PROGRESS_UPDATE = 530;
    private static final int MSG_SET_BETTRY = 256;
    private static final int MSG_CALIBRATE_STATE = 513;
    private final int MSG_UPDATE_STATE2 = 8195;

    /**
     * Tick counter shared by the click handler, the handler's progress messages and
     * updateProgress; a run counts from 0, and reaching 99 ends it.
     */
    private int progressVal = 0;
    /**
     * Loop condition of the timer thread; stopTimeThread clears it so the loop exits after its
     * current sleep.
     */
    private boolean timeRunFlag = true;

    private CircleProgressBar progressBar;
    private Button btnDoCalibrate;
    private TextView tvTips;
    private static final int CALIBRATE_STEP1 = 1;
    private static final int CALIBRATE_STEP2 = 2;
    /**
     * Holds CALIBRATE_STEP1 or CALIBRATE_STEP2 and selects which array and characteristic a press
     * writes and which success flag onCharacteristicWrite sets.
     */
    private int calibrateStep;
    private Thread timeThread;
    private Handler mHandler;

    private Device mDevice;
    private MyApplication bleData;
    private byte[] adcOld;
    private byte[] adbOld;
    private int iBetary;

    /**
     * Second byte of the latest notification from the characteristic whose UUID starts with
     * 24fb2add; step one writes two below it and step two two above it.
     */
    private byte byteAdd;
    UUID mService ,mCharacteristicAdc, mCharacteristicAdb;

    /**
     * Set true only by onCharacteristicWrite for the current step, cleared when a run starts, and
     * read once the progress reaches its end.
     */
    private boolean isFirstCalibrateSuccess;
    private boolean isSecondCalibrateSuccess;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check keeps the fragment from being registered twice; onDestroy removes it again.
        if (!EasyBLE.getInstance().isObserverRegistered(this)) {
            EasyBLE.getInstance().registerObserver(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view and its listeners are built once and reused when the view is requested
        // again.
        if (mRootView==null) {
            mRootView = inflater.inflate(R.layout.fragment_calibrate, container, false);
            tvTips = mRootView.findViewById(R.id.tvTip);
            progressBar = mRootView.findViewById(R.id.progressBar);
            btnDoCalibrate = mRootView.findViewById(R.id.btnDoCalibrate);
            btnDoCalibrate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mDevice!=null) {
                        if (mDevice.getConnectionState() == ConnectionState.CONNECTED
                                || mDevice.getConnectionState() == ConnectionState.SERVICE_DISCOVERED) {
                            // 按钮显示变化
                            btnDoCalibrate.setBackgroundResource(R.mipmap.icon_btn_calibrateon);
                            if (calibrateStep == CALIBRATE_STEP1) {
                                // Index 1 is overwritten below, so an array shorter than two bytes
                                // makes the press change only the button image.
                                if (adcOld.length >= 2) {
                                    isFirstCalibrateSuccess = false;
                                    tvTips.setText(getString(R.string.keepaway));

                                    btnDoCalibrate.setText(getString(R.string.calibrating));
                                    progressVal = 0;
                                    updateProgress();

                                    // The timer starts before the write because the write result
                                    // arrives asynchronously; it is only checked when the progress
                                    // reaches 99.
                                    startTimeThread();

                                    Log.e(TAG, "adc old: " + toHex(adcOld));
                                    // The int result is cast back to a byte and wraps: byteAdd
                                    // 0x30 gives 0x2E, while byteAdd 0x01 gives -1, written as
                                    // 0xFF. The change is made on the array held in adcOld itself.
                                    adcOld[1] = (byte) (byteAdd-2);// 修改 adc 的第二个字节
                                    Log.e(TAG, "add: " + byteToHex(byteAdd));
                                    Log.e(TAG, "adc new: " + toHex(adcOld));
                                    writeCharacteristicByUUID(mService, mCharacteristicAdc, adcOld);
                                }
                            } else {
                                tvTips.setText(getString(R.string.keepnear));
                                if (adbOld.length >= 2) {
                                    isSecondCalibrateSuccess = false;
                                    btnDoCalibrate.setText(getString(R.string.calibrating));
                                    progressVal = 0;
                                    updateProgress();

                                    startTimeThread();

                                    Log.e(TAG, "adb old: " + toHex(adbOld));
                                    // Same wrapping as step one, in the other direction: byteAdd
                                    // 0x30 gives 0x32, and 0x7F gives (byte)0x81.
                                    adbOld[1] = (byte) (byteAdd+2);// 修改 adb 的第二个字节
                                    Log.e(TAG, "add: " + byteToHex(byteAdd));
                                    Log.e(TAG, "adb new: " + toHex(adbOld));
                                    writeCharacteristicByUUID(mService, mCharacteristicAdb, adbOld);
                                }
                            }
                        } else {
                            ToastUtils.showShort(getString(R.string.noconnect));
                        }
                    } else {
                        ToastUtils.showLong(getString(R.string.noconnect));
                    }
                }
            });
            resetCalibrateState();
            // The no-argument Handler binds to the looper of the thread running onCreateView,
            // which is the main thread, so handleMessage may touch the views.
            mHandler = new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        // The text shows the count before the increment, while updateProgress
                        // draws it one higher; at count 5 the text reads 5 and the bar is at 6.
                        case MSG_FOR_PROGRESS_UPDATE:
                            progressBar.setText(String.valueOf(progressVal));
                            updateProgress();
                            progressVal++;
                            break;

                        case MSG_SET_BETTRY:

                            break;

                        case MSG_CALIBRATE_STATE:
                            // Sent only when a step-two run ends, so the button stays hidden after
                            // a complete calibration and shows again after a failure.
                            if (isSecondCalibrateSuccess) {
                                // 校准成功,隐藏 button
                                btnDoCalibrate.setVisibility(View.INVISIBLE);

                            } else {
                                // 校准失败,显示 button
                                btnDoCalibrate.setVisibility(View.VISIBLE);

                            }
                            break;
                        case MSG_UPDATE_STATE2:
                            // 初始化处理状态
                            resetCalibrateState();

                            // Reloaded on every MSG_UPDATE_STATE2, so values stored on the
                            // application object later are picked up each time the page is shown.
                            bleData = (MyApplication)(getActivity().getApplication());
                            mDevice = bleData.getDevice();
                            iBetary = bleData.getBetary();
                            adcOld = bleData.getAdcOld();
                            adbOld = bleData.getAdbOld();
                            mService = bleData.getService();
                            mCharacteristicAdc = bleData.getCharacteristicAdc();
                            mCharacteristicAdb = bleData.getCharacteristicAdb();
                            // Without a device, the UUIDs and arrays are still assigned but
                            // nothing is logged.
                            if(mDevice==null) break;  // 没有设备时不输出日志
                            Log.e(TAG, "betary: " + iBetary);  // 查看电池状态
                            Log.e(TAG, "service: " + substringUuid(mService));
                            Log.e(TAG, substringUuid(mCharacteristicAdc)
                                    + ":" + StringUtils.toHex(adcOld).trim());
                            Log.e(TAG, substringUuid(mCharacteristicAdb)
                                    + ":" + StringUtils.toHex(adbOld).trim());
                            break;
                        default:
                            break;
                    }
                }
            };
        } else {
            // A view can belong to only one parent, so the reused root is detached from its
            // previous container before being returned for re-attachment.
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }
        return mRootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Thread 退出
        stopTimeThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EasyBLE.getInstance().unregisterObserver(this);
    }

    /**
     * Returns to step one with both flags cleared and the bar at zero; the null checks let it run
     * before the views exist, and it also runs on each visibility refresh.
     */
    private void resetCalibrateState() {
        // 初始化
        calibrateStep = CALIBRATE_STEP1;
        isFirstCalibrateSuccess = false;
        isSecondCalibrateSuccess = false;
        if (tvTips != null)
            tvTips.setText(getContext().getResources().getString(R.string.keepaway));
        if (btnDoCalibrate != null) {
            btnDoCalibrate.setBackgroundResource(R.mipmap.icon_btn_calibrateoff);
            btnDoCalibrate.setVisibility(View.VISIBLE);
        }
        progressVal = 0;
        if (progressBar!=null) {
            progressBar.setText(String.valueOf(0));
            progressBar.setProgress(progressVal);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The 500 ms wait runs on a separate thread, then the refresh is handed to mHandler so it
        // runs on the main thread.
        if (isVisibleToUser) {
            // 可见后延迟更新数据
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        sendMsg(MSG_UPDATE_STATE2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * 更新控件状态
     * @param msg 通过Handler 进行状态更新
     */
    public void sendMsg(int msg) {
        // Depends on mHandler created in onCreateView; the message is queued to the handler's
        // looper, so background threads can call this to get work done on the main thread.
        Message message = mHandler.obtainMessage();
        message.what = msg;
        mHandler.sendMessage(message);
    }

    // 写入特性值
    private void writeCharacteristicByUUID(UUID sev, UUID char1, byte[] wData) {
        Log.e(TAG, "开始写入: " + substringUuid(sev) + "," + substringUuid(char1) + "," + toHex(wData));
        WriteCharacteristicBuilder writeCharacteristicBuilder = new RequestBuilderFactory().getWriteCharacteristicBuilder(sev, char1, wData);
        // onCharacteristicWrite uses this tag to recognise results of these writes.
        writeCharacteristicBuilder.setTag("single_write_test");
        Connection conn = EasyBLE.getInstance().getConnection(mDevice);
        // Uses write-without-response when the characteristic supports it, otherwise the
        // acknowledged default type.
        int writeType = conn.hasProperty(sev, char1, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) ?
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        // Package size is MTU minus the 3-byte ATT write header, for example 20 bytes at the
        // default MTU of 23.
        writeCharacteristicBuilder.setWriteOptions(new WriteOptions.Builder()
                .setPackageSize(conn.getMtu() - 3)
                .setPackageWriteDelayMillis(100)
                .setRequestWriteDelayMillis(100)
                .setWaitWriteResult(true) // 如果是多个包的写入，是否每次写入时都等待设备响应后再返回写入结果
                .setWriteType(writeType)
                .build());
        writeCharacteristicBuilder.build().execute(conn);
    }

    @Override
    public void onCharacteristicWrite(Request request, byte[] value) {
        // Only results carrying the tag set in writeCharacteristicByUUID count toward calibration.
        if ("single_write_test".equals(request.getTag())) {
            //单个特征写入结果返回
            LogView.getInstance().sendOkPacksAdd();
            LogView.getInstance().sendOkBytesAdd(value.length);
            // The flag follows the step current when the result arrives; a result arriving after
            // the timer has already advanced the step marks the other step.
            if (calibrateStep == CALIBRATE_STEP1) {
                isFirstCalibrateSuccess = true;
            } else {
                isSecondCalibrateSuccess = true;
            }
        }
    }

    @Override
    public void onCharacteristicChanged(Device device, UUID service, UUID characteristic, byte[] value) {
        // Service and characteristic are matched by the first eight hex digits of their UUID
        // strings, as produced by substringUuid.
        if (substringUuid(service).equals("24fb18fd")) {
            if (substringUuid(characteristic).equals("24fb2add")) {
                if (value.length >= 2) {
                    // Only the second byte is kept; other bytes of the notification are logged but
                    // not used.
                    if(byteAdd!=value[1]) byteAdd = value[1];  // 收到的值与当前 byteAdd 不同时进行替换
                    LogView.getInstance().recvPacksAdd();
                    LogView.getInstance().recvBytesAdd(value.length);
                    LogView.getInstance().addLog("", "[" + substringUuid(characteristic) + "] Notify:" + StringUtils.toHex(value, " ").trim());
                }
            } else if (substringUuid(characteristic).equals("24fb2adc")) {
            } else if (substringUuid(characteristic).equals("24fb2adb")) {
            }
        }
    }

    /**
     * Called from the click handler and from the progress message on the main thread; reaching 99
     * finishes the run for the current step.
     */
    private synchronized void updateProgress() {
        if (progressBar == null)
            return;
        // Counts above 99 are ignored, so ticks that arrive after the run ends do not change the
        // bar.
        if (progressVal <= 99) {
            progressBar.setProgress(progressVal+1);
            if(progressVal==99) {
                btnDoCalibrate.setBackgroundResource(R.mipmap.icon_btn_calibrateoff);
                btnDoCalibrate.setText(getString(R.string.startcalibrate)); //重新开始
                // In step one, success moves to step two and failure keeps step one so the next
                // press repeats it; in both cases the fail counters use the length of the array
                // that was written.
                if (calibrateStep == CALIBRATE_STEP1) {
                    // 进行处理完成后判断是否校准成功
                    if (isFirstCalibrateSuccess) {
                        tvTips.setText(getString(R.string.keepnear));
                        calibrateStep = CALIBRATE_STEP2;
                    } else {
                        tvTips.setText(getString(R.string.calibratefail));
                        LogView.getInstance().sendFailPacksAdd();
                        LogView.getInstance().sendFailBytesAdd(adcOld.length);
                    }
                } else {
                    if (isSecondCalibrateSuccess) {
                        calibrateStep = CALIBRATE_STEP1;
                        tvTips.setText(getString(R.string.calibrateok));
                    } else {
                        tvTips.setText(getString(R.string.calibratefail));
                        LogView.getInstance().sendFailPacksAdd();
                        LogView.getInstance().sendFailBytesAdd(adbOld.length);
                        btnDoCalibrate.setVisibility(View.VISIBLE);
                    }
                    // Only step-two results update the button visibility.
                    sendMsg(MSG_CALIBRATE_STATE);
                }
                // The join inside stopTimeThread runs here on the main thread, waiting up to 150
                // ms for the timer loop to exit.
                stopTimeThread();
            }
        }
    }

    /**
     * 启动线程
     */
    private void startTimeThread() {
        timeRunFlag = true;
        timeThread = getTimeThread();
        // If the previous timer is still running, it keeps ticking the counter that was just reset
        // instead of a second thread being started.
        if (!timeThread.isAlive()) {
            timeThread.start();
        }
    }

    private Thread getTimeThread() {
        // An existing thread object is reused; after stopTimeThread sets it to null, a new one is
        // built, since a finished Thread cannot be started again.
        if (timeThread == null) {
            timeThread = new Thread() {
                @Override
                public void run() {
                    while (timeRunFlag) {
                        try {
                            // About 100 ticks of 25 ms each, roughly 2.5 seconds, take a run from
                            // 0 to 99.
                            Thread.sleep(25);
                            sendMsg(MSG_FOR_PROGRESS_UPDATE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        }
        return timeThread;
    }

    private void stopTimeThread() {
        if (timeThread == null) return;
        if (timeThread.isAlive()) {
            try {
                // The flag is cleared before the join so the loop can end; the wait is bounded at
                // 150 ms, and the reference is cleared even if the thread is still alive.
                timeRunFlag = false;
                timeThread.join(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        timeThread = null;
    }

    private String substringUuid(UUID uuid) {
        if(uuid==null) return "null";
        // The first eight characters of the canonical UUID string are its first group, for example
        // 24fb18fd; null becomes the text "null".
        return uuid.toString().substring(0, 8);
    }

    private String byteToHex(byte b) {
        // Masking with 0xFF avoids sign extension: -2 becomes FE, and 10 becomes a, padded to 0A.
        String r = Integer.toHexString(b & 0xFF);
        if (r.length() < 2) {
            r = 0 + r;
        }
        return r.toUpperCase();
    }

    private String toHex(byte[] b) {
        return StringUtils.toHex(b);
    }
}
