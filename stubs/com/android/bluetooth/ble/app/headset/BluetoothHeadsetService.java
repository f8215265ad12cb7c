/*
 * Stand-in for Xiaomi's headset service in com.xiaomi.bluetooth, a host program the module hooks:
 * its binder answers as for a headset that is not Xiaomi's, and keeps the clients' callbacks.
 */
package com.android.bluetooth.ble.app.headset;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothHeadsetService extends Service {

    private final HeadsetBinder binder = new HeadsetBinder();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static class HeadsetBinder extends Binder {
        public final List<Callback> callbacks = new CopyOnWriteArrayList<>();

        public String checkSupport(BluetoothDevice device) {
            return null;
        }

        public boolean isMiTWS(BluetoothDevice device) {
            return false;
        }

        public boolean checkIsMiTWS(BluetoothDevice device) {
            return false;
        }

        public String getDeviceInfo(String address) {
            return null;
        }

        public boolean getRingFindState(BluetoothDevice device) {
            return false;
        }

        public String setCommonCommand(int command, String param, BluetoothDevice device) {
            return null;
        }

        public void register(Callback callback, String packageName) {
            callbacks.add(callback);
        }

        public void registerCallbackDevice(Callback callback, BluetoothDevice device) {
            callbacks.add(callback);
        }

        public void unregister(Callback callback, String packageName) {
            callbacks.remove(callback);
        }
    }

    /** A client's callback (Settings' headset page): the status lines it was given. */
    public static class Callback {
        public final List<String> statuses = new CopyOnWriteArrayList<>();

        public void refreshStatus(String address, String payload) {
            statuses.add(address + " " + payload);
        }
    }
}
