/*
 * Hooks SystemUI's volume dialog so that every showH, after the original body runs, fires a
 * refresh request to the Bluetooth app and adds, updates or removes one three-choice row in the
 * dialog's view. onShown reads the dialog's context and view by reflection and registers a single
 * ACTION_HVA_STATE receiver; that receiver and onShown both end in refreshRow. status and
 * statusAt, written only by the receiver, decide which choice is marked and whether the row is
 * shown at all. A tap broadcasts the chosen status and leaves the row unchanged until the next
 * state arrives.
 */
package moe.ralsarix.rosepods.hva

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import moe.ralsarix.rosepods.core.PodsContract
import moe.ralsarix.rosepods.hook.SettingsBridge

/**
 * SystemUI side of the HVA broadcasts: a noise-control row (通透 / 降噪 / 关闭) in the volume panel.
 *
 * Showing the panel asks the Bluetooth side for ACTION_HVA_REFRESH; each ACTION_HVA_STATE it sends
 * back updates the row, and a choice goes to it as ACTION_HVA_ANC_SELECT. The row is there only
 * while the volume-row switch is on and a state has arrived within two heartbeats.
 */
class HvaVolumeEntry {

    /**
     * Last EXT_HVA_STATUS received, 0 when the extra is missing.
     */
    @Volatile private var status = 0
    /**
     * elapsedRealtime of the last state; 0 means none has arrived, which refreshRow treats as
     * unknown.
     */
    @Volatile private var statusAt = 0L
    /**
     * Replaced on every showH, so the row follows the current dialog view.
     */
    @Volatile private var dialogView: ViewGroup? = null
    private var row: LinearLayout? = null
    /**
     * The receiver is registered once per instance and never unregistered.
     */
    private var registered = false

    fun install(module: XposedModule, loader: ClassLoader) {
        HookLog.attach(module)
        val cls = Class.forName(DIALOG, false, loader)
        // Takes the first declared method named showH; if there is none, first throws and install
        // stops before hooking.
        val showH = cls.declaredMethods.first { it.name == "showH" }
        module.hook(showH)
            .setId("rosepods.v1:hva-showH")
            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
            .intercept { chain ->
                val r = chain.proceed()
                onShown(chain.thisObject)
                r
            }
        HookLog.i("hooked $DIALOG.showH")
    }

    private fun onShown(dialog: Any) {
        // Without a Context in mContext nothing is registered or sent.
        val ctx = field(dialog, "mContext") as? Context ?: return
        dialogView = field(dialog, "mDialogView") as? ViewGroup
        register(ctx)
        ctx.sendBroadcast(Intent(PodsContract.ACTION_HVA_REFRESH).setPackage(PodsContract.BT_PKG))
        // Draws at once from the last stored status, which still counts if recent enough; the
        // reply to the refresh redraws it.
        refreshRow()
    }

    private fun register(ctx: Context) {
        if (registered) return
        registered = true
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                intent ?: return
                status = intent.getIntExtra(PodsContract.EXT_HVA_STATUS, 0)
                statusAt = SystemClock.elapsedRealtime()
                HookLog.i("HVA state <- status=$status")
                refreshRow()
            }
        }
        ctx.registerReceiver(receiver, IntentFilter(PodsContract.ACTION_HVA_STATE), Context.RECEIVER_EXPORTED)
    }

    private fun refreshRow() {
        val parent = dialogView ?: return
        // For example, with a heartbeat of 5000 ms a state 9000 ms old still shows the row and one
        // 11000 ms old removes it.
        val known = statusAt > 0 &&
            SystemClock.elapsedRealtime() - statusAt <= 2 * PodsContract.HVA_HEARTBEAT_MS
        if (!SettingsBridge.volumeRow || !known) {
            row?.let { parent.removeView(it) }
            row = null
            return
        }
        // Built once and appended at the end of the dialog view; later calls only restyle it.
        val r = row ?: buildRow(parent.context).also { row = it; parent.addView(it) }
        for (i in 0 until r.childCount) {
            val choice = r.getChildAt(i) as TextView
            // A status that matches no choice leaves none marked.
            choice.isSelected = choice.tag == status
            choice.background = rounded(if (choice.isSelected) ACCENT else CARD)
        }
    }

    private fun buildRow(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        // Equal weights split the width into three; child order follows CHOICES.
        for ((label, value) in CHOICES) {
            addView(TextView(ctx).apply {
                text = label; tag = value; gravity = Gravity.CENTER
                setTextColor(TEXT); textSize = 13f
                setPadding(0, 24, 0, 24)
                // Sends the choice only; the mark moves when the next state broadcast arrives.
                setOnClickListener { select(ctx, value) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    private fun select(ctx: Context, value: Int) {
        HookLog.i("HVA select status=$value")
        ctx.sendBroadcast(
            Intent(PodsContract.ACTION_HVA_ANC_SELECT)
                .setPackage(PodsContract.BT_PKG)
                .putExtra(PodsContract.EXT_HVA_STATUS, value)
        )
    }

    /**
     * Walks up the class chain and reads the first field with that name, so a field in a
     * superclass is found; returns null if no class declares it.
     */
    private fun field(target: Any, name: String): Any? {
        var c: Class<*>? = target.javaClass
        while (c != null) {
            c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(target) }
            c = c.superclass
        }
        return null
    }

    private fun rounded(color: Int) =
        GradientDrawable().apply { setColor(color); cornerRadius = 36f }

    private companion object {
        const val DIALOG = "com.android.systemui.volume.VolumeDialogImpl"
        val CHOICES = listOf(
            "通透" to PodsContract.HVA_STATUS_TRANSPARENCY,
            "降噪" to PodsContract.HVA_STATUS_ANC,
            "关闭" to PodsContract.HVA_STATUS_OFF,
        )
        const val CARD = 0xFF1A1A1A.toInt()
        const val TEXT = 0xFFF5F5F5.toInt()
        const val ACCENT = 0xFF3D7BFF.toInt()
    }
}
