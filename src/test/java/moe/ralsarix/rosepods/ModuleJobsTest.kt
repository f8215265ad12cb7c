/*
 * Runs each of the module's jobs end to end. A test loads the module into one or more hooked apps
 * through HostTest, pairs earbuds, connects them, and then checks what reaches each host: battery
 * levels on AdapterService, notifications and the status-bar icon, binder answers, Settings pages
 * and the volume panel row. Commands travel as broadcasts built by cmd. Effects are checked by
 * polling with waitFor, which idles the main looper between checks, instead of being asserted at
 * once. Before counting broadcasts, a test calls settle and then clearBroadcastIntents, so earlier
 * traffic stays out of the count.
 */
package moe.ralsarix.rosepods

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import com.android.bluetooth.ble.app.IMiuiHeadsetService
import com.android.bluetooth.ble.app.headset.BluetoothHeadsetService
import com.android.bluetooth.btservice.AdapterService
import com.android.settings.bluetooth.MiuiHeadsetActivity
import com.android.settings.bluetooth.MiuiHeadsetFragment
import com.android.settingslib.bluetooth.BatteryLevelsInfo
import com.android.settingslib.bluetooth.CachedBluetoothDevice
import com.android.systemui.volume.VolumeDialogImpl
import io.github.libxposed.api.XposedFramework
import java.lang.ref.WeakReference
import java.time.Duration
import moe.ralsarix.rosepods.core.AppSettings
import moe.ralsarix.rosepods.core.PodsContract
import moe.ralsarix.rosepods.hook.MiuiHeadsetUi
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.util.ReflectionHelpers
import standin.ShadowStatusBarIcons

/** The module's jobs M1–M12, loaded by the framework stand-in into the hooked apps' stand-ins. */
class ModuleJobsTest : HostTest() {

  /**
   * Sends one command broadcast, delivered only to the Bluetooth package because of setPackage. It
   * carries the command name, an integer argument (0 when left out) and at most one extra string
   * pair; cmd("raw", extra = EXT_HEX to "2d03") adds the hex text as that string extra.
   */
  private fun cmd(name: String, arg: Int = 0, extra: Pair<String, String>? = null) {
    app.sendBroadcast(Intent(PodsContract.ACTION_CMD).setPackage(PodsContract.BT_PKG)
      .putExtra(PodsContract.EXT_CMD, name).putExtra(PodsContract.EXT_ARG, arg)
      .apply { extra?.let { putExtra(it.first, it.second) } })
  }

  /**
   * Reads the notifications posted so far from Robolectric's shadow of the notification manager; a
   * cancelled notification drops out of this list.
   */
  private fun notifications(): List<Notification> =
    Shadow.extract<ShadowNotificationManager>(app.getSystemService(NotificationManager::class.java)).allNotifications

  /**
   * A notification with no body text gives the string "null" here, because Kotlin's toString on a
   * null CharSequence returns "null".
   */
  private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

  /**
   * Asks the shadow of the status-bar service whether the "wireless_headset" slot is visible; the
   * tests treat that slot as the module's headset icon.
   */
  private fun iconShown() =
    Shadow.extract<ShadowStatusBarIcons>(app.getSystemService("statusbar")).isIconVisible("wireless_headset")

  /**
   * All four switches default to on, so a caller names only those it wants off. AppSettings is
   * attached before the setters run, and idle lets whatever the change posted to the main looper
   * run before the test goes on.
   */
  private fun switches(notification: Boolean = true, statusbar: Boolean = true, popup: Boolean = true, volumeRow: Boolean = true) {
    AppSettings.attach(app)
    AppSettings.notification = notification; AppSettings.statusbar = statusbar
    AppSettings.popup = popup; AppSettings.volumeRow = volumeRow
    idle()
  }

  /**
   * A fixed address that differs from every address HostTest gives paired earbuds; the hooks are
   * expected to treat it as some other headset.
   */
  private fun otherDevice(): BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")

  /**
   * Checks the order of the scope list and that loading into each scoped package puts exactly one
   * hook on that app's method. Loading into an unscoped package afterwards must leave every count
   * at 1.
   */
  @Test fun entryIsRegisteredAndInstallsOncePerScopedProcess() {
    assertEquals(listOf("com.android.bluetooth", "com.xiaomi.bluetooth", "com.android.settings", "com.android.systemui"),
      XposedFramework.scope())
    val hooked = mapOf(
      "com.android.bluetooth" to AdapterService::class.java.getDeclaredMethod("onCreate"),
      "com.xiaomi.bluetooth" to BluetoothHeadsetService::class.java.getDeclaredMethod("onBind", Intent::class.java),
      "com.android.settings" to CachedBluetoothDevice::class.java.getDeclaredMethod("getBatteryFromBluetoothService"),
      "com.android.systemui" to VolumeDialogImpl::class.java.getDeclaredMethod("showH", Int::class.java))
    for ((pkg, method) in hooked) {
      // single() fails if loading made no module or more than one, and the module made must be
      // HookEntry.
      assertEquals("moe.ralsarix.rosepods.hook.HookEntry", load(pkg).javaClass.name)
      // The package name is the assertion message, so a failure names the app whose hook count was
      // wrong.
      assertEquals(pkg, 1, XposedFramework.hookCount(method))
    }
    load("com.example.other")
    for (method in hooked.values) assertEquals(1, XposedFramework.hookCount(method))
  }

  @Test fun earbudsLinkOpensOnAclAndDropsOnDisconnect() {
    val buds = connect(bluetooth(), left = 80, right = 75, box = 55, mode = 1)
    assertTrue(buds.isLinked)
    // containsAll rather than equality, so the order of the frames and any further frames do not
    // matter.
    assertTrue(buds.commands.containsAll(listOf("fa09", "fa0c", "fa2c", "fa2d")))
    val state = sent(PodsContract.ACTION_STATE).last()
    // The last state broadcast must carry the four values given to connect; a missing extra reads
    // as 0 and fails.
    assertEquals(listOf(80, 75, 55, 1), listOf("left", "right", "case", "mode").map { state.getIntExtra(it, 0) })
    buds.reportAcl(app, false)
    waitFor("link dropped") { !buds.isLinked }
    // The default of true means a state broadcast with no "connected" extra does not count as a
    // disconnect.
    waitFor("disconnected state") { !sent(PodsContract.ACTION_STATE).last().getBooleanExtra("connected", true) }
  }

  @Test fun batteryReachesTheSystemAndLowBatteryIsNoticed() {
    val adapter = bluetooth()
    val buds = connect(adapter, left = 80, right = 0, box = 55)
    val address = buds.device.address
    // The expected system levels, 55 for (80, 0, 55) here and 5 for (5, 40, 30) below, are each
    // the lowest non-zero of the three values.
    assertEquals(55, adapter.batteryLevels[address])
    // The left level is stored as the ASCII bytes "80"; a right level of 0 leaves the right
    // metadata unset.
    assertArrayEquals("80".toByteArray(), buds.device.getMetadata(BluetoothDevice.METADATA_UNTETHERED_LEFT_BATTERY))
    assertNull(buds.device.getMetadata(BluetoothDevice.METADATA_UNTETHERED_RIGHT_BATTERY))
    buds.setBattery(5, 40, 30, false)
    // lowBatteryBucket is written by AdapterService.notifyOrCancelBluetoothBattery. Bucket 0 is
    // expected at left 5, and raising left to 50 must cancel the notice, giving -1.
    waitFor("low-battery notice") { adapter.lowBatteryBucket == 0 }
    assertEquals(5, adapter.batteryLevels[address])
    buds.setBattery(50, 40, 30, false)
    waitFor("notice cancelled") { adapter.lowBatteryBucket == -1 }
    buds.reportAcl(app, false)
    // On disconnect the level becomes -1 ("unknown") instead of being removed from the map.
    waitFor("battery cleared") { adapter.batteryLevels[address] == -1 }
  }

  @Test fun headsetNotificationAndIconFollowTheEarbuds() {
    val buds = connect(bluetooth(), left = 95, right = 90, box = 80, mode = 3)
    // The whole list is compared, so a second notification also fails the wait; the case level
    // comes first, with left and right on the next line.
    waitFor("notification") { notifications().map(::text) == listOf("充电仓：80%\n左耳：95%  右耳：90%") }
    val n = notifications().single()
    assertEquals("Ceramics-U", n.extras.getCharSequence(Notification.EXTRA_TITLE))
    assertEquals(listOf("通透", "断开"), n.actions.map { it.title.toString() })
    assertEquals(ComponentName(PodsContract.APP_PKG, DeviceControlActivity::class.java.name),
      shadowOf(n.contentIntent).savedIntent.component)
    waitFor("icon") { iconShown() }
    buds.reportAcl(app, false)
    waitFor("notification cancelled") { notifications().isEmpty() }
    // Checked straight after the notification is gone, with no wait of its own.
    assertFalse(iconShown())
    // Two headsets' notifications: cancelling the first one's leaves the other's.
    MiuiHeadsetUi.post(app, buds.device, 50, 50, 50, false, false, false)
    MiuiHeadsetUi.post(app, otherDevice(), 60, 60, 60, false, false, false)
    MiuiHeadsetUi.cancel(app, buds.device)
    assertEquals(listOf("充电仓：60%\n左耳：60%  右耳：60%"), notifications().map(::text))
  }

  @Test fun switchedOffNotificationAndIconStayAwayOnEveryPath() {
    val adapter = bluetooth()
    // Both switches are off before connect, so even the first state the module sees must not post
    // anything.
    switches(notification = false, statusbar = false)
    val buds = connect(adapter, mode = 1)
    cmd("setMode", 3)
    waitFor("set mode") { buds.mode() == 3 }
    cmd("cycle")
    // From mode 3, cycle is expected to give mode 2.
    waitFor("cycled") { buds.mode() == 2 }
    // Unlike cmd, this broadcast names no package.
    app.sendBroadcast(Intent(PodsContract.ACTION_NOTIFICATION_SELECT_MODE).putExtra(PodsContract.EXT_ARG, 6))
    waitFor("selected") { buds.mode() == 6 }
    buds.setMode(7)
    // No command caused this change, so it is seen only through the module's state broadcast.
    waitFor("earbuds' own change") { sent(PodsContract.ACTION_STATE).last().getIntExtra("mode", 0) == 7 }
    assertTrue(notifications().isEmpty())
    assertFalse(iconShown())
  }

  @Test fun setModeReachesTheEarbudsAndStateIsAnswered() {
    val buds = connect(bluetooth(), mode = 1)
    cmd("setMode", 3)
    waitFor("mode 3") { buds.mode() == 3 }
    // settle runs before the clear so that broadcasts still caused by setMode cannot land after it
    // and spoil the single() below.
    settle()
    shadowOf(app).clearBroadcastIntents()
    app.sendBroadcast(Intent(PodsContract.ACTION_STATE_REQ).setPackage(PodsContract.BT_PKG))
    settle()
    val state = sent(PodsContract.ACTION_STATE).single()
    assertEquals(PodsContract.APP_PKG, state.`package`)
    assertEquals(3, state.getIntExtra(PodsContract.EXT_MODE, 0))
    // One status broadcast must go to each of these three packages, as a set, so their order is
    // free.
    assertEquals(setOf(PodsContract.XIAOMI_BT_PKG, "com.android.settings", PodsContract.SYSTEM_UI_PKG),
      sent(PodsContract.ACTION_STATUS_TO_XBT).map { it.`package` }.toSet())
  }

  @Test fun eachCommandTakesItsOwnPath() {
    val adapter = bluetooth()
    val buds = connect(adapter, mode = 2)
    cmd("cycle")
    // From mode 2, cycle is expected to give mode 6.
    waitFor("the ring wraps from 普通 to 深度降噪") { buds.mode() == 6 }
    cmd("setLevel", 5)
    cmd("raw", extra = PodsContract.EXT_HEX to "2d03")
    // setLevel 5 and the raw frame are sent without a wait between them, and both frames must
    // appear.
    waitFor("level and raw frames") { buds.commands.containsAll(listOf("2c05", "2d03")) }
    // Counts the frames beginning "fa01" sent so far, so that requestInfo must add exactly one
    // more.
    val asked = buds.commands.count { it.startsWith("fa01") }
    cmd("requestInfo")
    waitFor("info asked again") { buds.commands.count { it.startsWith("fa01") } == asked + 1 }
    settle()
    shadowOf(app).clearBroadcastIntents()
    cmd("ping")
    settle()
    // A ping is answered with exactly one state broadcast.
    assertEquals(1, sent(PodsContract.ACTION_STATE).size)
    cmd("testBattery", 7)
    // testBattery puts its argument, 7, straight into the system level.
    waitFor("injected battery") { adapter.batteryLevels[buds.device.address] == 7 }
    cmd("disconnect")
    waitFor("link dropped") { !buds.isLinked }
    app.sendBroadcast(Intent(PodsContract.ACTION_STATE_REQ).setPackage(PodsContract.BT_PKG))
    // No ACL disconnect was reported, so the system still holds the earbuds and a state request is
    // enough to link again.
    waitFor("relinked on a state request, the system still holding the earbuds") { buds.isLinked }
    settle()
    val second = pair(left = 60, right = 60, box = 60)
    // Only the second device's shadow is marked connected; no ACL report is sent for it.
    shadowOf(second.device).setConnected(true)
    cmd("setTarget", extra = PodsContract.EXT_ADDRESS to second.device.address)
    // Moving the target must drop the old link, set the old level to -1 and report 60 for the new
    // earbuds.
    waitFor("link moved to the new target, the old one's battery cleared") {
      !buds.isLinked && second.isLinked && adapter.batteryLevels[second.device.address] == 60 &&
        adapter.batteryLevels[buds.device.address] == -1
    }
  }

  @Test fun notificationButtonsSwitchModeAndDisconnect() {
    val adapter = bluetooth()
    val buds = connect(adapter, mode = 1)
    waitFor("notification") { notifications().size == 1 }
    // The first action moves the mode on from 1, and 6 is expected.
    notifications().single().actions[0].actionIntent.send()
    waitFor("next mode of the ring") { buds.mode() == 6 }
    app.sendBroadcast(Intent(PodsContract.ACTION_NOTIFICATION_SELECT_MODE).putExtra(PodsContract.EXT_ARG, 3))
    waitFor("chosen mode") { buds.mode() == 3 }
    notifications().single().actions[1].actionIntent.send()
    waitFor("link dropped") { !buds.isLinked }
    // The disconnect action must reach disconnectAllEnabledProfiles exactly once, for these
    // earbuds only.
    assertEquals(listOf(buds.device), adapter.profilesDisconnected)
  }

  @Test fun xiaomiHeadsetServiceTakesTheEarbudsForItsOwn() {
    load("com.xiaomi.bluetooth")
    val service = Robolectric.buildService(BluetoothHeadsetService::class.java).get()
    call(service, "onCreate")
    // onBind goes through the framework, so the binder returned is the one the hooks act on.
    val binder = call(service, "onBind", Intent()) as BluetoothHeadsetService.HeadsetBinder
    val buds = connect(bluetooth(), left = 80, right = 75, box = 55, mode = 6)
    val device = buds.device
    // Left unhooked, these binder methods return null or false; the expected strings and trues are
    // the module's answers for its own earbuds.
    assertEquals("01010607,000000000000000010000000", call(binder, "checkSupport", device))
    assertEquals("01010607,000000000000000010000000", call(binder, "getDeviceInfo", device.address))
    assertEquals(listOf(true, true), listOf("isMiTWS", "checkIsMiTWS").map { call(binder, it, device) })
    assertEquals(false, call(binder, "getRingFindState", device))
    // setCommonCommand is expected to return "4" for command 123 and "1" for command 7.
    assertEquals(listOf("4", "1"), listOf(123, 7).map { call(binder, "setCommonCommand", it, "", device) })
    assertNull(call(binder, "checkSupport", otherDevice()))
    assertEquals(false, call(binder, "isMiTWS", otherDevice()))
    val callback = BluetoothHeadsetService.Callback()
    call(binder, "registerCallbackDevice", callback, device)
    // Registering delivers a status line at once, written as address, space, payload. With mode 6
    // the payload holds "0102", and after setMode(3) it holds "0200".
    assertEquals("${device.address} 80,75,55,,,,,0102,true,,,00,,00,00,", callback.statuses.last())
    buds.setMode(3)
    waitFor("status refreshed") { callback.statuses.last().contains(",0200,") }
  }

  @Test fun settingsShowsTheEarbudsBatteryFromMetadata() {
    load("com.android.settings")
    val buds = connect(bluetooth(), left = 80, right = 0, box = 55)
    val info = call(CachedBluetoothDevice(buds.device), "getBatteryFromBluetoothService") as BatteryLevelsInfo
    // A right level of 0 shows as -1, and here the overall level equals the case level, 55.
    assertEquals(listOf(80, -1, 55, 55), listOf(info.left, info.right, info.caseBattery, info.overall))
    // For a device that is not the module's, the method's own null comes back.
    assertNull(call(CachedBluetoothDevice(otherDevice()), "getBatteryFromBluetoothService"))
  }

  @Test fun settingsHeadsetPageDrivesTheEarbuds() {
    load("com.android.settings")
    // Attaches an Application through the framework so the settings-process hooks run their
    // start-up.
    call(Application(), "attach", app)
    val buds = connect(bluetooth(), left = 80, right = 75, box = 55, mode = 1)
    val fragment = MiuiHeadsetFragment()
    call(fragment, "onCreateView")
    assertTrue(fragment.mSupportAnc)
    // The first field follows the mode: "1|" here, and "0|" once the page switches to mode 2
    // below.
    assertEquals("1|0100;0101;0102;0103;0200;0201|80,75,55|00", fragment.atUiInfo)
    assertEquals("0100", fragment.ancUi)
    val proxy = IMiuiHeadsetService.Stub.Proxy()
    call(proxy, "changeAncMode", buds.device, 2)
    waitFor("mode 通透") { buds.mode() == 3 }
    call(proxy, "changeAncLevel", buds.device, "0102")
    waitFor("level 5") { "2c05" in buds.commands }
    // The proxy recorded nothing, so the hooks took over both calls instead of passing them on.
    assertTrue(proxy.sent.isEmpty())
    call(fragment, "updateAncMode", 0, true)
    waitFor("mode 普通") { buds.mode() == 2 }
    waitFor("page refreshed") { fragment.atUiInfo.startsWith("0|") }
    call(fragment, "handleConnectMmaFailed", buds.device)
    // The connection-failure handler must not show its failure for these earbuds.
    assertFalse(fragment.mmaFailureShown)
    fun openedAndClosed() = WeakReference(MiuiHeadsetFragment().also { call(it, "onCreateView") })
    val closed = openedAndClosed()
    // waitFor runs System.gc() on every round; the test passes only if nothing keeps a strong
    // reference to a page that was opened and then dropped.
    waitFor("closed page released") { System.gc(); closed.get() == null }
  }

  @Test fun settingsHeadsetPageGivesWayToTheControlPage() {
    load("com.android.settings")
    val device = otherDevice().also { Shadow.extract<org.robolectric.shadows.ShadowBluetoothDevice>(it).setName("Ceramics-U") }
    fun open() = Robolectric.buildActivity(MiuiHeadsetActivity::class.java,
      Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, device)).get().also { call(it, "onCreate", null as Bundle?) }
    val page = open()
    val started = shadowOf(page).nextStartedActivity
    assertEquals(ComponentName(PodsContract.APP_PKG, DeviceControlActivity::class.java.name), started.component)
    assertTrue(started.getBooleanExtra("from_settings", false))
    assertTrue(page.isFinishing)
    assertFalse(page.pageShown)
    // mCalled is set only when Activity.onCreate runs, so the hooked path must still call through
    // to it.
    assertTrue("Activity.onCreate ran, as the platform checks", ReflectionHelpers.getField(page, "mCalled"))
    // With the popup switch off, the same page must stay open and start nothing.
    switches(popup = false)
    val kept = open()
    assertTrue(kept.pageShown)
    assertFalse(kept.isFinishing)
    assertNull(shadowOf(kept).nextStartedActivity)
  }

  @Test fun volumePanelRowShowsAndSelectsTheNoiseMode() {
    load("com.android.systemui")
    val adapter = bluetooth()
    val panel = VolumeDialogImpl(app)
    // Collects every TextView under the panel's view; the module's row is the only source of them.
    fun choices() = views<TextView>(panel.dialogView)
    call(panel, "showH", 0)
    idle()
    assertTrue("no state yet, no row", choices().isEmpty())
    val buds = connect(adapter, mode = 1)
    call(panel, "showH", 0)
    waitFor("row") { choices().map { it.text } == listOf("通透", "降噪", "关闭") }
    // Mode 1 is expected to mark 降噪 as selected.
    assertEquals(listOf("降噪"), choices().filter { it.isSelected }.map { it.text })
    choices().first { it.text == "通透" }.performClick()
    waitFor("earbuds in 通透") { buds.mode() == 3 }
    waitFor("通透 marked") { choices().filter { it.isSelected }.map { it.text } == listOf("通透") }
    switches(volumeRow = false)
    call(panel, "showH", 0)
    idle()
    // With the row switch off, the next showH must add no row.
    assertTrue("switched off, no row", choices().isEmpty())
  }

  @Test fun moduleReportsItsLiveness() {
    load("com.android.bluetooth")
    // Loading into the Bluetooth app must send exactly one online broadcast, addressed to the app,
    // with process name and API 102.
    val first = sent(PodsContract.ACTION_MODULE_ONLINE).single()
    assertEquals(PodsContract.APP_PKG, first.`package`)
    assertEquals("com.android.bluetooth", first.getStringExtra(PodsContract.EXT_PROC))
    assertEquals(102, first.getIntExtra(PodsContract.EXT_API, 0))
    AppSettings.attach(app)
    idle()
    val afterSettings = sent(PodsContract.ACTION_MODULE_ONLINE).size
    assertTrue(afterSettings > 1)
    // Moving the main looper's clock on by 15 seconds must yield exactly one more online
    // broadcast.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
    assertEquals(afterSettings + 1, sent(PodsContract.ACTION_MODULE_ONLINE).size)
  }
}
