/*
 * Stand-in for SystemUI's volume panel (com.android.systemui), a host program the module hooks:
 * its context, the panel's view and the call that shows it.
 */
package com.android.systemui.volume;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class VolumeDialogImpl {

    private final Context mContext;
    private final ViewGroup mDialogView;

    public VolumeDialogImpl(Context context) {
        mContext = context;
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setVisibility(View.GONE);
        mDialogView = panel;
    }

    public ViewGroup getDialogView() {
        return mDialogView;
    }

    protected void showH(int reason) {
        mDialogView.setVisibility(View.VISIBLE);
    }
}
