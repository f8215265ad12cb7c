/*
 * Makes a settings fragment class in the target process show noise-control and battery data for
 * earbuds whose state arrives through onStatus. install hooks the fragment once per package. The
 * lifecycle hooks record each fragment in a weak set and inject the cached snapshot into it, and
 * onStatus replaces that snapshot and re-injects it into every recorded fragment. Mode and level
 * choices made in the UI are translated and broadcast as commands. The connect-failure handler is
 * replaced by a re-inject, so the fragment keeps showing the cached state.
 */
package moe.ralsarix.rosepods.hook

import android.content.Context
import android.content.Intent

import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule

import java.util.Collections
import java.util.HashSet
import java.util.WeakHashMap

import moe.ralsarix.rosepods.core.PodsContract
import moe.ralsarix.rosepods.core.Reflect

/**
 * 1. onCreateView / onServiceConnected: inject mSupportAnc=true +
 * updateAtUiInfo with the cached pods state.
 * 2. updateAncMode / updateAncLevel: forward the selection to the pods.
 * 3. handleConnectMmaFailed: swallowed, the cached state is injected again.
 */
object MiuiHeadsetFragmentHook {

    /**
     * Immutable state passed into onStatus and replaced whole, or through copy. With the defaults,
     * connected is false, so inject does nothing, and a battery value of -1 is written as "255".
     */
    data class PodsStateSnapshot(
        val connected: Boolean = false,
        val left: Int = -1,
        val right: Int = -1,
        val case: Int = -1,
        val leftCharging: Boolean = false,
        val rightCharging: Boolean = false,
        val caseCharging: Boolean = false,
        val mode: Int = 0,
        val address: String = ""
    )

    private const val FRAGMENT = "com.android.settings.bluetooth.MiuiHeadsetFragment"

    /**
     * Package names that already have hooks; the fragment set lets onStatus reach every page that
     * is still reachable.
     */
    private val installed: MutableSet<String> =
        Collections.synchronizedSet(HashSet())
    /** Weakly held, so closed pages are released. */
    private val fragments: MutableSet<Any> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    /**
     * Volatile, so onStatus and the hook callbacks, which may run on other threads, see the newest
     * snapshot; inject reads it once into a local, so one call works on a single snapshot.
     */
    @Volatile
    private var latest: PodsStateSnapshot = PodsStateSnapshot()

    fun install(module: XposedModule, loader: ClassLoader, packageName: String) {
        // add returns false for a known package, so hooks go in only once per package, and a
        // package whose install threw is not retried.
        if (!installed.add(packageName)) return
        try {
            val cls = Class.forName(FRAGMENT, false, loader)

            for (name in listOf("onCreateView", "onServiceConnected")) {
                // Takes the first declared method with that name whatever its parameters, and
                // skips any name the class lacks.
                val m = cls.declaredMethods.firstOrNull { it.name == name } ?: continue
                module.hook(m).setId("rosepods.v1:frag-$name").setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept { chain ->
                        val r = chain.proceed()
                        try {
                            // Runs after proceed, so the injected values are applied after the
                            // original method has finished; with no receiver the original result
                            // is returned untouched.
                            val fragment = chain.thisObject ?: return@intercept r
                            fragments.add(fragment)
                            inject(fragment)
                        } catch (t: Throwable) {
                            HookLog.e("fragment inject failed", t)
                        }
                        r
                    }
                HookLog.i("hooked $FRAGMENT.$name")
            }

            // updateAncMode: map the stock mode to the pods mode and send it.
            val ancModeM = cls.declaredMethods.firstOrNull {
                it.name == "updateAncMode" && it.parameterCount == 2
            }
            if (ancModeM != null) {
                module.hook(ancModeM).setId("rosepods.v1:frag-ancmode").setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept { chain ->
                        val mi = (chain.args.getOrNull(0) as? Int) ?: 0
                        // Stock mode 1 becomes pods mode 1, stock 2 becomes 3, and any other
                        // value, including a missing or non-Int argument (taken as 0), becomes 2.
                        val podsMode = when (mi) {
                            1 -> 1
                            2 -> 3
                            else -> 2
                        }
                        HookLog.i("fragment updateAncMode mi=$mi -> pods=$podsMode")
                        send(PodsContract.CMD_SET_MODE, podsMode)
                        // Updating the cache means the next inject shows the chosen mode until
                        // onStatus replaces the snapshot.
                        latest = latest.copy(mode = podsMode)
                        // Still run the original method
                        chain.proceed()
                    }
                HookLog.i("hooked updateAncMode")
            }

            // updateAncLevel: map the stock level code to a pods level and send it.
            val ancLvlM = cls.declaredMethods.firstOrNull {
                it.name == "updateAncLevel" && it.parameterCount == 2
            }
            if (ancLvlM != null) {
                module.hook(ancLvlM).setId("rosepods.v1:frag-anclevel").setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept { chain ->
                        val hex = (chain.args.getOrNull(0) as? String) ?: ""
                        // Only the string prefix is compared, and prefixes "0100" and "0103" both
                        // map to 3. An unknown or missing string gives 0, which sends nothing, but
                        // the original method still runs.
                        val podsLevel = when {
                            hex.startsWith("0101") -> 1
                            hex.startsWith("0100") -> 3
                            hex.startsWith("0102") -> 5
                            hex.startsWith("0103") -> 3
                            else -> 0
                        }
                        HookLog.i("fragment updateAncLevel $hex -> pods=$podsLevel")
                        if (podsLevel > 0) send(PodsContract.CMD_SET_LEVEL, podsLevel)
                        chain.proceed()
                    }
                HookLog.i("hooked updateAncLevel")
            }

            val mma = cls.declaredMethods.firstOrNull {
                it.name == "handleConnectMmaFailed" && it.parameterCount == 1
            }
            if (mma != null) {
                module.hook(mma).setId("rosepods.v1:frag-mmafail").setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept { chain ->
                        HookLog.i("swallowed MMA failure: ${chain.args.getOrNull(0)}")
                        // Re-inject the cached state into the fragment
                        try {
                            val fragment = chain.thisObject
                            if (fragment != null) inject(fragment)
                        } catch (t: Throwable) {
                            HookLog.e("re-inject after MMA failure failed", t)
                        }
                        // proceed is never called, so the original failure handling is skipped and
                        // the method returns null.
                        null
                    }
                HookLog.i("hooked handleConnectMmaFailed")
            }

            HookLog.i("MiuiHeadsetFragmentHook installed in $packageName")
        } catch (t: Throwable) {
            HookLog.e("MiuiHeadsetFragmentHook install failed", t)
        }
    }

    fun onStatus(s: PodsStateSnapshot) {
        latest = s
        // Push the new state into every live fragment instance.
        for (f in fragments.toList()) {
            inject(f)
        }
    }

    fun cachedAddress(): String = latest.address

    private fun inject(fragment: Any) {
        val state = latest
        // When disconnected, the fragment is left as the original code set it up.
        if (!state.connected) return
        try {
            setFieldIfPresent(fragment, "mSupportAnc", true)
            val mode = state.mode
            // Modes 1 and 4 to 7 give "1", mode 3 gives "2", and everything else, including 0 and
            // 2, gives "0".
            val ancCode = when (mode) {
                1 -> "1"
                4, 5, 6, 7 -> "1"
                3 -> "2"
                else -> "0"
            }
            val batt = "${batteryText(state.left, state.leftCharging)}," +
                       "${batteryText(state.right, state.rightCharging)}," +
                       batteryText(state.case, state.caseCharging)
            // For example, mode 3, left 80 charging, right 75 and case -1 give
            // "2|0100;0101;0102;0103;0200;0201|208,75,255|00".
            val payload = "$ancCode|0100;0101;0102;0103;0200;0201|$batt|00"
            Reflect.callMethod(fragment, "updateAtUiInfo", payload)

            // Pods mode → level code for updateAncUi
            val expectAnc = when (mode) {
                // Mode 6 gets its own code, while 1, 4, 5 and 7 share "0100", so the level picker
                // can differ even where ancCode is the same.
                1, 4, 5, 7 -> "0100"
                3 -> "0200"
                6 -> "0102"
                else -> "0000"
            }
            Reflect.callMethod(fragment, "updateAncUi", expectAnc, false)

            HookLog.i("fragment injected payload=$payload level=$expectAnc")
        } catch (t: Throwable) {
            HookLog.e("inject failed", t)
        }
    }

    private fun batteryText(pct: Int, charging: Boolean): String {
        // Values outside 0..100 become "255". Charging sets bit 0x80, so 80 while charging becomes
        // 208.
        if (pct !in 0..100) return "255"
        val v = if (charging) pct or 0x80 else pct
        return v.toString()
    }

    /**
     * Walks up the superclasses so inherited fields are found. A missing field or a failed set is
     * ignored without a log.
     */
    private fun setFieldIfPresent(target: Any, name: String, value: Any?) {
        try {
            var c: Class<*>? = target.javaClass
            while (c != null) {
                val f = c.declaredFields.firstOrNull { it.name == name }
                if (f != null) {
                    f.isAccessible = true
                    f.set(target, value)
                    return
                }
                c = c.superclass
            }
        } catch (_: Throwable) { }
    }

    private fun send(cmd: String, arg: Int) {
        // Without a stored settings context the command is dropped silently, and send failures are
        // swallowed too.
        val ctx: Context = MiuiSettingsProxyHook.SettingsContextHolder.context ?: return
        val i = Intent(PodsContract.ACTION_CMD).apply {
            setPackage(PodsContract.BT_PKG)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(PodsContract.EXT_CMD, cmd)
            putExtra(PodsContract.EXT_ARG, arg)
        }
        try {
            ctx.sendBroadcast(i)
        } catch (_: Throwable) { }
    }
}
