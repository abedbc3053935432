/*
 * Shows the state of the connected device on one screen. It has a level reading made of an icon
 * and percent text, a GIF that runs forward or in reverse as one notified check value changes, a
 * button background that follows another notified value, and a disconnect button. The EasyBLE
 * observer callback updates the fields and posts message codes to mHandler, which applies those
 * changes to the views. Each time the fragment becomes visible, it copies the device, level and
 * UUIDs from the MyApplication object and posts a state refresh after a short delay. An
 * "action.fragment.refresh" broadcast resets the check value and reverses the GIF.
 */
package com.calvirio.blelink.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cn.wandersnail.ble.ConnectionState;
import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.commons.util.StringUtils;
import cn.wandersnail.commons.util.ToastUtils;

import com.calvirio.blelink.MyApplication;
import com.calvirio.blelink.MyObserver;
import com.calvirio.blelink.R;
import com.calvirio.blelink.gif.GifImageView;
import com.calvirio.blelink.logview.LogView;

import java.util.UUID;

public class FragmentDevice extends Fragment implements MyObserver {
    private static final String TAG = "FragmentDevice";
    private View mRootView;
    /**
     * Application object that holds the shared connection data; it is read again on every
     * visibility change rather than kept in sync.
     */
    private MyApplication bleData;

    private Device mDevice;
    /**
     * These two arrays are only read from the application object and written to the log as hex
     * when a device is present.
     */
    private byte[] adbOld;
    private byte[] adcOld;
    UUID mService;
    UUID mCharacteristicAdc;
    UUID mCharacteristicAdb;

    /**
     * Message codes handled by mHandler; they only need to be distinct from one another.
     */
    private final int MSG_SET_BETTRY  = 0X100;
    private final int MSG_METAL_AWAY  = 0X200;
    private final int MSG_METAL_NEAR  = 0X201;
    private final int MSG_GET_CLICKSTATE  = 0X202;
    private final int MSG_UPDATE_STATE  = 0X203;

    /**
     * Last value notified on 24fb2acd; onCreateView resets it to 0.
     */
    private int btnState;
    /**
     * Level value set from the application object or from a 0000180f/00002a19 notification;
     * updateState groups it into five ranges.
     */
    private int iBetary;
    /**
     * Last value notified on 24fb2adf; 0 means the GIF is shown reversed, any other value means it
     * has played forward.
     */
    private int iCheck;

    private Handler mHandler;
    private FragmentBroadcastReceiver bcReceiver;

    private Button btnClickState;
    private Button btnDisconnect;

    private ImageView ivBetary;
    private TextView tvBetary;

    GifImageView gifImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The observer is registered only if it is not already registered, so it is not added
        // twice; onDestroy removes it.
        super.onCreate(savedInstanceState);
        bleData = (MyApplication) getActivity().getApplication();
        if (!EasyBLE.getInstance().isObserverRegistered(this)) {
            EasyBLE.getInstance().registerObserver(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, listeners, the handler and the receiver are set up once per fragment
        // instance. Later calls reuse mRootView and first remove it from its old parent, because a
        // view with a parent cannot be added to a new container.
        if (mRootView == null) {
            iCheck = 0x00;
            mRootView = inflater.inflate(R.layout.fragment_device, container, false);
            ivBetary = mRootView.findViewById(R.id.ivBetary);
            tvBetary = mRootView.findViewById(R.id.txBetary);

            ivBetary.setImageResource(R.mipmap.icon_betary_half);
            tvBetary.setVisibility(View.INVISIBLE);

            btnClickState = mRootView.findViewById(R.id.btn_calibrate);

            btnDisconnect = mRootView.findViewById(R.id.btn_disconnect);
            btnDisconnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mDevice != null) {
                        // Disconnecting is only attempted in the CONNECTED or SERVICE_DISCOVERED
                        // states; every other state, and a null device, shows the "noconnect"
                        // toast.
                        if (mDevice.getConnectionState() == ConnectionState.SERVICE_DISCOVERED || mDevice.getConnectionState() == ConnectionState.CONNECTED) {
                            ToastUtils.showShort(getString(R.string.disconnected));

                            // The disconnect runs on a worker thread because of the 3 s sleep.
                            // mDevice is cleared before the broadcast, so a later updateState
                            // shows the disconnected look. The broadcast asks for fragment 0 only
                            // after the pause, from the context taken now, which stays valid
                            // if the user leaves meanwhile.
                            final Context context = getContext();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        EasyBLE.getInstance().disconnectConnection(mDevice);
                                        EasyBLE.getInstance().releaseConnection(mDevice);

                                        LogView.getInstance().resetDatas();
                                        LogView.getInstance().clearLogs();
                                        mDevice = null;

                                        Thread.sleep(3000);

                                        Intent intent = new Intent();
                                        intent.setAction("action.fragment");
                                        intent.putExtra("fragment", 0);
                                        context.sendBroadcast(intent);
                                        iCheck = 0;
                                        sendMsg(MSG_METAL_AWAY);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        } else {
                            ToastUtils.showShort(getString(R.string.noconnect));
                        }
                    } else {
                        ToastUtils.showShort(getString(R.string.noconnect));
                    }
                }
            });

            gifImageView = mRootView.findViewById(R.id.gif);
            gifImageView.setGifResource(R.drawable.check, new GifImageView.OnPlayListener() {
                @Override
                public void onPlayStart() {
                }

                @Override
                public void onPlaying(float percent) {
                }

                @Override
                public void onPlayRestart() {
                }

                @Override
                public void onPlayPause(boolean paused) {
                }

                @Override
                public void onPlayEnd() {
                }
            });
            // Starts in the reversed state, which matches the initial iCheck of 0.
            gifImageView.playReverse();

            // A Handler built without a Looper binds to the calling thread's looper, which here is
            // the main thread that runs onCreateView. Observer callbacks and worker threads reach
            // the views through sendMsg.
            mHandler = new Handler() {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);

                    switch (msg.what) {
                        case MSG_SET_BETTRY:
                            // Shows the exact value, for example 42 gives "42%". updateState shows
                            // only the group label, such as "50%".
                            tvBetary.setText(String.valueOf(iBetary) + "%");
                            break;

                        case MSG_METAL_AWAY:
                            gifImageView.playReverse();
                            break;

                        case MSG_METAL_NEAR:
                            gifImageView.play(1);
                            break;

                        case MSG_GET_CLICKSTATE:

                            // 0 selects the off image, and 1 or 3 select the on image. Any other
                            // value, for example 2, leaves the background as it was.
                            if (btnState == 0) {
                                btnClickState.setBackgroundResource(R.mipmap.icon_calibrate_off);
                            } else if (btnState == 1) {
                                btnClickState.setBackgroundResource(R.mipmap.icon_calibrate_on);
                            } else if (btnState == 3) {
                                btnClickState.setBackgroundResource(R.mipmap.icon_calibrate_on);
                            }
                            break;

                        case MSG_UPDATE_STATE:
                            updateState();
                            break;
                    }
                }
            };

            // Registered once together with the root view and removed in onDestroy.
            bcReceiver = new FragmentBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.fragment.refresh");
            getContext().registerReceiver(bcReceiver, filter);
        } else {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }
        // Because the value is reset on every view creation, the next nonzero 24fb2acd
        // notification counts as a change and redraws the button. A 0 notification does not count
        // as a change.
        btnState = 0;
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Picks the look from mDevice and iBetary. A null device or a state other than connected gives
     * gray text, the half icon and hidden text. When connected, for example, 30 falls in the ≤50
     * group and shows the half icon with "50%", a value of 5 or less shows "5%", and a value above
     * 75 shows "100%".
     */
    private void updateState() {
        if (mDevice == null) {
            btnDisconnect.setTextColor(Color.GRAY);
            ivBetary.setImageResource(R.mipmap.icon_betary_half);
            tvBetary.setVisibility(View.INVISIBLE);
        } else {
            if (mDevice.getConnectionState() == ConnectionState.CONNECTED || mDevice.getConnectionState() == ConnectionState.SERVICE_DISCOVERED) {

                btnDisconnect.setTextColor(Color.WHITE);
                tvBetary.setVisibility(View.VISIBLE);

                if (iBetary <= 5) {
                    ivBetary.setImageResource(R.mipmap.icon_betary_less);
                    tvBetary.setText("5%");
                } else if (iBetary <= 25) {
                    ivBetary.setImageResource(R.mipmap.icon_betary_onefouth);
                    tvBetary.setText("25%");
                } else if (iBetary <= 50) {
                    ivBetary.setImageResource(R.mipmap.icon_betary_half);
                    tvBetary.setText("50%");
                } else if (iBetary <= 75) {
                    ivBetary.setImageResource(R.mipmap.icon_betary_thirdfouth);
                    tvBetary.setText("75%");
                } else {
                    ivBetary.setImageResource(R.mipmap.icon_betary_full);
                    tvBetary.setText("100%");
                }
            } else {
                btnDisconnect.setTextColor(Color.GRAY);

                ivBetary.setImageResource(R.mipmap.icon_betary_half);
                tvBetary.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // On becoming visible, all connection data is reloaded from the application object. This
        // replaces whatever the notification callbacks stored, including iBetary.
        if (isVisibleToUser) {
            bleData = (MyApplication) getActivity().getApplication();

            mDevice = bleData.getDevice();
            iBetary = bleData.getBetary();

            adcOld = bleData.getAdcOld();
            adbOld = bleData.getAdbOld();

            mService = bleData.getService();
            mCharacteristicAdc = bleData.getCharacteristicAdc();
            mCharacteristicAdb = bleData.getCharacteristicAdb();

            if (mDevice != null) {
                Log.e(TAG, "betary: " + iBetary);
                Log.e(TAG, "service: " + substringUuid(mService));
                Log.e(TAG, substringUuid(mCharacteristicAdc) + ":" + StringUtils.toHex(adcOld).trim());
                Log.e(TAG, substringUuid(mCharacteristicAdb) + ":" + StringUtils.toHex(adbOld).trim());
            }

            // Waits 500 ms on a worker thread and then posts MSG_UPDATE_STATE, so updateState runs
            // on the handler's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        sendMsg(MSG_UPDATE_STATE);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // On becoming hidden with a live connection, the GIF is set directly from iCheck
            // without going through the handler. A value of 0 reverses it; any other value plays
            // it once.
            if (mDevice != null && (mDevice.getConnectionState() == ConnectionState.CONNECTED || mDevice.getConnectionState() == ConnectionState.SERVICE_DISCOVERED)) {
                if (gifImageView != null) {
                    if (iCheck == 0x00)
                        gifImageView.playReverse();
                    else
                        gifImageView.play(1);
                }
            }
        }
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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes both registrations made during creation.
        EasyBLE.getInstance().unregisterObserver(this);
        if (bcReceiver != null) {
            getContext().unregisterReceiver(bcReceiver);
        }
    }

    @Override
    public void onCharacteristicChanged(Device device, UUID service, UUID characteristic, byte[] value) {
        // Services and characteristics are matched by the first eight hex characters of their UUID
        // strings (see substringUuid).
        if (substringUuid(service).equals("0000180f")) {
            if (substringUuid(characteristic).equals("00002a19")) {
                // toDecimal writes each unsigned byte followed by a space, and trim removes the
                // last space, so {0x40} gives "64" and then 64. A two-byte value gives "1 2" and
                // an empty one gives "". Integer.parseInt rejects both with NumberFormatException.
                iBetary = Integer.parseInt(toDecimal(value, " ").trim());
                sendMsg(MSG_SET_BETTRY);
                LogView.getInstance().recvPacksAdd();
                LogView.getInstance().recvBytesAdd(value.length);
                LogView.getInstance().addLog("", "[" + substringUuid(characteristic) + "] Notify:" + StringUtils.toHex(value, " ").trim());
            }
        }

        if (substringUuid(service).equals("24fb18fd")) {
            if (substringUuid(characteristic).equals("24fb2adf")) {
                int check = Integer.parseInt(toDecimal(value, " ").trim());
                Log.e(TAG, "metal check: " + check);

                // Acts only when the value changes. 0 posts MSG_METAL_AWAY and any other value
                // posts MSG_METAL_NEAR. Repeats of the same value are neither shown nor counted in
                // LogView.
                if (iCheck != check) {
                    if (check == 0x00) {
                        sendMsg(MSG_METAL_AWAY);
                    } else {
                        sendMsg(MSG_METAL_NEAR);
                    }
                    iCheck = check;
                    LogView.getInstance().recvPacksAdd();
                    LogView.getInstance().recvBytesAdd(value.length);
                    LogView.getInstance().addLog("", "[" + substringUuid(characteristic) + "] Notify:" + StringUtils.toHex(value, " ").trim());
                }
            } else if (substringUuid(characteristic).equals("24fb2add")) {
            } else if (substringUuid(characteristic).equals("24fb2adc")) {
            } else if (substringUuid(characteristic).equals("24fb2adb")) {
            } else if (substringUuid(characteristic).equals("24fb2acd")) {
                int check = Integer.parseInt(toDecimal(value, " ").trim());

                // As for 24fb2adf, only a change is posted and logged. The handler reads btnState
                // when it runs, after the assignment below.
                if (btnState != check) {
                    sendMsg(MSG_GET_CLICKSTATE);
                    btnState = check;
                    LogView.getInstance().recvPacksAdd();
                    LogView.getInstance().recvBytesAdd(value.length);
                    LogView.getInstance().addLog("", "[" + substringUuid(characteristic) + "] Notify:" + StringUtils.toHex(value, " ").trim());
                }
            }
        }
    }

    public void sendMsg(int state) {
        // obtainMessage takes a pooled Message already targeted at mHandler. This needs
        // onCreateView to have created the handler first.
        Message msg = mHandler.obtainMessage();
        msg.what = state;
        mHandler.sendMessage(msg);
    }

    /**
     * 截取uuid作为标题
     *
     * @param uuid uuid
     * @return 截取后的uuid
     */
    private String substringUuid(UUID uuid) {
        // UUID.toString gives the lowercase canonical form, so the first eight characters are the
        // part before the first hyphen; null gives the string "null".
        return uuid == null ? "null" : uuid.toString().substring(0, 8);
    }

    /**
     * byte数组转十进制字符串
     *
     * @param bytes     待转换的字节数组
     * @param separator 10进制数字字符串的分隔符
     * @return 转换得到的十进制字符串
     */
    public String toDecimal(byte[] bytes, String separator) {
        if (bytes == null) {
            return null;
        } else if (bytes.length == 0) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF makes each byte unsigned, so -1 becomes 255. The separator is
                // added after every byte, the last one included, so {1, (byte) 200} with " " gives
                // "1 200 ".
                sb.append(Integer.toString(b & 0xFF));
                if (!TextUtils.isEmpty(separator)) {
                    sb.append(separator);
                }
            }
            return sb.toString();
        }
    }

    /**
     * 接收器
     */
    private class FragmentBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // registerReceiver without a Handler delivers on the main thread, but the GIF change
            // still goes through mHandler. Resetting iCheck to 0 makes the next nonzero 24fb2adf
            // notification count as a change.
            if (intent.getAction().equals("action.fragment.refresh")) {
                iCheck = 0;
                if (gifImageView != null) {
                    sendMsg(MSG_METAL_AWAY);
                }
            }
        }
    }
}
