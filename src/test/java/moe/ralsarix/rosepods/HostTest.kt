package moe.ralsarix.rosepods

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.bluetooth.btservice.AdapterService
import io.github.libxposed.api.XposedFramework
import io.github.libxposed.api.XposedModule
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CeramicsUEarbuds

/** Plays the hosts for a test: the framework loading the module, the hooked apps and the earbuds. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
  val app get() = RuntimeEnvironment.getApplication()
  private val paired = mutableListOf<CeramicsUEarbuds>()

  @After fun unpair() {
    paired.forEach { it.reportAcl(app, false) }
    idle()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < deadline) {
      idle()
      if (condition()) return
      Thread.sleep(20)
    }
    fail("timed out waiting for $what")
  }

  /** Waits until the hosts have sent no broadcast for a while. */
  fun settle() {
    var count = -1
    waitFor("quiet") { shadowOf(app).broadcastIntents.size.let { n -> (n == count).also { count = n; Thread.sleep(200) } } }
  }

  fun load(pkg: String): XposedModule = XposedFramework.load(pkg, javaClass.classLoader).single()

  /** Calls [name] on [target] as its hooked process would. */
  fun call(target: Any, name: String, vararg args: Any?): Any? =
    XposedFramework.invoke(target.javaClass.declaredMethods.first { it.name == name }, target, *args)

  /** The Bluetooth app started with the module in it. */
  fun bluetooth(): AdapterService {
    load("com.android.bluetooth")
    return Robolectric.buildService(AdapterService::class.java).get().also { call(it, "onCreate") }
  }

  /** Earbuds paired at the next free address, not yet reported connected. */
  fun pair(left: Int = 80, right: Int = 75, box: Int = 55, mode: Int = 1): CeramicsUEarbuds {
    val buds = CeramicsUEarbuds.pair(app, "A4:C1:38:5E:00:0${paired.size + 1}")
    paired += buds
    buds.setBattery(left, right, box, false)
    buds.setMode(mode)
    return buds
  }

  /** Earbuds paired and reported connected; returns once the module reported their battery. */
  fun connect(adapter: AdapterService, left: Int = 80, right: Int = 75, box: Int = 55, mode: Int = 1): CeramicsUEarbuds =
    pair(left, right, box, mode).also { link(adapter, it) }

  /** The system reports [buds] connected; returns once the module's link is up and quiet. */
  fun link(adapter: AdapterService, buds: CeramicsUEarbuds) {
    adapter.batteryLevels.remove(buds.device.address)
    buds.reportAcl(app, true)
    waitFor("battery") { adapter.batteryLevels[buds.device.address] != null }
    settle()
  }

  fun all(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else emptyList()

  inline fun <reified T : View> views(root: View): List<T> = all(root).filterIsInstance<T>()

  fun texts(activity: Activity) = views<TextView>(activity.window.decorView).map { it.text.toString() }

  fun sent(action: String): List<Intent> = shadowOf(app).broadcastIntents.toTypedArray().filter { it.action == action }

  /** A singleton of the module's copy in the process that [module] runs in. */
  fun inProcess(module: XposedModule, name: String): Any =
    module.javaClass.classLoader.loadClass("moe.ralsarix.rosepods.$name").getField("INSTANCE").get(null)

  fun Any.read(property: String): Any? =
    javaClass.getMethod("get" + property.replaceFirstChar { it.uppercase() }).invoke(this)
}
