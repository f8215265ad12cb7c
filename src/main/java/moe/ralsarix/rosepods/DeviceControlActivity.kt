/*
 * The device control page, built in code like SettingsActivity. It shows what SystemBridge
 * broadcasts (connection, name, battery and mode summary), one button per noise mode with the
 * current one marked, and which hooked processes reported the module online. Its receivers exist
 * only while the page is shown, and each start asks the Bluetooth side for a fresh state and,
 * through the settings broadcast, each hooked process for a liveness report.
 */
package moe.ralsarix.rosepods

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import moe.ralsarix.rosepods.core.AppSettings
import moe.ralsarix.rosepods.core.PodsContract
import moe.ralsarix.rosepods.core.PodsState

/** 耳机控制小窗：连接状态、电量、降噪模式切换、模块在线状态。 */
class DeviceControlActivity : Activity() {

  /**
   * Holds the last ACTION_STATE as received; render marks a mode button only when this state's
   * modeKnown is set, and every received state sets it.
   */
  private var state = PodsState()
  /**
   * Maps process name to reported API level, keeping first-report order; a second report from the
   * same process overwrites its entry instead of adding a line, and a report without EXT_PROC is
   * stored under an empty name.
   */
  private val online = LinkedHashMap<String, Int>()
  /**
   * Set only between onStart and onStop, so broadcasts reach the page only while it is started.
   */
  private var receiver: BroadcastReceiver? = null

  /**
   * Assigned in onCreate before the first render, which reads all four views.
   */
  private lateinit var statusView: TextView
  private lateinit var nameView: TextView
  private lateinit var summaryView: TextView
  private lateinit var moduleView: TextView
  /**
   * Filled in mode order 1 to 7; each button carries its mode as an Int in tag, which render
   * compares with state.mode.
   */
  private val modeButtons = mutableListOf<TextView>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val column = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(BG)
      setPadding(dp(20), dp(16), dp(20), dp(24))
    }

    // 顶栏：返回 + 标题
    column.addView(LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      addView(TextView(this@DeviceControlActivity).apply {
        text = "‹"; textSize = 26f; setTextColor(TEXT)
        setPadding(0, 0, dp(12), 0); isClickable = true
        setOnClickListener { finish() }
      })
      addView(TextView(this@DeviceControlActivity).apply {
        text = "耳机控制"; textSize = 22f; setTextColor(TEXT)
        setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
      })
    })

    val card = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      background = rounded(CARD, 20f)
      setPadding(dp(18), dp(14), dp(18), dp(14))
    }
    // line adds each view to the card as it creates it, so the call order here is the display
    // order.
    statusView = line(card, 15f, TEXT)
    nameView = line(card, 13f, TEXT_DIM)
    summaryView = line(card, 13f, TEXT_DIM)
    column.addView(sectionTitle("连接"))
    column.addView(card)

    column.addView(sectionTitle("降噪模式"))
    val modes = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    // Mode numbers are passed as they stand; the label comes from PodsContract.modeName, and the
    // boxed Int tag lets render and the tests find a button by its mode.
    for (mode in 1..7) {
      modes.addView(TextView(this).apply {
        text = PodsContract.modeName(mode); tag = mode
        textSize = 15f; setTextColor(TEXT); gravity = Gravity.CENTER
        setPadding(0, dp(12), 0, dp(12)); isClickable = true
        // A tap only sends the command; the mark moves when the Bluetooth side broadcasts the new
        // state.
        setOnClickListener { setMode(mode) }
        modeButtons += this
      }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = dp(6) })
    }
    column.addView(modes)

    column.addView(sectionTitle("模块"))
    moduleView = TextView(this).apply {
      textSize = 12f; setTextColor(TEXT_DIM)
      setPadding(dp(18), dp(14), dp(18), dp(14))
      background = rounded(CARD, 20f)
    }
    column.addView(moduleView)

    setContentView(ScrollView(this).apply { setBackgroundColor(BG); addView(column) })
    // First paint shows the default state and "模块未响应" until broadcasts arrive.
    render()
  }

  override fun onStart() {
    super.onStart()
    val r = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        intent ?: return
        when (intent.action) {
          // Each state replaces the whole object; a missing extra falls back to -1 for battery
          // levels, 0 for mode and an empty name.
          PodsContract.ACTION_STATE -> state = PodsState(
            connected = intent.getBooleanExtra(PodsContract.EXT_CONNECTED, false),
            left = intent.getIntExtra(PodsContract.EXT_LEFT, -1),
            right = intent.getIntExtra(PodsContract.EXT_RIGHT, -1),
            case = intent.getIntExtra(PodsContract.EXT_CASE, -1),
            charging = intent.getBooleanExtra(PodsContract.EXT_CHARGING, false),
            mode = intent.getIntExtra(PodsContract.EXT_MODE, 0),
            name = intent.getStringExtra(PodsContract.EXT_NAME).orEmpty(),
            modeKnown = true,
          )
          PodsContract.ACTION_MODULE_ONLINE ->
            online[intent.getStringExtra(PodsContract.EXT_PROC).orEmpty()] =
              intent.getIntExtra(PodsContract.EXT_API, 0)
        }
        // Every accepted broadcast redraws the whole page.
        render()
      }
    }
    receiver = r
    val filter = IntentFilter(PodsContract.ACTION_STATE).apply { addAction(PodsContract.ACTION_MODULE_ONLINE) }
    // Exported because the state and online reports are sent from other processes.
    registerReceiver(r, filter, RECEIVER_EXPORTED)
    // Sent after registering so the reply cannot arrive before the receiver exists.
    sendBroadcast(Intent(PodsContract.ACTION_STATE_REQ).setPackage(PodsContract.BT_PKG))
    // Runs after registration, so the liveness reports it triggers are caught and added to online.
    AppSettings.attach(this)
  }

  override fun onStop() {
    // runCatching absorbs the exception unregisterReceiver throws when the receiver is no longer
    // registered.
    receiver?.let { runCatching { unregisterReceiver(it) } }
    receiver = null
    super.onStop()
  }

  /**
   * Addressed to BT_PKG only; this page keeps no record of the request.
   */
  private fun setMode(mode: Int) {
    sendBroadcast(Intent(PodsContract.ACTION_CMD).setPackage(PodsContract.BT_PKG)
      .putExtra(PodsContract.EXT_CMD, PodsContract.CMD_SET_MODE)
      .putExtra(PodsContract.EXT_ARG, mode))
  }

  private fun render() {
    statusView.text = if (state.connected) "已连接" else "未连接"
    nameView.text = state.name.ifEmpty { "—" }
    summaryView.text = state.summary()
    for (b in modeButtons) {
      // tag is Any, so == uses equals on the boxed Int; a mode outside 1 to 7 matches no button.
      val current = state.modeKnown && b.tag == state.mode
      b.isSelected = current
      // A new drawable each pass; the accent marks only the current mode.
      b.background = rounded(if (current) ACCENT else CARD, 16f)
    }
    // One line per process in online, for example "模块在线 · com.android.systemui · API 102".
    moduleView.text = if (online.isEmpty()) "模块未响应" else
      online.entries.joinToString("\n") { (proc, api) -> "模块在线 · $proc · API $api" }
  }

  private fun line(parent: LinearLayout, size: Float, color: Int) = TextView(this).apply {
    textSize = size; setTextColor(color); setPadding(0, dp(3), 0, dp(3))
    parent.addView(this)
  }

  private fun sectionTitle(text: String) = TextView(this).apply {
    this.text = text; textSize = 13f; setTextColor(TEXT_DIM)
    setPadding(dp(4), dp(18), 0, dp(8))
  }

  /**
   * Truncates toward zero: at density 2.75, dp(20) is 55 px and dp(3) is 8 px.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  /**
   * The radius is given in dp and converted here, so rounded(CARD, 20f) gets dp(20) px corners.
   */
  private fun rounded(color: Int, radius: Float) =
    GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; setColor(color); cornerRadius = dp(radius.toInt()).toFloat() }

  private companion object {
    private const val BG = 0xFF0D0D0D.toInt()
    private const val CARD = 0xFF1A1A1A.toInt()
    private const val TEXT = 0xFFF5F5F5.toInt()
    private const val TEXT_DIM = 0xFF8A8A8A.toInt()
    private const val ACCENT = 0xFF3D7BFF.toInt()
  }
}
