/*
 * Sets up process-wide services when the app starts and then serves as a shared store that other
 * code reads and writes through getInstance(). onCreate records the singleton, initializes the
 * holder and shared-preferences helpers, installs a language library with a listener that only
 * logs locale changes, and builds and initializes the EasyBLE instance. The remaining members are
 * plain getters and setters. They hold the current Device, byte arrays, service and characteristic
 * UUIDs and an int, storing and returning the same references with no copying or locking.
 */
package com.calvirio.blelink;

import android.app.Application;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.ble.ScanConfiguration;
import cn.wandersnail.ble.ScannerType;
import cn.wandersnail.commons.base.AppHolder;
import cn.wandersnail.commons.poster.ThreadMode;

import com.hjq.language.MultiLanguages;
import com.hjq.language.OnLanguageListener;
import com.calvirio.blelink.utils.SharedPreferencesUtil;

import java.util.Locale;
import java.util.UUID;

public class MyApplication extends Application {

    /**
     * Assigned in onCreate, so getInstance() returns null for any caller that runs before
     * Application.onCreate.
     */
    private static MyApplication instance;
    /**
     * Null until setDevice is called; setDevice(null) clears it.
     */
    private Device mDevice;
    private byte[] adbOld;
    private byte[] adcOld;
    private byte[] majorVal;
    private byte[] minorVal;
    /**
     * All five UUIDs stay null until their setters run; nothing here fills them.
     */
    private UUID service,characteristicAdc,characteristicAdb,characteristicAda,characteristicAd9;

    private byte[] mManufacturer, mModel, mHardware, mFirmware, mSerialNumber;
    /**
     * Defaults to 0 until setBetary is called.
     */
    private int iBetary;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the library setup below, so getInstance() already works while that setup
        // runs.
        instance = this;
        AppHolder.initialize(this);
        // Given the application context, not this, so the helper holds no other context.
        SharedPreferencesUtil.initSharedPreferences(getApplicationContext());

        MultiLanguages.init(this);
        // The listener only writes to the log: the old and new locale, and for a system change
        // also whether the app follows the system language.
        MultiLanguages.setOnLanguageListener(new OnLanguageListener() {
            @Override
            public void onAppLocaleChange(Locale oldLocale, Locale newLocale) {
                Log.d("MultiLanguages", "监听到应用切换了语种，旧语种：" + oldLocale+"，新语种：" + newLocale);
            }
            @Override
            public void onSystemLocaleChange(Locale oldLocale, Locale newLocale) {
                Log.d("MultiLanguages", "监听到系统切换了语种，旧语种：" + oldLocale+"，新语种：" + newLocale + "，是否跟随系统：" + MultiLanguages.isSystemLanguage());
            }

        });

        // 初始化BLE库
        ScanConfiguration configuration = new ScanConfiguration()
                .setScanSettings(new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build())
                .setScanPeriodMillis(5000)
                .setAcceptSysConnectedDevice(true)
                .setOnlyAcceptBleDevice(true);
        // The scan configuration above uses balanced scan mode, a 5000 ms scan period, accepts
        // devices the system already has connected and keeps only BLE devices. This builder makes
        // observer methods work without annotations, runs them on a background thread by default
        // and uses the LE scanner.
        EasyBLE ble = EasyBLE.getBuilder()
                .setScanConfiguration(configuration)
                .setObserveAnnotationRequired(false)
                .setMethodDefaultThreadMode(ThreadMode.BACKGROUND)
                .setScannerType(ScannerType.LE)
                .build();
        // Logging is switched on before initialize, so the library's startup is logged too.
        ble.setLogEnabled(true);
        ble.initialize(this);
    }

    public static MyApplication getInstance(){
        return instance;
    }

    public Device getDevice() {
        return mDevice;
    }

    /**
     * Stores the reference as given; later changes to that Device object are seen by every caller
     * of getDevice.
     */
    public void setDevice(Device dev) {
        mDevice = dev;
    }

    public byte[] getAdcOld() {
        return adcOld;
    }

    /**
     * The caller's array is kept as is, so changing it afterwards also changes what getAdcOld
     * returns.
     */
    public void setAdcOld(byte[] adcOld) {
        this.adcOld = adcOld;
    }

    public byte[] getAdbOld() {
        return adbOld;
    }

    public void setAdbOld(byte[] adbOld) {
        this.adbOld = adbOld;
    }

    public byte[] getMajor() {
        return majorVal;
    }

    public byte[] getMinor() {
        return minorVal;
    }

    public void setMajor(byte[] major) {
        this.majorVal = major;
    }

    public void setMinor(byte[] minor) {
        this.minorVal = minor;
    }

    public byte[] getManufacturer() {
        return mManufacturer;
    }

    public void setManufacturer(byte[] manufacturer) {
        this.mManufacturer = manufacturer;
    }

    public byte[] getModel() {
        return mModel;
    }

    public void setModel(byte[] model) {
        this.mModel = model;

    }

    public byte[] getHardware() {
        return mHardware;
    }

    public void setHardware(byte[] hardware) {
        this.mHardware = hardware;
    }

    public byte[] getFirmware() {
        return mFirmware;
    }

    public void setFirmware(byte[] firmware) {
        this.mFirmware = firmware;
    }

    public byte[] getSerialNumber() {
        return mSerialNumber;
    }

    /**
     * Parameter name differs in case only; it is stored as mSerialNumber.
     */
    public void setSerialNumber(byte[] serialnumber) {
        this.mSerialNumber = serialnumber;
    }

    public UUID getService() {
        return service;
    }

    public void setService(UUID service) {
        this.service = service;
    }
    public UUID getCharacteristicAdc() {
        return characteristicAdc;
    }
    public void setCharacteristicAdc(UUID characteristicAdc) {
        this.characteristicAdc = characteristicAdc;
    }
    public UUID getCharacteristicAdb() {
        return characteristicAdb;
    }
    public void setCharacteristicAdb(UUID characteristicAdb) {
        this.characteristicAdb = characteristicAdb;
    }
    public UUID getCharacteristicAda() {
        return characteristicAda;
    }
    public void setCharacteristicAda(UUID characteristicAda) {
        this.characteristicAda = characteristicAda;
    }
    public UUID getCharacteristicAd9() {
        return characteristicAd9;
    }
    public void setCharacteristicAd9(UUID characteristicAd9) {
        this.characteristicAd9 = characteristicAd9;
    }
    public int getBetary() {
        return iBetary;
    }

    /**
     * Stores the int as given, with no range check.
     */
    public void setBetary(int sBetary) {
        this.iBetary = sBetary;
    }

}
