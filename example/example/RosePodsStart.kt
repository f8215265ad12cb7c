/*
 * The start: runs RosePods under Robolectric, its Android host, playing the hosts' part and no
 * more. It opens the app's launcher activity from the manifest, loads the module with the Xposed
 * framework stand-in into each package of scope.list, lets each hooked app start as it does, pairs
 * one pair of Ceramics-U earbuds (a stand-in) and lets the system report them connected, then
 * prints what a user would see.
 */
package example

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.bluetooth.ble.app.headset.BluetoothHeadsetService
import com.android.bluetooth.btservice.AdapterService
import com.android.systemui.volume.VolumeDialogImpl
import io.github.libxposed.api.XposedFramework
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNotificationManager
import standin.CeramicsUEarbuds

@RunWith(RobolectricTestRunner::class)
class RosePodsStart {

  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()

    // The launcher opens the app's MAIN/LAUNCHER activity.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val launcher = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
    val screen = Robolectric.buildActivity(launcher, launch).setup().get()
    println("== ${launcher.simpleName}")
    texts(screen.window.decorView).filter { it.isNotBlank() }.forEach { println("  $it") }

    // The framework loads the module into each scoped package; each app then starts.
    for (pkg in XposedFramework.scope()) XposedFramework.load(pkg, javaClass.classLoader)
    val adapter = Robolectric.buildService(AdapterService::class.java).get()
    XposedFramework.invoke(AdapterService::class.java.getDeclaredMethod("onCreate"), adapter)
    val headset = Robolectric.buildService(BluetoothHeadsetService::class.java).get()
    XposedFramework.invoke(BluetoothHeadsetService::class.java.getDeclaredMethod("onCreate"), headset)
    XposedFramework.invoke(BluetoothHeadsetService::class.java.getDeclaredMethod("onBind", Intent::class.java), headset, Intent())
    XposedFramework.invoke(Application::class.java.getDeclaredMethod("attach", Context::class.java), Application(), app)
    val volume = VolumeDialogImpl(app)
    XposedFramework.invoke(VolumeDialogImpl::class.java.getDeclaredMethod("showH", Int::class.java), volume, 0)

    // One pair of earbuds, paired and reported connected by the system.
    val buds = CeramicsUEarbuds.pair(app, "A4:C1:38:5E:00:01")
    buds.setBattery(80, 75, 55, false)
    buds.setMode(1)
    buds.reportAcl(app, true)
    val address = buds.device.address
    val nm = Shadow.extract<ShadowNotificationManager>(app.getSystemService(NotificationManager::class.java))
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline && (adapter.batteryLevels[address] == null ||
        nm.allNotifications.none { it.extras.getCharSequence("android.text")?.contains("55%") == true })) {
      shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
    }
    shadowOf(Looper.getMainLooper()).idle()

    println("== module log")
    ShadowLog.getLogs().filter { it.tag == "RosePods" || it.tag == "HyperVolumeANC" }
      .forEach { println("  ${it.tag}: ${it.msg.lineSequence().first()}") }
    println("== battery the system shows for $address: ${adapter.batteryLevels[address]}%")
    for (n in nm.allNotifications) {
      println("== notification: ${n.extras.getCharSequence("android.title")}")
      n.extras.getCharSequence("android.text")?.lines()?.forEach { println("  $it") }
      n.actions?.forEach { println("  [${it.title}]") }
    }
  }

  private fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }
}
