package moe.ralsarix.rosepods.hook

import android.bluetooth.BluetoothDevice
import moe.ralsarix.rosepods.core.Reflect

/**
 * Publishes earbud and case battery state to the Bluetooth stack and to the
 * standard untethered-headset device metadata.
 */
object BatteryReporter {

    /**
     * Fallback keys, used only when the named BluetoothDevice constant cannot be read.
     */
    private const val KEY_LEFT_BATTERY = 10
    private const val KEY_RIGHT_BATTERY = 11
    private const val KEY_CASE_BATTERY = 12
    private const val KEY_LEFT_CHARGING = 13
    private const val KEY_RIGHT_CHARGING = 14
    private const val KEY_CASE_CHARGING = 15

    /**
     * Bucket of the low-battery notification currently shown; -1 means none is shown.
     */
    @Volatile private var lastLowBucket: Int = -1

    /**
     * Publishes the lowest valid level (1..100) of [left], [right] and [caseBattery]
     * as the device battery level, followed by the per-part metadata.
     *
     * Best-effort throughout: one failing call must not take down the others.
     */
    fun publish(adapterService: Any?, device: BluetoothDevice?, left: Int, right: Int, caseBattery: Int, charging: Boolean) {
        if (adapterService == null || device == null) return

        // Out-of-range levels such as -1 or 0 are dropped: L80, R-1, C40 gives an overall level of
        // 40.
        val parts = listOf(left, right, caseBattery).filter { it in 1..100 }
        // With no valid part, nothing is published: no level, no metadata, no low-battery update.
        if (parts.isEmpty()) return
        val overall = parts.min()
        // Guarded on its own so the metadata writes below still run if it fails.
        try {
            Reflect.callMethod(adapterService, "setBatteryLevel", device, overall, false)
            // Read back only for the log; a failing read logs null.
            val readBack = runCatching { Reflect.callMethod(device, "getBatteryLevel") }.getOrNull()
            HookLog.i("battery -> system: $overall% (L$left R$right C$caseBattery) readBack=$readBack")
        } catch (t: Throwable) {
            HookLog.e("setBatteryLevel failed", t)
        }

        // Independently guarded: one missing method must not skip the rest.
        setMetadata(device, "METADATA_UNTETHERED_LEFT_BATTERY", KEY_LEFT_BATTERY, left)
        setMetadata(device, "METADATA_UNTETHERED_RIGHT_BATTERY", KEY_RIGHT_BATTERY, right)
        setMetadata(device, "METADATA_UNTETHERED_CASE_BATTERY", KEY_CASE_BATTERY, caseBattery)
        // All three charging flags take the same single charging value.
        setMetadata(device, "METADATA_UNTETHERED_LEFT_CHARGING", KEY_LEFT_CHARGING, if (charging) 1 else 0)
        setMetadata(device, "METADATA_UNTETHERED_RIGHT_CHARGING", KEY_RIGHT_CHARGING, if (charging) 1 else 0)
        setMetadata(device, "METADATA_UNTETHERED_CASE_CHARGING", KEY_CASE_CHARGING, if (charging) 1 else 0)

        updateLowBattery(adapterService, overall)
    }

    private fun updateLowBattery(adapterService: Any, overall: Int) {
        try {
            when {
                overall in 1..10 -> {
                    // Levels 1..9 give bucket 0, and 10 gives bucket 1.
                    val bucket = (overall / 10).coerceIn(0, 9)
                    // Notifies only when the bucket changes, so repeated publishes at one level do
                    // not notify again.
                    if (bucket != lastLowBucket) {
                        lastLowBucket = bucket
                        Reflect.callMethod(adapterService, "notifyOrCancelBluetoothBattery", true, bucket)
                    }
                }
                // Cancels only when a notification was raised earlier.
                lastLowBucket >= 0 -> {
                    lastLowBucket = -1
                    // Battery is no longer low: cancel the notification.
                    Reflect.callMethod(adapterService, "notifyOrCancelBluetoothBattery", false, 0)
                }
            }
        } catch (t: Throwable) {
            HookLog.e("low battery notify failed", t)
        }
    }

    fun clear(adapterService: Any?, device: BluetoothDevice?) {
        if (adapterService == null || device == null) return
        try {
            // -1 marks the level as unknown, clearing the system display.
            Reflect.callMethod(adapterService, "setBatteryLevel", device, -1, false)
        } catch (t: Throwable) {
            HookLog.e("clear battery failed", t)
        }
        // Resetting to -1 lets the next low level notify again.
        if (lastLowBucket >= 0) {
            lastLowBucket = -1
            runCatching { Reflect.callMethod(adapterService, "notifyOrCancelBluetoothBattery", false, 0) }
        }
    }

    private fun setMetadata(device: BluetoothDevice, field: String, fallbackKey: Int, value: Int) {
        // Negative values mean "unknown" and are not published.
        if (value < 0) return
        val key = try {
            Reflect.getStaticIntField(BluetoothDevice::class.java, field)
        } catch (_: Throwable) {
            fallbackKey
        }
        try {
            // Written as the platform's readers parse it: levels as decimal text ("80"), charging
            // flags as "true" or "false".
            val text = if (field.endsWith("_CHARGING")) (value == 1).toString() else value.toString()
            Reflect.callMethod(device, "setMetadata", key, text.toByteArray())
        } catch (t: Throwable) {
            HookLog.e("setMetadata($field) failed", t)
        }
    }
}
