/*
 * Routes Xposed package callbacks to per-process hook installers. Both load callbacks call
 * install, which maps the current process name (or, failing a match, the package name) to one of
 * four targets and skips everything else. A concurrent set lets each target install at most once
 * per module instance. For a chosen target it first tries settings initialisation with an app or
 * system context, then runs that target's hooks; in the Bluetooth process, SystemBridge attaches
 * only after AdapterService.onCreate completes.
 */
package moe.ralsarix.rosepods.hook

import android.app.Service
import android.content.Context
import android.util.Log
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import java.util.concurrent.ConcurrentHashMap
import moe.ralsarix.rosepods.core.PodsContract
import moe.ralsarix.rosepods.hva.HvaVolumeEntry

class HookEntry : XposedModule() {

    init { HookLog.i("entry constructed") }

    /**
     * add returns false for a key already present, which is what blocks a second install of the
     * same target.
     */
    private val installedPackages = ConcurrentHashMap.newKeySet<String>()

    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        HookLog.i("module loaded in ${param.processName}")
        log(Log.INFO, "RosePods", "module loaded in ${param.processName}")
    }

    override fun onPackageLoaded(param: XposedModuleInterface.PackageLoadedParam) {
        val proc = currentProcess()
        HookLog.i("packageLoaded: pkg=${param.packageName} proc=$proc")
        install(param.packageName, proc, param.defaultClassLoader)
    }

    /**
     * Whichever of this or onPackageLoaded reaches install second for the same target stops at the
     * installedPackages check.
     */
    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        val proc = currentProcess()
        HookLog.i("packageReady: pkg=${param.packageName} proc=$proc")
        install(param.packageName, proc, param.classLoader)
    }

    private fun appContext(): Context? {
        // ActivityThread.currentApplication() may be null early on;
        // fall back to currentActivityThread().getSystemContext().
        try {
            val atCls = Class.forName("android.app.ActivityThread")
            (atCls.getMethod("currentApplication").invoke(null) as? Context)?.let { return it }
            val at = atCls.getMethod("currentActivityThread").invoke(null)
            (atCls.getMethod("getSystemContext").invoke(at) as? Context)?.let { return it }
        } catch (_: Throwable) {}
        return null
    }

    /**
     * An empty result never equals a known process or matches the settings prefix, so install
     * falls back to packageName.
     */
    private fun currentProcess(): String =
        try {
            val cls = Class.forName("android.app.ActivityThread")
            val m = cls.getMethod("currentProcessName")
            (m.invoke(null) as? String) ?: ""
        } catch (_: Throwable) { "" }

    // Known processes map to their target; settings processes match by prefix,
    // anything else keys off the package we got called for.
    private fun install(packageName: String, proc: String, loader: ClassLoader) {
        // Example: proc "com.android.settings:remote" matches the prefix and becomes
        // "com.android.settings"; an unrelated process keeps packageName and is rejected below
        // unless that name is itself a target.
        val key = when {
            proc == PodsContract.SYSTEM_UI_PKG -> PodsContract.SYSTEM_UI_PKG
            proc == PodsContract.BT_PKG -> PodsContract.BT_PKG
            proc == PodsContract.XIAOMI_BT_PKG -> PodsContract.XIAOMI_BT_PKG
            proc.startsWith("com.android.settings") -> "com.android.settings"
            else -> packageName
        }
        if (key !in setOf(PodsContract.BT_PKG, "com.android.settings", PodsContract.XIAOMI_BT_PKG, PodsContract.SYSTEM_UI_PKG)) {
            HookLog.i("install() skipped: target=$key (pkg=$packageName proc=$proc)")
            return
        }
        if (!installedPackages.add(key)) {
            HookLog.i("install() already done for $key")
            return
        }
        HookLog.i("install() target=$key (pkg=$packageName proc=$proc)")
        // Best-effort settings init for this process.
        appContext()?.let { runCatching { SettingsBridge.install(it, proc, getApiVersion()) } }
        when (key) {
            PodsContract.XIAOMI_BT_PKG -> MiuiHeadsetBridge.install(this, loader)
            "com.android.settings" -> {
                SettingsBatteryHook.install(this, loader)
                MiuiSettingsProxyHook.install(this, loader, key)
                MiuiHeadsetFragmentHook.install(this, loader, key)
                SettingsRedirectHook.install(this, loader, key)
            }
            PodsContract.SYSTEM_UI_PKG -> installSystemUi(loader)
            PodsContract.BT_PKG -> installBluetooth(loader)
        }
    }

    private fun installSystemUi(loader: ClassLoader) {
        try {
            HvaVolumeEntry().install(this, loader)
        } catch (t: Throwable) {
            HookLog.e("HvaVolumeEntry install failed", t)
        }
    }

    private fun installBluetooth(loader: ClassLoader) {
        // Attach the system bridge once AdapterService.onCreate has run.
        try {
            val onCreate = Class.forName(
                "com.android.bluetooth.btservice.AdapterService", false, loader,
            ).getDeclaredMethod("onCreate")
            // proceed runs first so the service is created before attach; an attach failure is
            // logged and the original result is still returned.
            hook(onCreate).intercept { chain ->
                val r = chain.proceed()
                try {
                    (chain.thisObject as? Service)?.let { SystemBridge.attach(it) }
                } catch (t: Throwable) {
                    HookLog.e("SystemBridge.attach failed", t)
                }
                r
            }
            log(Log.INFO, "RosePods", "hooked AdapterService.onCreate (api $apiVersion)")
        } catch (t: Throwable) {
            // If the class or method can't be found, the Bluetooth process stays unhooked while
            // its key remains marked as installed.
            log(Log.ERROR, "RosePods", "install failed: " + t.message, t)
        }
    }
}
