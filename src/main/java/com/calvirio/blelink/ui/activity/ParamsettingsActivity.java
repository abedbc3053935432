/*
 * Shows and edits parameters of a connected BLE device: two writable values (major, minor) shown
 * as hex, and five read-only values (manufacturer, model, serial, hardware, firmware) stored as
 * bytes and shown as text. On every resume, the device, UUIDs and byte values are read from the
 * shared MyApplication object and pushed into the setting rows, or every row is set to "--" when
 * no device is connected. Tapping major or minor opens a hex input dialog. The dialog writes to
 * one characteristic and starts a thread that waits two seconds, reads a success flag set by the
 * EasyBLE write callback, and posts the result to the handler, which updates the UI. The activity
 * registers itself as an EasyBLE observer on create and unregisters on destroy.
 */
package com.calvirio.blelink.ui.activity;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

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

import com.brameno.library.ImageTextButton;
import com.calvirio.blelink.MyApplication;
import com.calvirio.blelink.MyObserver;
import com.calvirio.blelink.R;
import com.calvirio.blelink.logview.LogView;
import com.calvirio.blelink.settingview.SettingView;

import java.util.UUID;

/**
 * Implements MyObserver so EasyBLE can deliver onCharacteristicWrite here; the success flags and
 * cached byte arrays are shared between that callback, the dialog threads and the handler.
 */
public class ParamsettingsActivity extends AppCompatActivity implements MyObserver {

    //定义更新状态数值
    private static final int MSG_MAJOR_MODIFY_SUCCESSFULL=0x100;
    /**
     * Each success or failure code for major and minor selects one branch in the handler built in
     * initView.
     */
    private static final int MSG_MAJOR_MODIFY_FAILED=0x101;
    private static final int MSG_MINOR_MODIFY_SUCCESSFULL=0x102;
    private static final int MSG_MINOR_MODIFY_FAILED=0x103;

    private static final String TAG = ParamsettingsActivity.class.getSimpleName();



    private ImageTextButton brnBack2;

    /**
     * Only the major and minor rows react to taps; the other five only display values.
     */
    private SettingView mSettingItemMajor;
    private SettingView mSettingItemMinor;
    private SettingView mSettingItemManufacturer;
    private SettingView mSettingItemModel;
    private SettingView mSettingItemSerialNumber;
    private SettingView mSettingItemHardware;
    private SettingView mSettingItemFirmware;

    private MyApplication bleData;

    /**
     * Copied from MyApplication in getApplicationData and null when no device is held;
     * mCharacteristicAda carries major writes and mCharacteristicAd9 carries minor writes.
     */
    private Device mDevice;
    //服务UUID 对应的全局变量
    private UUID mService;
    //特征UUID ada
    private UUID mCharacteristicAda;
    //特征UUID ad9
    private UUID mCharacteristicAd9;

    /**
     * Local copies of the values held by MyApplication, refreshed on each resume; updateState
     * reads their lengths, so getApplicationData has to run first.
     */
    private byte[] majorVal;
    private byte[] minorVal;
    private byte[] mManufacturer;
    private byte[] mModel;
    private byte[] mSerialNumber;
    private byte[] mHardware;
    private byte[] mFirmware;

    /**
     * Receives the result codes posted by sendMsg from the two-second worker threads and applies
     * the toasts, row texts and LogView counters.
     */
    private Handler mHandler;
    /**
     * Set to false before each write, set to true by onCharacteristicWrite when the matching
     * tagged write returns data, and read once by the worker thread after its sleep.
     */
    boolean isMajorModifySuceess;
    private boolean isMinorModifySuceess;

    private AlertDialog.Builder builder; // 对话框
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paramsettings);
        init();
    }

    private void init() {

        initView();

        // The registration is guarded so this activity is added as an observer only once;
        // onDestroy removes it.
        if(!EasyBLE.getInstance().isObserverRegistered(this)) {
            EasyBLE.getInstance().registerObserver(this);
        }

    }


    private void initView() {
        brnBack2 = findViewById(R.id.brnBack2);
        brnBack2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParamsettingsActivity.this.finish();
            }
        });

        mSettingItemMajor = findViewById(R.id.item_major);
        mSettingItemMajor.setmOnLSettingItemClick(new SettingView.OnLSettingItemClick() {
            @Override
            public void click(boolean isChecked) {

                // A tap only shows a toast unless the device is CONNECTED or SERVICE_DISCOVERED,
                // because the write needs an open connection.
                if(!isConnected()) {
                    ToastUtils.showShort(getResources().getString(R.string.noconnect));
                    return;
                }

                showMajorDialog();
            }
        });


        mSettingItemMinor = findViewById(R.id.item_minor);
        mSettingItemMinor.setmOnLSettingItemClick(new SettingView.OnLSettingItemClick() {
            @Override
            public void click(boolean isChecked) {

                if(!isConnected()) {
                    ToastUtils.showShort(getResources().getString(R.string.noconnect));
                    return;
                }
                showMinorDialog();
            }
        });

        mSettingItemManufacturer = findViewById(R.id.item_manufacturername);


        mSettingItemModel = findViewById(R.id.item_modelnumber);


        mSettingItemSerialNumber = findViewById(R.id.item_serialnumber);


        mSettingItemHardware = findViewById(R.id.item_hardware);


        mSettingItemFirmware = findViewById(R.id.item_firmware);


        // Created in initView, so messages are handled on the main thread. A success shows
        // majorVal or minorVal, which onCharacteristicWrite has already replaced. A failure counts
        // one failed pack and two failed bytes, whatever the input length.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_MAJOR_MODIFY_SUCCESSFULL:
                        ToastUtils.showShort(getResources().getString(R.string.modifyok));
                        mSettingItemMajor.setRightText(toHex(majorVal));
                        break;
                    case MSG_MAJOR_MODIFY_FAILED:
                        ToastUtils.showShort(getResources().getString(R.string.modifyfail));
                        LogView.getInstance().sendFailPacksAdd();
                        LogView.getInstance().sendFailBytesAdd(2);
                        break;
                    case MSG_MINOR_MODIFY_SUCCESSFULL:
                        ToastUtils.showShort(getResources().getString(R.string.modifyok));
                        mSettingItemMinor.setRightText(toHex(minorVal));
                        break;
                    case MSG_MINOR_MODIFY_FAILED:
                        ToastUtils.showShort(getResources().getString(R.string.modifyfail));
                        LogView.getInstance().sendFailPacksAdd();
                        LogView.getInstance().sendFailBytesAdd(2);
                        break;
                    default:
                        break;
                }
            }
        };
    }



    @Override
    public void onResume() {
        super.onResume();
        // Data is reloaded first because updateState builds the row texts from the fields this
        // call fills.
        getApplicationData();
        updateState();

    }


    /**
     * Major and minor are shown as hex. The other values are turned into a hex string without
     * spaces, and each pair is decoded as a character. An empty array leaves that row's current
     * text unchanged.
     */
    private void updateState() {
        if (mDevice == null) {
            resetData();
            return;
        }

        if (mDevice.getConnectionState() != ConnectionState.CONNECTED && mDevice.getConnectionState() != ConnectionState.SERVICE_DISCOVERED) {
            resetData();
            return;
        }

        if (majorVal.length > 0) {
            mSettingItemMajor.setRightText(StringUtils.toHex(majorVal).trim());
        }
        if (minorVal.length > 0) {
            mSettingItemMinor.setRightText(StringUtils.toHex(minorVal).trim());
        }

        if(mManufacturer.length > 0) {
            // Example: bytes 0x41 0x42 give "4142" once the spaces are removed, and hexToString
            // turns that into "AB".
            String str = StringUtils.toHex(mManufacturer).trim().replace(" ", "");
            mSettingItemManufacturer.setRightText(hexToString(str).trim());
        }


        if(mModel.length > 0) {
            String str = StringUtils.toHex(mModel).trim().replace(" ", "");
            mSettingItemModel.setRightText(hexToString(str).trim());
        }

        if(mSerialNumber.length > 0) {
            String str = StringUtils.toHex(mSerialNumber).trim().replace(" ", "");
            mSettingItemSerialNumber.setRightText(hexToString(str).trim());
        }

        if(mHardware.length > 0) {
            String str = StringUtils.toHex(mHardware).trim().replace(" ", "");
            mSettingItemHardware.setRightText(hexToString(str).trim());
        }

        if(mFirmware.length > 0) {
            String str = StringUtils.toHex(mFirmware).trim().replace(" ", "");
            mSettingItemFirmware.setRightText(hexToString(str).trim());
        }

    }


    private void resetData() {
        mSettingItemMajor.setRightText("--");
        mSettingItemMinor.setRightText("--");
        mSettingItemManufacturer.setRightText("--");
        mSettingItemModel.setRightText("--");
        mSettingItemSerialNumber.setRightText("--");
        mSettingItemHardware.setRightText("--");
        mSettingItemFirmware.setRightText("--");
    }

    /**
     * Counts both CONNECTED and SERVICE_DISCOVERED as connected, matching updateState; a null
     * device is never connected.
     */
    private boolean isConnected() {
        if (mDevice == null) {
            return false;
        } else {
            if (mDevice.getConnectionState() == ConnectionState.CONNECTED ||
                    mDevice.getConnectionState() == ConnectionState.SERVICE_DISCOVERED) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in init so write callbacks stop reaching this finished
        // activity.
        EasyBLE.getInstance().unregisterObserver(this);
    }

    /**
     * Builds a new dialog each time, with an EditText as its view. OK validates the input as hex,
     * writes it tagged "major" and starts the timed check.
     */
    private void showMajorDialog() {

        final EditText editText = new EditText(this);
        builder= new AlertDialog.Builder(this); // 创建警告框的对象
        builder.setTitle("Major"); // 设置警告框的标题
        builder.setMessage(getResources().getString(R.string.modifynote)); // 设置警告框的显示内容

        // 给警告框设置确认按钮
        builder.setPositiveButton("OK", (dialog, which) -> {
            String inputString = editText.getText().toString().trim();
            // Empty input also fails here, because isHexString returns false for an empty string.
            if(!isHexString(inputString)) {
                ToastUtils.showShort("请输入十六进制数");
                return;
            }

            if(inputString.length() > 0) {
                ToastUtils.showShort(getResources().getString(R.string.writing));
                // Cleared before the write is issued, so success left over from an earlier write
                // cannot count for this one.
                isMajorModifySuceess = false;
                writeCharacteristicByUUID(mService, mCharacteristicAda, hexStr2Bytes(inputString), "major");

                // After 2000 ms, the flag's state alone decides the reported result. A reply
                // arriving later is reported as a failure, although onCharacteristicWrite still
                // stores it.
                Thread thread_major = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            if(isMajorModifySuceess){
                                sendMsg(MSG_MAJOR_MODIFY_SUCCESSFULL);
                            }
                            else{
                                sendMsg(MSG_MAJOR_MODIFY_FAILED);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread_major.start();//启动线程
            }
        });

        builder.setNegativeButton("Cansel", (dialog, which) -> {
        });
        builder.setView(editText);  // 让弹出框显示一个自定义视图
        builder.show(); // 让弹出框显示
    }

    /**
     * Same flow as showMajorDialog, but it writes to mCharacteristicAd9 with tag "minor" and uses
     * the minor flag and message codes.
     */
    private void showMinorDialog() {

        final EditText editText = new EditText(this);
        builder= new AlertDialog.Builder(this); // 创建警告框的对象
        builder.setTitle("Minor"); // 设置警告框的标题
        builder.setMessage(getResources().getString(R.string.modifynote)); // 设置警告框的显示内容

        // 给警告框设置确认按钮
        builder.setPositiveButton("OK", (dialog, which) -> {
            String inputString = editText.getText().toString().trim();
            if(!isHexString(inputString)) {
                ToastUtils.showShort("请输入十六进制数");
                return;
            }
            if(inputString.length() > 0) {
                ToastUtils.showShort(getResources().getString(R.string.writing));
                isMinorModifySuceess = false;
                writeCharacteristicByUUID(mService, mCharacteristicAd9, hexStr2Bytes(inputString), "minor");

                Thread thread_minor = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            if(isMinorModifySuceess)
                            {
                                sendMsg(MSG_MINOR_MODIFY_SUCCESSFULL);
                            }
                            else{
                                sendMsg(MSG_MINOR_MODIFY_FAILED);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread_minor.start();//启动线程
            }

        });

        builder.setNegativeButton("Cansel", (dialog, which) -> {
                });
        builder.setView(editText);  // 让弹出框显示一个自定义视图
        builder.show(); // 让弹出框显示
    }


    //发送更新消息
    public  void sendMsg(int flag) {
        // obtainMessage takes a pooled Message; sendMessage queues it so handleMessage runs on the
        // handler's thread rather than on the calling worker thread.
        Message msg = mHandler.obtainMessage();
        msg.what = flag;
        mHandler.sendMessage(msg);
    }

    private void getApplicationData() {
        // The application object is cast to MyApplication to read the device, UUIDs and stored
        // values.
        bleData = (MyApplication)this.getApplication();

        mDevice  = bleData.getDevice();
        mService = bleData.getService();
        majorVal = bleData.getMajor();
        minorVal = bleData.getMinor();
        mManufacturer = bleData.getManufacturer();
        mModel = bleData.getModel();
        mSerialNumber = bleData.getSerialNumber();
        mHardware = bleData.getHardware();
        mFirmware = bleData.getFirmware();

        mCharacteristicAda  = bleData.getCharacteristicAda();
        mCharacteristicAd9  = bleData.getCharacteristicAd9();

        // Logging needs a device; substringUuid shows the first eight characters of each UUID, or
        // "null".
        if (mDevice != null) {
            Log.e(TAG, "service: " + substringUuid(mService));
            Log.e(TAG, substringUuid(mCharacteristicAda) + ":" + StringUtils.toHex(majorVal).trim());
            Log.e(TAG, substringUuid(mCharacteristicAd9) + ":" + StringUtils.toHex(minorVal).trim());
        }

    }



    /**
     * Runs one write request. The tag lets onCharacteristicWrite tell major replies from minor
     * ones. The options split the data into packets and wait 100 ms between packets and between
     * requests.
     */
    private void writeCharacteristicByUUID(UUID serviceUUID, UUID charcterUUID, byte[] wData, String strTag) {
        Log.e(TAG, "开始写入: " + substringUuid(serviceUUID) + "," + substringUuid(charcterUUID) + "," + toHex(wData));
        WriteCharacteristicBuilder builder = new RequestBuilderFactory().getWriteCharacteristicBuilder(serviceUUID, charcterUUID, wData);
        builder.setTag(strTag);


        Connection connection = EasyBLE.getInstance().getConnection(mDevice);
        // Write without response is used when the characteristic supports it; otherwise the
        // default acknowledged write type is used.
        int writeType = connection.hasProperty(serviceUUID, charcterUUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;



        // MTU minus 3 leaves room for the ATT write header; the default MTU of 23 gives 20-byte
        // packets.
        builder.setWriteOptions(new WriteOptions
                .Builder()
                .setPackageSize(connection.getMtu() - 3)
                .setPackageWriteDelayMillis(100)
                .setRequestWriteDelayMillis(100)
                .setWaitWriteResult(true)
                .setWriteType(writeType)
                .build());

        builder.build().execute(connection);
    }

    @Override
    public void onCharacteristicWrite(Request request, byte[] value) {
        // Replies with no data are ignored: they set no flag and are not counted in LogView.
        if(value.length > 0) {

            // The tag selects which value to update; a non-empty reply with any other tag is still
            // counted as an OK pack below.
            if ("major".equals(request.getTag())) { //写入Major的返回
                bleData.setMajor(value);
                // Both the MyApplication store and the local field are updated, so the handler can
                // show the value and the next resume reads it back.
                majorVal = value.clone();
                isMajorModifySuceess = true;
            }
            else if ("minor".equals(request.getTag())) {    //写入Minor的返回
                bleData.setMinor(value);
                minorVal = value.clone();
                isMinorModifySuceess = true;
            }

            LogView.getInstance().sendOkPacksAdd();
            LogView.getInstance().sendOkBytesAdd(value.length);


        }
    }

    /**
     * Parses each pair of hex characters into one byte: "1A2B" gives 0x1A, 0x2B. An odd final
     * character is dropped, so "ABC" gives only 0xAB. Values above 0x7F wrap to negative bytes, so
     * "FF" becomes -1.
     */
    public static byte[] hexStr2Bytes(String src){
        //处理值初始化
        int m=0,n=0;
        int iLen=src.length()/2; //计算长度
        System.out.println(iLen);
        byte[] ret = new byte[iLen]; //分配存储空间

        for (int i = 0; i < iLen; i++){
            m=i*2+1;
            n=m+1;
            ret[i] = (byte) Integer.parseInt(src.substring(i*2, m) + src.substring(m,n), 16);
        }
        return ret;
    }


    /**
     * Reads two hex digits at a time and appends the character with that code; the loop bound
     * stops before a lone final digit, so "414" yields "A".
     */
    private String hexToString(String str) {

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < str.length() - 1; i += 2) {
            //取出两位十六进制
            String s = str.substring(i, (i + 2));
            //将十六进制s 转换成整型
            int decimal = Integer.parseInt(s, 16);
            //将10进制的 ASCII 码转换成字符
            sb.append((char) decimal);
        }

        return sb.toString();
    }
    /**
     * Returns the first eight characters of the UUID string, its first group, for short log lines.
     */
    private String substringUuid(UUID uuid) {
        return uuid == null ? "null" : uuid.toString().substring(0, 8);
    }

    /**
     * Masking with 255 stops negative bytes from sign-extending, so (byte)0xFF gives "ff" and then
     * "FF"; single digits get a leading zero, so 0x0A becomes "0A".
     */
    private String byteToHex(byte b){
        String hex = Integer.toHexString(b & 255);
        if(hex.length() < 2){
            hex = "0" + hex;
        }
        return hex.toUpperCase();
    }

    private String toHex(byte[] bytes){
        return StringUtils.toHex(bytes);
    }
    /**
     * Accepts only 0-9, A-F and a-f, returning false at the first other character; the result
     * starts false, so an empty string is rejected.
     */
    private static boolean isHexString(String str)
    {

        boolean result = false;
        for(int i=0 ; i< str.length();i++)
        {
            char c = str.charAt(i);
            if((c == '0'  ||  c == '1'  ||  c == '2'  || c == '3' ||  c == '4' || c =='5' || c == '6' || c == '7' || c == '8' || c == '9')
                    ||  (c=='A' || c == 'B' || c =='C' || c == 'D' || c == 'E' || c =='F')
                    ||  (c =='a' || c == 'b' || c == 'c' || c=='c' || c == 'd' || c == 'e' || c == 'f'))
            {
                result = true;
            }
            else
            {
                return false;
            }
        }
        return result;
    }
}
