/*
 * Stand-in for settingslib's BatteryLevelsInfo (com.android.settings): the levels Settings shows.
 */
package com.android.settingslib.bluetooth;

public class BatteryLevelsInfo {

    public final int left;
    public final int right;
    public final int caseBattery;
    public final int overall;

    public BatteryLevelsInfo(int left, int right, int caseBattery, int overall) {
        this.left = left;
        this.right = right;
        this.caseBattery = caseBattery;
        this.overall = overall;
    }
}
