/*
 * Stand-in for Settings' Xiaomi headset page (com.android.settings), a host program the module
 * hooks: only the members the hooks look up or call. It records what it was asked to show.
 */
package com.android.settings.bluetooth;

import android.bluetooth.BluetoothDevice;

public class MiuiHeadsetFragment {

    public boolean mSupportAnc;
    public String atUiInfo;
    public String ancUi;
    public int ancMode = -1;
    public String ancLevel;
    public boolean mmaFailureShown;

    public void onCreateView() {}

    public void onServiceConnected() {}

    public void updateAncMode(int mode, boolean fromUser) {
        ancMode = mode;
    }

    public void updateAncLevel(String level, boolean fromUser) {
        ancLevel = level;
    }

    public void handleConnectMmaFailed(BluetoothDevice device) {
        mmaFailureShown = true;
    }

    public void updateAtUiInfo(String info) {
        atUiInfo = info;
    }

    public void updateAncUi(String level, boolean animate) {
        ancUi = level;
    }
}
