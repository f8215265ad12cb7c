/*
 * Stand-in for Xiaomi's IMiuiHeadsetService binder interface as Settings holds it: only the proxy
 * methods the module hooks. Unhooked, the proxy records the calls it would have sent.
 */
package com.android.bluetooth.ble.app;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IMiuiHeadsetService {

    void changeAncMode(BluetoothDevice device, int mode);

    void changeAncLevel(BluetoothDevice device, String level);

    final class Stub {
        private Stub() {}

        public static class Proxy implements IMiuiHeadsetService {
            public final List<String> sent = new CopyOnWriteArrayList<>();

            @Override
            public void changeAncMode(BluetoothDevice device, int mode) {
                sent.add("changeAncMode " + mode);
            }

            @Override
            public void changeAncLevel(BluetoothDevice device, String level) {
                sent.add("changeAncLevel " + level);
            }
        }
    }
}
