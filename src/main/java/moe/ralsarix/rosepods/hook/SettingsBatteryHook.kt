package moe.ralsarix.rosepods.hook

import android.bluetooth.BluetoothDevice
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import moe.ralsarix.rosepods.core.PodsContract
import moe.ralsarix.rosepods.core.Reflect

/**
 * Replaces the result of CachedBluetoothDevice.getBatteryFromBluetoothService() for target devices
 * with a BatteryLevelsInfo built from the left/right/case metadata (overall level = lowest valid one).
 */
object SettingsBatteryHook {
    private const val KEY_LEFT = 10
    private const val KEY_RIGHT = 11
    private const val KEY_CASE = 12

    fun install(module: XposedModule, loader: ClassLoader) {
        runCatching {
            val cachedCls = Class.forName(
                "com.android.settingslib.bluetooth.CachedBluetoothDevice", false, loader
            )
            val batteryCls = runCatching {
                Class.forName(
                    "com.android.settingslib.bluetooth.BatteryLevelsInfo", false, loader
                )
            }.getOrNull()
            // The return leaves install entirely, so no hook is placed.
            if (batteryCls == null) {
                HookLog.e("BatteryLevelsInfo not found in settings; skip")
                return
            }
            // The first zero-argument overload is the one hooked.
            val method = cachedCls.declaredMethods.firstOrNull {
                it.name == "getBatteryFromBluetoothService" && it.parameterCount == 0
            } ?: run {
                HookLog.e("getBatteryFromBluetoothService not found; skip"); return
            }
            module.hook(method)
                .setId("rosepods.v1:settings-battery")
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val original = chain.proceed()
                    runCatching {
                        val cached = chain.thisObject
                        val device = deviceOf(cached) ?: return@runCatching original
                        if (!isTarget(device)) return@runCatching original
                        val l = readMeta(device, KEY_LEFT)
                        val r = readMeta(device, KEY_RIGHT)
                        val c = readMeta(device, KEY_CASE)
                        // The original result is kept only when all three metadata reads failed. A
                        // single 0 or out-of-range reading still builds a new object.
                        if (l < 0 && r < 0 && c < 0) return@runCatching original
                        // Only readings in 1..100 count toward the overall level; 0, -1 and readings
                        // above 100 are dropped. For example, L=80, R=0, C=-1 gives [80] and an
                        // overall level of 80. If all three are invalid, the overall level is -1.
                        val levels = listOf(l, r, c).filter { it in 1..100 }
                        val overall = levels.minOrNull() ?: -1
                        val info = newBatteryLevels(batteryCls, l, r, c, overall)
                            ?: return@runCatching original
                        HookLog.i("settings battery L$l R$r C$c")
                        info
                    }.getOrElse { HookLog.e("settings battery hook failed", it); original }
                }
            HookLog.i("SettingsBatteryHook installed")
        }.onFailure { HookLog.e("SettingsBatteryHook install failed", it) }
    }

    private fun deviceOf(cached: Any?): BluetoothDevice? {
        if (cached == null) return null
        return runCatching {
            // Looks for mDevice on the class itself, then on its direct superclass.
            val field = cached.javaClass.declaredFields.firstOrNull { it.name == "mDevice" }
                ?: cached.javaClass.superclass?.declaredFields?.firstOrNull { it.name == "mDevice" }
            field?.isAccessible = true
            field?.get(cached) as? BluetoothDevice
        }.getOrNull()
    }

    private fun isTarget(device: BluetoothDevice): Boolean {
        // A missing or unreadable name becomes empty.
        val name = runCatching { device.name }.getOrNull().orEmpty()
        return PodsContract.TARGET_NAME_HINTS.any { name.contains(it, ignoreCase = true) }
    }

    /**
     * The metadata is read as decimal text, as the platform writes it ("80" gives 80). Missing,
     * empty, non-numeric or failing metadata yields -1.
     */
    private fun readMeta(device: BluetoothDevice, key: Int): Int =
        runCatching {
            (Reflect.callMethod(device, "getMetadata", key) as? ByteArray)
                ?.let { String(it).toIntOrNull() } ?: -1
        }.getOrDefault(-1)

    private fun newBatteryLevels(
        cls: Class<*>, l: Int, r: Int, c: Int, overall: Int
    ): Any? = runCatching {
        // Arguments go in positionally as (l, r, c, overall). Without this four-int constructor the
        // result is null and the original is kept.
        val ctor = cls.getDeclaredConstructor(
            Int::class.java, Int::class.java, Int::class.java, Int::class.java
        )
        ctor.isAccessible = true
        ctor.newInstance(l, r, c, overall)
    }.getOrNull()
}
