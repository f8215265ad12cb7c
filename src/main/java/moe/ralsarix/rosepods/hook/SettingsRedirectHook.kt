package moe.ralsarix.rosepods.hook

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Parcelable
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import java.util.Collections
import java.util.HashSet
import moe.ralsarix.rosepods.core.PodsContract

/**
 * Redirects the MiuiHeadsetActivity pages in the settings process to the module's own control page
 * when the popup setting is enabled.
 */
object SettingsRedirectHook {

    private const val OUR_ACTIVITY = "moe.ralsarix.rosepods.DeviceControlActivity"
    private val TARGETS = listOf(
        "com.android.settings.bluetooth.MiuiHeadsetActivity",
        "com.android.settings.bluetooth.MiuiHeadsetActivityPlugin",
    )

    /**
     * Synchronized because install may be entered from several threads.
     */
    private val installed: MutableSet<String> = Collections.synchronizedSet(HashSet())

    fun install(module: XposedModule, loader: ClassLoader, packageName: String) {
        // Hooks once per package name.
        if (!installed.add(packageName)) return
        var total = 0
        for (name in TARGETS) {
            // A class whose hooking throws adds 0 to the count.
            total += runCatching { hookActivity(module, loader, name) }.getOrDefault(0)
        }
        HookLog.i("SettingsRedirectHook installed in $packageName, hooked=$total")
    }

    private fun hookActivity(module: XposedModule, loader: ClassLoader, className: String): Int {
        val cls = runCatching { Class.forName(className, false, loader) }.getOrElse {
            HookLog.i("$className not present"); return 0
        }
        var hooked = 0
        // Every lifecycle entry is hooked; only onCreate launches our page, the others just finish.
        for (m in listOf("onCreate", "onStart", "onResume")) {
            val method = cls.declaredMethods.firstOrNull {
                // parameterCount <= 1 matches both onCreate(Bundle) and the zero-argument
                // onStart/onResume, taking the first declared match.
                it.name == m && it.parameterCount <= 1
            } ?: continue
            runCatching {
                module.hook(method)
                    .setId("rosepods.v1:block-$className-$m")
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept { chain ->
                        val activity = chain.thisObject as? Activity
                            ?: return@intercept chain.proceed()
                        // Non-target pages run the original method untouched.
                        if (!shouldBlock(activity)) return@intercept chain.proceed()
                        if (m == "onCreate") {
                            HookLog.i("blocked $className (${activity.javaClass.simpleName})")
                            runCatching {
                                // Transparent window background and no transition animation.
                                activity.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                                activity.overridePendingTransition(0, 0)
                            }
                            // Our page is started before the host finishes, while the host can
                            // still start activities.
                            launchOurs(activity)
                        }
                        // Skip the original call and finish the host activity.
                        runCatching { activity.finish() }
                        // The host's own lifecycle body is never run, but Activity's base method
                        // is, as the framework requires. The host finishes from whichever hooked
                        // method first sees a blocked page.
                        val base = Activity::class.java.getDeclaredMethod(m, *method.parameterTypes)
                        module.getInvoker(base).invokeSpecial(activity, *chain.args.toTypedArray())
                        null
                    }
                hooked++
            }.onFailure { HookLog.e("hook $className.$m failed", it) }
        }
        return hooked
    }

    /** True when this host page should be replaced by our control page. */
    private fun shouldBlock(activity: Activity): Boolean {
        // Only redirect when the popup setting is enabled.
        if (!SettingsBridge.popup) return false
        val address = addressOf(activity)
        val cachedAddr = MiuiHeadsetFragmentHook.cachedAddress()
        // Match the address cached by MiuiHeadsetFragmentHook first, then fall back to the device name.
        if (!address.isNullOrBlank() && cachedAddr.isNotBlank() &&
            address.equals(cachedAddr, ignoreCase = true)
        ) return true
        val name = nameOf(activity)
        if (name.isNotEmpty() && PodsContract.TARGET_NAME_HINTS.any { name.contains(it, true) })
            return true
        return false
    }

    private fun nameOf(activity: Activity): String {
        val intent = activity.intent ?: return ""
        val device = intent.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_DEVICE) as? BluetoothDevice
        // No device extra or an unreadable name gives "", which never matches.
        return runCatching { device?.name ?: "" }.getOrDefault("")
    }

    private fun launchOurs(host: Activity) {
        runCatching {
            val intent = Intent().apply {
                setClassName(PodsContract.APP_PKG, OUR_ACTIVITY)
                // NEW_TASK starts the page in its own task. CLEAR_TOP drops anything above an
                // existing instance there.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("from_settings", true)
            }
            host.startActivity(intent)
        }.onFailure { HookLog.e("launch control page failed", it) }
    }

    private fun addressOf(activity: Activity): String? {
        val intent = activity.intent ?: return null
        // A non-blank "bluetoothaddress" string extra takes priority over the device extra.
        intent.getStringExtra("bluetoothaddress")?.takeIf { it.isNotBlank() }?.let { return it }
        val device = intent.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_DEVICE) as? BluetoothDevice
        return device?.address
    }
}
