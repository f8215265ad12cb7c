/*
 * Checks the battery and mode rules that run inside Android hosts: CeramicsUPods decoding raw
 * bytes from an RFCOMM stream, BatteryReporter writing levels into the adapter service and device
 * metadata, and the hooked Settings methods. Each test builds its device through the named helper
 * and, where needed, loads the module into a package and calls methods as the hooked process would
 * through HostTest.call. Callbacks from the reading thread land in a blocking queue, so assertions
 * wait for them in order.
 */
package moe.ralsarix.rosepods

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.android.bluetooth.ble.app.IMiuiHeadsetService
import com.android.bluetooth.btservice.AdapterService
import com.android.settingslib.bluetooth.BatteryLevelsInfo
import com.android.settingslib.bluetooth.CachedBluetoothDevice
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import moe.ralsarix.rosepods.core.PodsCodec
import moe.ralsarix.rosepods.hook.BatteryReporter
import moe.ralsarix.rosepods.pods.CeramicsUPods
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice

/** The battery and mode rules that need the Android host: raw battery bytes, reporting, Settings' codes. */
class HostRulesTest : HostTest() {

  /**
   * Each test uses its own address, so metadata and stored levels from one test do not reach
   * another.
   */
  private fun device(address: String): BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    .also { Shadow.extract<ShadowBluetoothDevice>(it).setName("Ceramics-U") }

  @Test fun rawBatteryBytesDecodeToLevelsAndCharging() {
    val device = device("00:11:22:33:44:55")
    val seen = LinkedBlockingQueue<List<Any>>()
    // Callbacks run off the test thread; the queue lets poll wait up to five seconds for each.
    val pods = CeramicsUPods(onBattery = { _, _, _, _ -> }, onNoiseMode = { seen += listOf("mode", it) })
    pods.onBatteryDetail = { l, r, c, lc, rc, cc -> seen += listOf(l, r, c, lc, rc, cc) }
    pods.onClosed = { seen += listOf("closed") }
    pods.connect(device)
    // No earbuds answer the insecure socket here, so the link falls back to the secure one.
    assertEquals("ceramics-u-secure", pods.lastConnectMethod)
    // The test writes into the stream that the connected socket reads.
    val feeder = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).inputStreamFeeder
    feeder.write(PodsCodec.parseHex("dd0005040cd58065acaa"))
    // One battery frame sets only the left level and its charging flag; the other values stay -1
    // and false.
    assertEquals(listOf(85, -1, -1, true, false, false), seen.poll(5, TimeUnit.SECONDS))
    feeder.write(PodsCodec.parseHex("dd0103020905 00aa"))
    assertEquals(listOf("mode", 5), seen.poll(5, TimeUnit.SECONDS))
    feeder.close()
    // Closing the stream from the earbuds' side must fire onClosed.
    assertEquals("the earbuds ended the stream", listOf("closed"), seen.poll(5, TimeUnit.SECONDS))
    pods.close()
  }

  @Test fun reporterPublishesTheLowestValidLevelAndLowBatteryBuckets() {
    val service = Robolectric.buildService(AdapterService::class.java).get()
    val device = device("00:11:22:33:44:56")
    // 40 is the lowest of the valid levels 80 and 40; the -1 right level writes no metadata.
    BatteryReporter.publish(service, device, 80, -1, 40, true)
    assertEquals(40, service.batteryLevels[device.address])
    assertNull(device.getMetadata(BluetoothDevice.METADATA_UNTETHERED_RIGHT_BATTERY))
    assertArrayEquals("true".toByteArray(), device.getMetadata(BluetoothDevice.METADATA_UNTETHERED_CASE_CHARGING))
    // A report with no valid level leaves the stored 40 untouched.
    BatteryReporter.publish(service, device, 0, -1, 101, false)
    assertEquals(40, service.batteryLevels[device.address])
    val buckets = listOf(9, 10, 10, 50).map { BatteryReporter.publish(service, device, it, it, it, false); service.lowBatteryBucket }
    // 9 gives bucket 0, 10 gives bucket 1 and 50 clears it to -1.
    assertEquals(listOf(0, 1, 1, -1), buckets)
    BatteryReporter.publish(service, device, 9, 9, 9, false)
    // clear resets both the stored level and the bucket to -1.
    BatteryReporter.clear(service, device)
    assertEquals(listOf(-1, -1), listOf(service.batteryLevels[device.address], service.lowBatteryBucket))
  }

  @Test fun settingsBatteryTakesTheLowestValidMetadataLevel() {
    load("com.android.settings")
    val device = device("00:11:22:33:44:57")
    device.setMetadata(BluetoothDevice.METADATA_UNTETHERED_LEFT_BATTERY, "0".toByteArray())
    device.setMetadata(BluetoothDevice.METADATA_UNTETHERED_RIGHT_BATTERY, "200".toByteArray())
    device.setMetadata(BluetoothDevice.METADATA_UNTETHERED_CASE_BATTERY, "30".toByteArray())
    val info = call(CachedBluetoothDevice(device), "getBatteryFromBluetoothService") as BatteryLevelsInfo
    // Raw values pass through unchanged, but overall skips 0 and 200 and takes the case's 30.
    assertEquals(listOf(0, 200, 30, 30), listOf(info.left, info.right, info.caseBattery, info.overall))
    // A device with no battery metadata gives null rather than an empty result.
    assertNull(call(CachedBluetoothDevice(device("00:11:22:33:44:58")), "getBatteryFromBluetoothService"))
  }

  @Test fun settingsModeAndLevelCodesMapToEarbudsCommands() {
    load("com.android.settings")
    // Starts the Settings process's application hook before any proxy call.
    call(Application(), "attach", app)
    val buds = connect(bluetooth(), mode = 2)
    val proxy = IMiuiHeadsetService.Stub.Proxy()
    // Settings' ANC codes map to earbud modes: 1 to 1, 2 to 3 and 9 to 2.
    for ((miui, mode) in listOf(1 to 1, 2 to 3, 9 to 2)) {
      call(proxy, "changeAncMode", buds.device, miui)
      waitFor("mode $mode for $miui") { buds.mode() == mode }
    }
    for ((code, level) in listOf("0200" to null, "0101" to "2c01", "0100" to "2c03", "0102" to "2c05")) {
      call(proxy, "changeAncLevel", buds.device, code)
      // Code "0200" sends no command, so the test waits only for the other three codes.
      if (level != null) waitFor("level $level for $code") { buds.commands.last() == level }
    }
    // Exactly three level commands were sent, so "0200" added none.
    assertEquals(listOf("2c01", "2c03", "2c05"), buds.commands.filter { it.startsWith("2c") })
  }
}
