/*
 * Tree node for a list adapter that holds either a Bluetooth GATT service or one of its
 * characteristics, plus four flags for notify, indicate, write and read support. Every field is a
 * plain stored value set through its setter, and nothing here reads the flags from the
 * characteristic itself.
 */
package com.calvirio.blelink.data;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import cn.wandersnail.adapter.tree.Node;

public class Item extends Node<Item> {
    /**
     * Tells a consumer whether to use service or characteristic; it is set on its own, so nothing
     * here keeps it in step with which object was stored.
     */
    boolean isService;
    BluetoothGattService service;
    BluetoothGattCharacteristic characteristic;
    /**
     * These four flags stay false until a setter runs.
     */
    boolean hasNotifyProperty;
    boolean hasIndicateProperty;
    boolean hasWriteProperty;
    boolean hasReadProperty;

    /**
     * The three arguments go straight to Node unchanged.
     */
    public Item(int pos, int pid, int level) {
        super(pos, pid, level);
    }

    public boolean IsService() {
        return isService;
    }

    public void IsServiceSet(boolean ser) {
        this.isService = ser;
    }

    public BluetoothGattService GetService() {
        return service;
    }

    public void SetService(BluetoothGattService ser) {
        this.service = ser;
    }

    public BluetoothGattCharacteristic GetCharacteristic() {
        return this.characteristic;
    }

    public void SetCharacteristic(BluetoothGattCharacteristic chara) {
        this.characteristic = chara;
    }

    public boolean HasNotifyProperty() {
        return this.hasNotifyProperty;
    }

    public void SetHasNotifyProperty(boolean has) {
        this.hasNotifyProperty = has;
    }

    public boolean HasIndicateProperty() {
        return this.hasIndicateProperty;
    }

    public void SetHasIndicateProperty(boolean has) {
        this.hasIndicateProperty = has;
    }

    public boolean HasWriteProperty() {
        return this.hasWriteProperty;
    }

    public void SetHasWriteProperty(boolean has) {
        this.hasWriteProperty = has;
    }

    public boolean HasReadProperty() {
        return this.hasReadProperty;
    }

    public void SetHasReadProperty(boolean has) {
        this.hasReadProperty = has;
    }
}
