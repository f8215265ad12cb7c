/*
 * Quick settings tile that sends a cycle command on each click and shows connection and mode from
 * state broadcasts. The state receiver exists only between onStartListening and onStopListening.
 * Each start asks for a fresh state, so the label is current when the panel opens. A click shows a
 * pending label until the next state broadcast replaces it.
 */
package moe.ralsarix.rosepods

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import moe.ralsarix.rosepods.core.PodsContract
import moe.ralsarix.rosepods.core.PodsState

/**
 * 快速设置磁贴：点击向服务发送循环切换命令。
 *
 * 模式状态来自服务转播的状态广播，收到后刷新磁贴。
 */
class QuickTileService : TileService() {

  /**
   * Non-null exactly while a receiver is registered, so repeated start or stop calls neither
   * register twice nor unregister twice.
   */
  private var receiver: BroadcastReceiver? = null

  override fun onStartListening() {
    super.onStartListening()
    registerStateReceiver()
    // 向服务请求一次最新状态
    sendBroadcast(Intent(PodsContract.ACTION_STATE_REQ).setPackage(PodsContract.BT_PKG))
  }

  override fun onStopListening() {
    unregisterStateReceiver()
    super.onStopListening()
  }

  override fun onClick() {
    // 先显示"切换中"，给即时反馈
    sendBroadcast(Intent(PodsContract.ACTION_CMD).setPackage(PodsContract.BT_PKG)
      .putExtra(PodsContract.EXT_CMD, PodsContract.CMD_CYCLE))
    updateTile(PodsState(), pending = true)
  }

  private fun registerStateReceiver() {
    if (receiver != null) return
    val r = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || intent.action != PodsContract.ACTION_STATE) return
        // Missing extras fall back to disconnected and mode 0, and any received state is marked as
        // modeKnown.
        val s = PodsState(
          connected = intent.getBooleanExtra(PodsContract.EXT_CONNECTED, false),
          mode = intent.getIntExtra(PodsContract.EXT_MODE, 0),
          modeKnown = true,
        )
        updateTile(s)
      }
    }
    receiver = r
    val filter = IntentFilter(PodsContract.ACTION_STATE)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // API 33+ requires an explicit exported flag, and exported lets broadcasts from other apps
      // reach this receiver.
      registerReceiver(r, filter, RECEIVER_EXPORTED)
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag")
      registerReceiver(r, filter)
    }
  }

  private fun unregisterStateReceiver() {
    val r = receiver ?: return
    // The field is cleared first, so a failed unregister cannot leave a stale reference, and
    // runCatching swallows the error.
    receiver = null
    runCatching { unregisterReceiver(r) }
  }

  private fun updateTile(s: PodsState, pending: Boolean = false) {
    // qsTile is null while the tile is unbound, and the update is then skipped.
    val tile = qsTile ?: return
    tile.label = when {
      pending -> "RosePods 切换中"
      s.connected -> "RosePods · ${PodsContract.modeName(s.mode)}"
      else -> "RosePods"
    }
    // The tile state follows only connected, even while the pending label is shown.
    tile.state = if (s.connected) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
    tile.updateTile()
  }
}
