/*
 * Builds and posts a per-device battery notification for a Bluetooth headset and toggles the
 * status-bar headset icon, both through hidden platform methods called via Reflect. post() takes
 * labels from the XIAOMI_BT_PKG package's resources when that package can be opened, formats a
 * case line and an earbud line, and posts them to allUser under a tag built from the device
 * address. cancel() removes the notification under the given device's tag (the last one post()
 * stored in currentTag when no device is given) and hides the icon through setHeadsetIcon().
 * Every public entry point returns quietly on a null context and logs failures instead of
 * throwing them.
 */
package moe.ralsarix.rosepods.hook

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.Icon
import android.os.Bundle
import android.os.Process
import android.os.UserHandle
import moe.ralsarix.rosepods.core.PodsContract
import moe.ralsarix.rosepods.core.Reflect

/**
 * Mirrors the Xiaomi earphone UI affordances:
 *  - a low-priority notification carrying the Box/L/R batteries
 *  - the status-bar headset icon slot
 */
object MiuiHeadsetUi {

    private const val TAG = "RosePods-Ui"
    /** Notification id, used together with the per-device tag. */
    private const val NOTIFY_ID = 10003
    /** Status-bar icon slot name. */
    private const val ICON_NAME = "wireless_headset"
    private const val XIAOMI_BT_PKG = "com.xiaomi.bluetooth"

    /** Tag of the last posted notification, used by cancel() when it is given no device.
     *  null = never posted this session. */
    @Volatile
    private var currentTag: String? = null

    /** UserHandle.ALL, resolved once via reflection; falls back to the current user. */
    private val allUser: UserHandle by lazy {
        // If the ALL field cannot be read or cast, the failure is caught, and posting and
        // cancelling then target only the calling process's user.
        runCatching {
            Reflect.getStaticField(UserHandle::class.java, "ALL") as UserHandle
        }.getOrElse { Process.myUserHandle() }
    }

    /**
     * Battery values outside 0..100, such as -1 for unknown, are shown as a dash by postPct. mode
     * only picks the label of the mode-switch action, and 0 or any value above 7 gives the generic
     * label.
     */
    fun post(context: Context?, device: BluetoothDevice?, left: Int, right: Int, caseVal: Int,
             leftCharging: Boolean, rightCharging: Boolean, caseCharging: Boolean,
             mode: Int = 0) {
        // Both context and device are required, so a null device posts nothing rather than a
        // notification with no title or tag.
        context ?: return
        device ?: return
        try {
            // Xiaomi's strings come from ITS resources so wording/locale match.
            val bt = xiaomiResources(context)
            // If the package cannot be opened, lookups run against this app's own resources with
            // XIAOMI_BT_PKG as the package name, which normally yields id 0, so postStr falls back
            // to the built-in labels.
            val r = bt ?: context.resources
            // The title falls back from alias to name to address; runCatching absorbs exceptions
            // from these getters, and a blank alias is skipped.
            val title = runCatching { device.alias }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: runCatching { device.name }.getOrNull()
                ?: device.address
            val box = postStr(r, "miheadset_notification_Box", "充电仓")
            val leftLabel = postStr(r, "miheadset_notification_LeftEar", "左耳")
            val rightLabel = postStr(r, "miheadset_notification_RightEar", "右耳")
            val disconnectLabel = postStr(r, "miheadset_notification_Disconnect", "断开")

            // Example: caseVal 80 with caseCharging true, left 95 and right -1 give a case line of
            // "<box>：80%" plus the charging suffix, and an ear line with "95%" on the left and "—"
            // on the right.
            val caseLine = "$box：${postPct(caseVal)}${postChg(caseCharging)}"
            val earLine = "$leftLabel：${postPct(left)}${postChg(leftCharging)}  " +
                "$rightLabel：${postPct(right)}${postChg(rightCharging)}"
            val bigText = "$caseLine\n$earLine"

            // There is one channel per device address. The same string is reused as the disconnect
            // intent's identifier and as the notification tag.
            val channelId = "BTHeadset${device.address}"

            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists only updates it, and any failure here is
            // ignored so that posting still goes ahead.
            runCatching {
                nm.createNotificationChannel(
                    NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_MIN))
            }

            // The fixed request code together with FLAG_UPDATE_CURRENT means each post updates the
            // same PendingIntent rather than adding a new one.
            val tap = PendingIntent.getActivity(
                context, 100,
                Intent().apply {
                    setClassName(PodsContract.APP_PKG, "moe.ralsarix.rosepods.DeviceControlActivity")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

            // Quick ANC-mode switch action, labelled with the current mode.
            val modeLabel = when (mode) {
                1 -> "降噪"; 2 -> "普通"; 3 -> "通透"
                4 -> "风噪"; 5 -> "自适应"
                6 -> "深度"; 7 -> "动态"
                else -> "切换模式"
            }

            // Request code 21 differs from the tap code (100) and the disconnect code (0), so the
            // three PendingIntents stay distinct.
            val modeAction = Notification.Action(
                0, modeLabel,
                PendingIntent.getBroadcast(
                    context, 21,
                    Intent(PodsContract.ACTION_NOTIFICATION_MODE)
                        .setPackage(context.packageName),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

            // Disconnect action: carries the device and the notification tag
            // to the headset notification receiver in this package.
            val disconnectAction = Notification.Action(
                285737079,
                disconnectLabel,
                PendingIntent.getBroadcast(
                    context, 0,
                    Intent(PodsContract.ACTION_NOTIFICATION_DISCONNECT)
                        .setPackage(context.packageName)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra("disconnect", "1")
                        .setIdentifier(channelId),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

            // miui.* extras: show the action row and use Xiaomi's headset icon
            // when available; harmless on stock ROMs.
            val exts = Bundle().apply {
                putBoolean("miui.showAction", true)
                // The icon is looked up in whichever Resources r resolved to, and it is attached
                // only when the id is nonzero.
                val appIcon = r.getIdentifier("ic_headset_notification", "drawable", XIAOMI_BT_PKG)
                if (appIcon != 0) {
                    putParcelable(
                        "miui.appIcon",
                        Icon.createWithResource(XIAOMI_BT_PKG, appIcon))
                }
            }

            // The same two-line text is used both as the collapsed content text and as the
            // expanded BigTextStyle body.
            val notif = Notification.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setWhen(0)
                .setTicker(title)
                // All default sound/vibration/lights.
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(title)
                .setContentText(bigText)
                .setStyle(Notification.BigTextStyle().bigText(bigText))
                .setContentIntent(tap)
                .setExtras(exts)
                .addAction(modeAction)
                .addAction(disconnectAction)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build()

            val tag = "BTHeadset${device.address}"
            // currentTag is stored before the notify call, so cancel() still targets this tag if
            // posting throws afterwards.
            currentTag = tag
            // Post for all users.
            Reflect.callMethod(nm, "notifyAsUser", tag, NOTIFY_ID, notif, allUser)
            HookLog.i("notification posted: $bigText")
        } catch (e: Throwable) {
            // Any failure, including a missing notifyAsUser, is only logged: no notification
            // appears and the caller is not told.
            HookLog.e("post notification failed", e)
        }
    }

    /** Read Xiaomi's battery string from its resources; fallback if absent. */
    private fun postStr(r: Resources, name: String, fallback: String): String {
        val id = r.getIdentifier(name, "string", XIAOMI_BT_PKG)
        // An id of 0 means that package has no string with this name.
        if (id == 0) return fallback
        return try { r.getString(id) } catch (e: Throwable) { fallback }
    }

    /**
     * Both 0 and 100 count as valid; negative values and values above 100 show a dash.
     */
    private fun postPct(v: Int): String = if (v in 0..100) "$v%" else "—"

    private fun postChg(charging: Boolean): String =
        if (charging) "（充电中）" else ""

    /** Show/hide the headset status-bar icon slot. */
    fun setHeadsetIcon(context: Context?, show: Boolean) {
        context ?: return
        try {
            val sb = context.getSystemService("statusbar")
            // The !! throws when the service is unavailable, and the catch below turns that into a
            // log line.
            Reflect.callMethod(sb!!, "setIconVisibility", ICON_NAME, show)
            HookLog.i("statusbar icon $ICON_NAME = $show")
        } catch (e: Throwable) {
            HookLog.e("setIconVisibility failed", e)
        }
    }

    /** Tear down on disconnect. */
    fun cancel(context: Context?, device: BluetoothDevice?) {
        context ?: return
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The device's own tag is cancelled; the last posted tag is used only without a
            // device, and with neither the tag ends in "null".
            val tag = device?.let { "BTHeadset${it.address}" } ?: currentTag ?: "BTHeadsetnull"
            Reflect.callMethod(nm, "cancelAsUser", tag, NOTIFY_ID, allUser)
        } catch (e: Throwable) { HookLog.e("cancel notification failed", e) }
        // This runs even when cancelling the notification failed, so the icon is always asked to
        // hide.
        setHeadsetIcon(context, false)
    }

    /**
     * Returns null when the package is not installed or its context cannot be created.
     */
    private fun xiaomiResources(ctx: Context): Resources? = try {
        ctx.createPackageContext(XIAOMI_BT_PKG, 0).resources
    } catch (e: Throwable) { null }
}
