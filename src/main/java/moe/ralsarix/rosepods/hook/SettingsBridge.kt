/*
 * Holds four display flags that the app sets by broadcast, and tells the app the module is alive.
 * install stores the application context and the first process name, sends an online report at
 * once, then starts the heartbeat and registers the settings receiver, each only on the first
 * call. Each settings broadcast updates the flags and sends a fresh report. All shared state sits
 * in volatile fields.
 */
package moe.ralsarix.rosepods.hook

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import moe.ralsarix.rosepods.core.PodsContract

/**
 * Receives display settings broadcast by the app so every hook reads them from one place, and
 * reports module liveness back to the app.
 */
object SettingsBridge {
    /**
     * All four flags start true and stay so until a broadcast carries the matching extra.
     */
    @Volatile var volumeRow = true; private set
    @Volatile var notification = true; private set
    @Volatile var statusbar = true; private set
    @Volatile var popup = true; private set

    @Volatile internal var contextRef: Context? = null
    @Volatile internal var currentProc: String = ""
    @Volatile private var apiVersion: Int = 0
    @Volatile private var heartbeatStarted = false
    @Volatile private var registered = false

    fun install(context: Context, processName: String, api: Int = 0) {
        // A zero or negative api keeps the stored version, so later calls without it don't reset
        // it.
        if (api > 0) apiVersion = api
        contextRef = context.applicationContext
        // Only the first non-blank process name is kept; later calls report under it.
        if (currentProc.isBlank()) currentProc = processName
        reportOnline(context, currentProc)
        startHeartbeat()

        // registered is set before registering, so a failed registration is not tried again.
        if (registered) return
        registered = true
        runCatching {
            val filter = IntentFilter(PodsContract.ACTION_SETTINGS)
            context.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    intent ?: return
                    // A missing extra falls back to the current value, so a broadcast carrying
                    // only some extras leaves the other flags unchanged.
                    volumeRow = intent.getBooleanExtra(PodsContract.EXT_VOLUME_ROW, volumeRow)
                    notification = intent.getBooleanExtra(PodsContract.EXT_NOTIFICATION, notification)
                    statusbar = intent.getBooleanExtra(PodsContract.EXT_STATUSBAR, statusbar)
                    popup = intent.getBooleanExtra(PodsContract.EXT_POPUP, popup)
                    HookLog.i("settings <- row=$volumeRow notif=$notification icon=$statusbar popup=$popup")
                    contextRef?.let { reportOnline(it, currentProc) }
                }
            }, filter, Context.RECEIVER_EXPORTED)
        }.onFailure { HookLog.e("settings receiver failed", it) }
    }

    /** Periodic liveness ping so the app can tell the hook is running. */
    private fun startHeartbeat() {
        if (heartbeatStarted) return
        heartbeatStarted = true
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(object : Runnable {
            override fun run() {
                // With no context the runnable stops reposting, and since heartbeatStarted stays
                // true the heartbeat does not start again.
                val ctx = contextRef ?: return
                reportOnline(ctx, currentProc)
                handler.postDelayed(this, 15000)
            }
        }, 15000)
    }

    internal fun reportOnline(context: Context, proc: String) {
        // Failures are swallowed; the intent goes only to the app package.
        runCatching {
            context.sendBroadcast(
                Intent(PodsContract.ACTION_MODULE_ONLINE)
                    .setPackage(PodsContract.APP_PKG)
                    .putExtra(PodsContract.EXT_PROC, proc)
                    .putExtra(PodsContract.EXT_API, apiVersion)
            )
        }
    }
}
