/*
 * Stand-in for settingslib's CachedBluetoothDevice (com.android.settings), a host program the
 * module hooks: the device it wraps and the battery query the hook answers.
 */
package com.android.settingslib.bluetooth;

import android.bluetooth.BluetoothDevice;

public class CachedBluetoothDevice {

    private final BluetoothDevice mDevice;

    public CachedBluetoothDevice(BluetoothDevice device) {
        mDevice = device;
    }

    /** The service knows no levels for a headset it does not own. */
    public BatteryLevelsInfo getBatteryFromBluetoothService() {
        return null;
    }
}
