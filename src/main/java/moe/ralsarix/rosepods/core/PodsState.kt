/*
 * Holds one immutable snapshot of the pods' connection, battery and mode state, from which the
 * computed properties and summary() derive everything else. fromDevice builds a starting snapshot
 * with only connection and identity fields filled, and battery or mode fields are then set through
 * data-class copies.
 */
package moe.ralsarix.rosepods.core

import android.bluetooth.BluetoothDevice

/**
 * A snapshot of the pods' connection, battery and mode state.
 * Battery values of -1 mean unknown.
 */
data class PodsState(
    val connected: Boolean = false,
    val left: Int = -1,
    val right: Int = -1,
    val case: Int = -1,
    val charging: Boolean = false,
    val leftCharging: Boolean = false,
    val rightCharging: Boolean = false,
    val caseCharging: Boolean = false,
    val mode: Int = 0,
    val level: Int = 0,
    val address: String = "",
    val name: String = "",
    val systemOwned: Boolean = false,
    val modeKnown: Boolean = false,
) {
    /**
     * Counts 0 as a known level, unlike overallBattery: left=0, right=-1, case=-1 gives true here
     * but -1 there.
     */
    val hasBattery: Boolean get() = left >= 0 || right >= 0 || case >= 0

    /** The lowest battery level in 1..100 among left, right and case, or -1 if none is known. */
    val overallBattery: Int
        get() {
            // Zero and out-of-range readings are dropped, so left=80, right=45, case=0 gives [80,
            // 45] and a result of 45.
            val known = listOf(left, right, case).filter { it in 1..100 }
            return if (known.isEmpty()) -1 else known.minOf { it }
        }

    fun summary(): String {
        val batt = if (!hasBattery) {
            "电量未知"
        } else {
            // Any value outside 0..100, such as the -1 default, shows as a dash, while 0 shows
            // "0%".
            fun show(v: Int) = if (v in 0..100) "$v%" else "—"
            "L ${show(left)}  R ${show(right)}  仓 ${show(case)}" +
                if (charging) "  充电中" else ""
        }
        return "$batt   模式 ${PodsContract.modeName(mode)}"
    }

    companion object {
        /**
         * Battery fields keep their -1 defaults and mode stays unknown; a null device yields an
         * empty address and name.
         */
        fun fromDevice(device: BluetoothDevice?, connected: Boolean, systemOwned: Boolean): PodsState =
            PodsState(
                connected = connected,
                address = device?.address.orEmpty(),
                name = device?.name.orEmpty(),
                systemOwned = systemOwned,
            )
    }
}
