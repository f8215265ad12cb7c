package moe.ralsarix.rosepods.core

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

/**
 * Module settings, stored in shared preferences and broadcast to the
 * hooked packages whenever they change.
 */
object AppSettings {
    private const val PREFS = "rosepods_settings"

    /**
     * Null until attach() runs; until then every getter returns its default and every setter is
     * dropped without saving or broadcasting.
     */
    @Volatile private var lastContext: Context? = null

    /**
     * Preference keys match the PodsContract settings extras with the same names.
     */
    var volumeRow: Boolean get() = getBool("volume_row", true); set(v) = putBool("volume_row", v)
    var notification: Boolean get() = getBool("notification", true); set(v) = putBool("notification", v)
    var statusbar: Boolean get() = getBool("statusbar", true); set(v) = putBool("statusbar", v)
    var popup: Boolean get() = getBool("popup", true); set(v) = putBool("popup", v)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun getBool(key: String, def: Boolean): Boolean {
        val ctx = lastContext ?: return def
        return prefs(ctx).getBoolean(key, def)
    }

    private fun putBool(key: String, value: Boolean) {
        val ctx = lastContext ?: return
        prefs(ctx).edit().putBoolean(key, value).apply()
        broadcast(ctx)
    }

    /** Call from any in-app code so the settings accessors have a Context for prefs access. */
    fun attach(context: Context) {
        // The application context is kept so this singleton does not hold on to an Activity or
        // Service passed in.
        lastContext = context.applicationContext
        broadcast(context.applicationContext)
    }

    /**
     * Broadcast current settings to each host package so the hooks
     * can pick them up immediately. Send failures are ignored.
     */
    fun broadcast(context: Context) {
        val intent = Intent(PodsContract.ACTION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(PodsContract.EXT_VOLUME_ROW, volumeRow)
            .putExtra(PodsContract.EXT_NOTIFICATION, notification)
            .putExtra(PodsContract.EXT_STATUSBAR, statusbar)
            .putExtra(PodsContract.EXT_POPUP, popup)
        listOf(
            PodsContract.BT_PKG,
            PodsContract.XIAOMI_BT_PKG,
            "com.android.settings",
            PodsContract.SYSTEM_UI_PKG,
        ).forEach { pkg ->
            runCatching {
                // Each package gets its own copy because setPackage changes the intent. A failure
                // for one package does not stop sends to the others.
                context.sendBroadcast(Intent(intent).setPackage(pkg))
            }
        }
    }
}
