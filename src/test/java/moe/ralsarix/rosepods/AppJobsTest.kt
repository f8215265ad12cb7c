/*
 * Drives the companion app's settings page, about page, quick tile and control page in
 * Robolectric, with the module loaded into hooked packages through HostTest. Each test acts on the
 * real views or service and waits until the result has gone through the module, the hooked host
 * and the earbuds, then checks what the user sees or what the module's own copy in the hooked
 * process holds.
 */
package moe.ralsarix.rosepods

import android.service.quicksettings.Tile
import android.widget.Switch
import android.widget.TextView
import io.github.libxposed.api.XposedFramework
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The app's jobs A1–A4, each joined to the module as the program joins them. */
class AppJobsTest : HostTest() {

  @Test fun settingsSwitchesShowSaveAndReachTheHookedProcesses() {
    val module = load("com.android.bluetooth")
    val page = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    val switches = views<Switch>(page.window.decorView)
    // All four switches start on when nothing is saved yet.
    assertEquals(listOf(true, true, true, true), switches.map { it.isChecked })
    switches[1].performClick()
    // Lets the settings broadcast reach the hooked Bluetooth process before it is checked.
    idle()
    assertFalse(app.getSharedPreferences("rosepods_settings", 0).getBoolean("notification", true))
    // Reads the module's SettingsBridge from its own class loader, the copy that runs in the
    // hooked process.
    assertEquals(false, inProcess(module, "hook.SettingsBridge").read("notification"))
    assertEquals(true, inProcess(module, "hook.SettingsBridge").read("statusbar"))
    val reopened = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    // A fresh page shows the saved value, so the switches read preferences and not defaults.
    assertEquals(listOf(true, false, true, true), views<Switch>(reopened.window.decorView).map { it.isChecked })
  }

  @Test fun aboutPageShowsCreditsAndCloses() {
    val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    views<TextView>(settings.window.decorView).first { it.text.startsWith("关于 RosePods") }.performClick()
    // The next started activity is only recorded, so the about page is built from that intent by
    // hand.
    val intent = shadowOf(settings).nextStartedActivity
    assertEquals(AboutActivity::class.java.name, intent.component!!.className)
    val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
    val shown = texts(about)
    assertTrue(shown.containsAll(listOf("example-author", "1.4", "HyperVolumeAnc")))
    assertTrue(shown.any { it.startsWith("本项目以 GNU General Public License v3.0 发布") })
    views<TextView>(about.window.decorView).first { it.text == "‹" }.performClick()
    assertTrue(about.isFinishing)
  }

  /**
   * Mode 1 shows as 降噪 and the tile as active; a tap moves the earbuds to mode 6, the next one in
   * the ring after mode 1.
   */
  @Test fun tileShowsTheModeAndCyclesOnTap() {
    val buds = connect(bluetooth(), mode = 1)
    val tile = Robolectric.buildService(QuickTileService::class.java).create().get()
    tile.onStartListening()
    waitFor("state") { tile.qsTile.label == "RosePods · 降噪" }
    assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
    tile.onClick()
    // The interim label is set within onClick, before any reply.
    assertEquals("RosePods 切换中", tile.qsTile.label)
    waitFor("next mode of the ring") { buds.mode() == 6 }
    waitFor("new label") { tile.qsTile.label == "RosePods · 深度降噪" }
    tile.onStopListening()
  }

  @Test fun controlPageShowsTheEarbudsAndSetsTheMode() {
    val buds = connect(bluetooth(), mode = 1)
    listOf("com.xiaomi.bluetooth", "com.android.settings", "com.android.systemui").forEach { load(it) }
    val page = Robolectric.buildActivity(DeviceControlActivity::class.java).setup().get()
    idle()
    assertTrue(texts(page).containsAll(listOf("已连接", "Ceramics-U", "L 80%  R 75%  仓 55%   模式 降噪")))
    val buttons = views<TextView>(page.window.decorView).filter { it.tag is Int }
    assertEquals((1..7).map { moe.ralsarix.rosepods.core.PodsContract.modeName(it) }, buttons.map { it.text })
    // Only the button for the connected mode, 1, is marked.
    assertEquals(listOf(1), buttons.filter { it.isSelected }.map { it.tag })
    buttons.first { it.tag == 3 }.performClick()
    waitFor("earbuds in mode 3") { buds.mode() == 3 }
    // The mark moves only after the new state comes back from the Bluetooth side.
    waitFor("mode 3 marked") { buttons.single { it.isSelected }.tag == 3 }
    val online = texts(page).single { it.startsWith("模块在线") }.lines()
    // Sorted because the page lists processes in the order their replies arrived.
    assertEquals(XposedFramework.scope().map { "模块在线 · $it · API 102" }.sorted(), online.sorted())
  }
}
