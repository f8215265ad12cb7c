package moe.ralsarix.rosepods.core

import moe.ralsarix.rosepods.pods.CeramicsUPods

/**
 * Single source of truth for cross-process identifiers.
 */
object PodsContract {
    const val APP_PKG = "io.github.podsdev.rosepods"
    const val BT_PKG = "com.android.bluetooth"
    const val XIAOMI_BT_PKG = "com.xiaomi.bluetooth"
    const val SYSTEM_UI_PKG = "com.android.systemui"

    const val ACTION_CMD = "io.github.podsdev.rosepods.action.CMD"
    /** Senders of ACTION_CMD must hold this permission (or be the system). */
    const val PERMISSION_CMD = "io.github.podsdev.rosepods.permission.COMMAND"
    const val ACTION_MODULE_ONLINE = "io.github.podsdev.rosepods.action.MODULE_ONLINE"
    const val ACTION_STATE_REQ = "io.github.podsdev.rosepods.action.STATE_REQ"
    /** Settings broadcast sent by [AppSettings]. */
    const val ACTION_SETTINGS = "io.github.podsdev.rosepods.action.SETTINGS"
    const val ACTION_STATE = "io.github.podsdev.rosepods.action.STATE"
    const val ACTION_STATUS_TO_XBT = "io.github.podsdev.rosepods.action.STATUS_TO_XBT"

    /** Notification actions. */
    const val ACTION_NOTIFICATION_MODE = "moe.sampledev.rosepods.action.NOTIF_MODE"
    const val ACTION_NOTIFICATION_SELECT_MODE = "moe.sampledev.rosepods.action.NOTIF_SELECT_MODE"
    const val ACTION_NOTIFICATION_DISCONNECT = "com.android.bluetooth.headset.notification"

    /** HVA broadcasts, extras and status values. */
    const val ACTION_HVA_STATE = "io.github.ancdev.hypervolumeanc.action.OPPO_STATE"
    const val ACTION_HVA_ANC_SELECT = "sampledev.action.oppopods.anc_select"
    const val ACTION_HVA_REFRESH = "sampledev.action.oppopods.refresh_status"
    const val EXT_HVA_STATUS = "status"
    const val EXT_HVA_ADDRESS = "address"
    const val EXT_HVA_RECONNECT = "allow_rfcomm_reconnect"
    /**
     * HVA_STATUS values are the EXT_HVA_STATUS values used with the HVA broadcasts.
     */
    const val HVA_STATUS_OFF = 1
    const val HVA_STATUS_ANC = 2
    const val HVA_STATUS_TRANSPARENCY = 3
    /**
     * 30 seconds, in milliseconds.
     */
    const val HVA_HEARTBEAT_MS = 30_000L

    // Cmd keys.
    const val CMD_CYCLE = "cycle"
    const val CMD_SET_MODE = "setMode"
    const val CMD_SET_LEVEL = "setLevel"
    const val CMD_SET_TARGET = "setTarget"
    const val CMD_REQUEST_INFO = "requestInfo"
    const val CMD_TEST_BATTERY = "testBattery"
    const val CMD_PING = "ping"
    const val CMD_RAW = "raw"
    const val CMD_DISCONNECT = "disconnect"

    // Extras.
    const val EXT_CMD = "cmd"
    const val EXT_MODE = "mode"
    const val EXT_LEVEL = "level"
    /**
     * Same key string as EXT_HVA_ADDRESS.
     */
    const val EXT_ADDRESS = "address"
    const val EXT_HEX = "hex"
    const val EXT_ARG = "arg"
    const val EXT_REASON = "reason"
    const val EXT_NAME = "name"

    // Battery status extras.
    const val EXT_LEFT = "left"
    const val EXT_RIGHT = "right"
    const val EXT_CASE = "case"
    const val EXT_CHARGING = "charging"
    const val EXT_PROC = "proc"
    const val EXT_CONNECTED = "connected"
    /**
     * AppSettings also sends this key as the popup setting in the settings broadcast.
     */
    const val EXT_POPUP = "popup"
    const val EXT_API = "api"

    // Settings extras.
    const val EXT_VOLUME_ROW = "volume_row"
    const val EXT_NOTIFICATION = "notification"
    const val EXT_STATUSBAR = "statusbar"

    const val EXT_SYSTEM = "system"

    /** Default MAC used when none has been saved yet. */
    const val DEFAULT_MAC = ""

    /** Name fragments that identify a target device. */
    val TARGET_NAME_HINTS = listOf("Ceramics", "ROSE", "弱水")

    /** Map mode ids to short labels. Unknown IDs fall back to 未知(N). */
    fun modeName(mode: Int): String = when (mode) {
        1 -> "降噪"
        2 -> "普通"
        3 -> "通透"
        4 -> "风噪"
        5 -> "自适应"
        6 -> "深度降噪"
        7 -> "动态"
        else -> "未知($mode)"
    }

    /** ANC cycle ring: 深度降噪 → 通透 → 普通. */
    val CYCLE_MODES = intArrayOf(6, 3, 2)

    /**
     * HVA status -> mode: off maps to 普通, transparency to 通透,
     * anything else to 降噪.
     */
    fun hvaStatusToMode(status: Int): Int = when (status) {
        // Off, ANC and transparency each map back to the same status through modeToHvaStatus. Mode
        // ids do not survive the round trip: mode 6 becomes ANC, then comes back as 1.
        HVA_STATUS_OFF -> CeramicsUPods.NOISE_NORMAL
        HVA_STATUS_TRANSPARENCY -> CeramicsUPods.NOISE_TRANSPARENT
        else -> CeramicsUPods.NOISE_ANC
    }

    fun modeToHvaStatus(mode: Int): Int = when (mode) {
        CeramicsUPods.NOISE_NORMAL -> HVA_STATUS_OFF
        CeramicsUPods.NOISE_TRANSPARENT -> HVA_STATUS_TRANSPARENCY
        else -> HVA_STATUS_ANC
    }
}
