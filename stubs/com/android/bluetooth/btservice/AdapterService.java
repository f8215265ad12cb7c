/*
 * Stand-in for the Bluetooth app's AdapterService (com.android.bluetooth), a host program the
 * module hooks: only the members the hooks look up or call. It records what the module asked of it.
 */
package com.android.bluetooth.btservice;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdapterService extends Service {

    /** The battery level the system shows for each device address; -1 is unknown. */
    public final Map<String, Integer> batteryLevels = new ConcurrentHashMap<>();
    /** The bucket of the low-battery notice on show, or -1 for none. */
    public volatile int lowBatteryBucket = -1;
    public final List<BluetoothDevice> profilesDisconnected = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void setBatteryLevel(BluetoothDevice device, int batteryLevel, boolean isBas) {
        batteryLevels.put(device.getAddress(), batteryLevel);
    }

    public void notifyOrCancelBluetoothBattery(boolean show, int bucket) {
        lowBatteryBucket = show ? bucket : -1;
    }

    public void disconnectAllEnabledProfiles(BluetoothDevice device) {
        profilesDisconnected.add(device);
    }
}
