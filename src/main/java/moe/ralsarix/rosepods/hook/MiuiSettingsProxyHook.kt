/*
 * Installs hooks in the Settings process that turn its headset-service proxy calls into CMD
 * broadcasts to com.android.bluetooth, and feed STATUS broadcasts back into
 * MiuiHeadsetFragmentHook. install() first hooks Application.attach to capture the app Context,
 * register the status receiver and run SettingsBridge.install; sendCommand can send nothing until
 * that has happened. The hooks on changeAncMode and changeAncLevel replace the original binder
 * calls entirely. installedPackages limits installation to once per package, and
 * receiverRegistered limits receiver registration to once per process.
 */
package moe.ralsarix.rosepods.hook

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import java.util.Collections
import java.util.HashSet
import moe.ralsarix.rosepods.core.PodsContract

/**
 * Settings-package side of the two-process bridge.
 *
 * In com.android.settings, Settings talks to the headset service through
 * `IMiuiHeadsetService$Stub$Proxy`. We hook those proxy methods to forward ANC mode/level commands
 * to the Bluetooth app by broadcast, and receive live status broadcasts from it for the Settings UI.
 */
object MiuiSettingsProxyHook {

    /**
     * add() returns false for a package already seen, so repeat calls for that package return at
     * once.
     */
    private val installedPackages: MutableSet<String> = Collections.synchronizedSet(HashSet())
    private var receiverRegistered = false

    fun install(module: XposedModule, loader: ClassLoader, packageName: String) {
        if (!installedPackages.add(packageName)) return
        try {
            // Capture Settings' app Context from the Application.attach Context param.
            runCatching {
                val attach = Application::class.java.getDeclaredMethod("attach", Context::class.java)
                // The original attach runs first through proceed(), so the Context is attached
                // before it is stored or used.
                module.hook(attach)
                    .setId("rosepods.v1:settings-app-attach")
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept { chain ->
                        val result = chain.proceed()
                        val context = chain.args.firstOrNull() as? Context
                        if (context != null) {
                            SettingsContextHolder.context = context
                            registerStatusReceiver(context)
                            // Bridge failures are swallowed so they cannot disturb attach.
                            runCatching { SettingsBridge.install(context, "com.android.settings") }
                        }
                        result
                    }
            }.onFailure { HookLog.e("Application.attach hook failed", it) }

            // Passing false loads the proxy class from the Settings loader without running its
            // static initializers. A missing class throws, is logged by the outer catch, and
            // leaves the attach hook in place.
            val proxyClass = Class.forName(
                "com.android.bluetooth.ble.app.IMiuiHeadsetService\$Stub\$Proxy", false, loader)
            hookVoidCommand(module, proxyClass, "changeAncMode") { args ->
                // The new MIUI mode is the first Int argument.
                val mode = args.filterIsInstance<Int>().firstOrNull()
                if (mode != null) {
                    val podsMode = miuiModeToPodsMode(mode)
                    HookLog.i("settings changeAncMode mi=$mode -> pods=$podsMode")
                    sendCommand(PodsContract.CMD_SET_MODE, podsMode)
                }
            }
            // The MIUI ANC level is the first String argument; only known
            // level prefixes are forwarded.
            hookVoidCommand(module, proxyClass, "changeAncLevel") { args ->
                val levelStr = args.filterIsInstance<String>().firstOrNull()
                if (levelStr != null) {
                    val podsLevel = miuiLevelToPodsLevel(levelStr)
                    HookLog.i("settings changeAncLevel $levelStr -> pods=$podsLevel")
                    // Unknown prefixes map to 0 and are dropped here.
                    if (podsLevel > 0) sendCommand(PodsContract.CMD_SET_LEVEL, podsLevel)
                }
            }
            HookLog.i("MiuiSettingsProxyHook installed in $packageName")
        } catch (e: Throwable) {
            HookLog.e("MiuiSettingsProxyHook install failed", e)
        }
    }

    /**
     * Example: input 2 becomes 3 and 1 stays 1, while 0 or any other value becomes 2, so every
     * mode change sends some command.
     */
    private fun miuiModeToPodsMode(miui: Int): Int = when (miui) {
        2 -> 3
        1 -> 1
        else -> 2
    }

    /** Maps a MIUI level string by its prefix; 0 means nothing to send. */
    private fun miuiLevelToPodsLevel(level: String): Int = when {
        // Prefixes are tested in order, so "0101…" gives 1, "0100…" gives 3 and "0102…" gives 5.
        level.startsWith("0101") -> 1
        level.startsWith("0100") -> 3
        level.startsWith("0102") -> 5
        else -> 0
    }

    private fun hookVoidCommand(module: XposedModule, cls: Class<*>, name: String, body: (Array<Any?>) -> Unit) {
        // Takes the first declared method with this name and exactly two parameters; overloads
        // with other parameter counts are ignored.
        val method = cls.declaredMethods.firstOrNull { it.name == name && it.parameterCount == 2 }
        if (method == null) {
            HookLog.e("proxy method not found: $name")
            return
        }
        try {
            module.hook(method)
                .setId("rosepods.v1:settings-proxy-$name")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    try {
                        // chain.proceed() is never called, so the real proxy call never happens
                        // and the command reaches the Bluetooth app only through the broadcast.
                        body(chain.args.toTypedArray())
                    } catch (t: Throwable) {
                        HookLog.e("proxy $name failed", t)
                    }
                    // null serves as the result of these intercepted calls in place of the
                    // original return.
                    null
                }
            HookLog.i("hooked proxy $name")
        } catch (e: Throwable) {
            HookLog.e("hook proxy $name failed", e)
        }
    }

    /** Register a receiver in Settings' process for live STATUS states from the BT app. */
    private fun registerStatusReceiver(ctx: Context) {
        // The flag is set before registering, so a failed registerReceiver is not retried on a
        // later attach.
        if (receiverRegistered) return
        receiverRegistered = true
        val filter = IntentFilter(PodsContract.ACTION_STATUS_TO_XBT)
        val rx = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) {
                i ?: return
                // Missing extras default to false for connected, -1 for each battery, 0 for mode
                // and an empty address.
                val addr = i.getStringExtra(PodsContract.EXT_ADDRESS) ?: ""
                MiuiHeadsetFragmentHook.onStatus(
                    MiuiHeadsetFragmentHook.PodsStateSnapshot(
                        connected = i.getBooleanExtra(PodsContract.EXT_CONNECTED, false),
                        left = i.getIntExtra(PodsContract.EXT_LEFT, -1),
                        right = i.getIntExtra(PodsContract.EXT_RIGHT, -1),
                        case = i.getIntExtra(PodsContract.EXT_CASE, -1),
                        mode = i.getIntExtra(PodsContract.EXT_MODE, 0),
                        address = addr
                    ))
            }
        }
        // Android 14+ requires RECEIVER_EXPORTED for the cross-package broadcast from the BT app.
        try {
            ctx.registerReceiver(rx, filter, Context.RECEIVER_EXPORTED)
            HookLog.i("settings status receiver registered")
        } catch (e: Throwable) { HookLog.e("settings receiver failed", e) }
    }

    object SettingsContextHolder {
        @Volatile var context: Context? = null
    }

    /** CMD broadcast: Settings → BT app. */
    private fun sendCommand(cmd: String, arg: Int) {
        // Commands that arrive before Application.attach has run are logged and dropped, not
        // queued.
        val ctx = SettingsContextHolder.context
        if (ctx == null) {
            HookLog.i("no settings context yet")
            return
        }
        val i = Intent(PodsContract.ACTION_CMD).apply {
            putExtra(PodsContract.EXT_CMD, cmd)
            putExtra(PodsContract.EXT_ARG, arg)
            // Limiting the intent to this package delivers it only to receivers inside
            // com.android.bluetooth.
            setPackage(PodsContract.BT_PKG)
            // Lets the receiver run at foreground priority, so the command is handled promptly.
            addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        }
        try {
            ctx.sendBroadcast(i)
        } catch (e: Throwable) { HookLog.e("sendCommand failed", e) }
    }
}
