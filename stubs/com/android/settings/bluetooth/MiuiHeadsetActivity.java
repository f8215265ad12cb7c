/*
 * Stand-in for Settings' Xiaomi headset activity (com.android.settings), a host program the module
 * hooks: its lifecycle methods, recording that its own page was shown.
 */
package com.android.settings.bluetooth;

import android.app.Activity;
import android.os.Bundle;

public class MiuiHeadsetActivity extends Activity {

    public boolean pageShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageShown = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
