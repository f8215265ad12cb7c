/*
 * Builds the settings screen in code without layout XML: a header with back, a card of four
 * switches, and an About entry. Each switch reads its initial value from AppSettings, writes its
 * field back on every toggle, then calls AppSettings.broadcast. The About entry opens
 * AboutActivity. The helpers below convert dp to pixels and build the rounded card backgrounds.
 */
package moe.ralsarix.rosepods

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import moe.ralsarix.rosepods.core.AppSettings

/** 独立设置页：系统集成开关 + 关于入口。 */
class SettingsActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // This must run before the switch rows are built, because they read their initial values from
    // AppSettings.
    AppSettings.attach(this)
    val scroll = ScrollView(this).apply {
      setBackgroundColor(BG); isFillViewport = true
    }
    val column = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      // The top padding clears the status bar height plus 12dp, so the header does not sit under
      // it.
      setPadding(dp(20), statusBarHeight() + dp(12), dp(20), dp(32))
    }
    scroll.addView(column)

    // 顶栏：返回 + 标题
    column.addView(LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      addView(TextView(this@SettingsActivity).apply {
        text = "‹"; textSize = 26f; setTextColor(TEXT)
        setPadding(0, 0, dp(12), 0); isClickable = true
        setOnClickListener { finish() }
      })
      addView(TextView(this@SettingsActivity).apply {
        text = "设置"; textSize = 22f; setTextColor(TEXT)
        setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
      })
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    // 系统集成
    column.addView(sectionTitle("系统集成"))
    val card = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      background = rounded(CARD, 20f)
      setPadding(dp(16), dp(4), dp(16), dp(4))
    }
    card.addView(switchRow("音量面板降噪控制行",
      "在系统音量面板里显示 通透 / 降噪 / 关闭", AppSettings.volumeRow) {
      // The setting is stored before the broadcast, and the broadcast fires on every change,
      // including toggling back to the old value.
      AppSettings.volumeRow = it; AppSettings.broadcast(this)
    })
    card.addView(switchRow("耳机通知",
      "连接后在通知栏显示左右耳与充电盒电量", AppSettings.notification) {
      AppSettings.notification = it; AppSettings.broadcast(this)
    })
    card.addView(switchRow("状态栏耳机图标",
      "连接时点亮状态栏的耳机图标", AppSettings.statusbar) {
      AppSettings.statusbar = it; AppSettings.broadcast(this)
    })
    card.addView(switchRow("设置页弹窗控制",
      "在系统设置里点耳机时弹出控制小窗", AppSettings.popup) {
      AppSettings.popup = it; AppSettings.broadcast(this)
    })
    column.addView(card)

    // 关于 → 入口
    column.addView(sectionTitle("关于"))
    column.addView(TextView(this).apply {
      text = "关于 RosePods  ›"
      textSize = 15f; setTextColor(TEXT)
      setPadding(dp(18), dp(18), dp(18), dp(18))
      background = rounded(CARD, 20f)
      isClickable = true
      setOnClickListener { startActivity(Intent(this@SettingsActivity, AboutActivity::class.java)) }
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    column.addView(TextView(this).apply {
      text = "改完设置后可能需要重新打开音量面板才会生效"
      textSize = 11f; setTextColor(TEXT_DIM); setPadding(dp(4), dp(16), 0, 0)
    })
    setContentView(scroll)
  }

  private fun switchRow(title: String, subtitle: String, initial: Boolean, onChange: (Boolean) -> Unit): View {
    val row = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(0, dp(14), 0, dp(14))
    }
    row.addView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      addView(TextView(this@SettingsActivity).apply {
        text = title; textSize = 15f; setTextColor(TEXT)
      })
      addView(TextView(this@SettingsActivity).apply {
        text = subtitle; textSize = 11f; setTextColor(TEXT_DIM)
        setPadding(0, dp(3), 0, 0)
      })
    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    row.addView(Switch(this).apply {
      isChecked = initial
      // isChecked is set before this listener is attached, so the initial value never triggers
      // onChange or a broadcast.
      setOnCheckedChangeListener { _, checked -> onChange(checked) }
    })
    return row
  }

  private fun sectionTitle(text: String) = TextView(this).apply {
    this.text = text; textSize = 13f; setTextColor(TEXT_DIM)
    setPadding(dp(4), dp(22), 0, dp(10))
  }

  /**
   * Pixel values are truncated toward zero, for example 20dp at density 2.75 gives 55px.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  private fun statusBarHeight(): Int {
    // The platform dimension is looked up by name, and if it is not found (id 0) the height falls
    // back to 24dp.
    val id = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) resources.getDimensionPixelSize(id) else dp(24)
  }

  private fun rounded(color: Int, radius: Float) =
    GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; setColor(color); cornerRadius = dp(radius.toInt()).toFloat() }

  private companion object {
    /**
     * These are ARGB colors, and toInt turns each Long literal into the signed Int that color
     * setters take.
     */
    private const val BG = 0xFF0D0D0D.toInt()
    private const val CARD = 0xFF1A1A1A.toInt()
    private const val TEXT = 0xFFF5F5F5.toInt()
    private const val TEXT_DIM = 0xFF8A8A8A.toInt()
    @Suppress("unused") private const val ACCENT = 0xFF3D7BFF.toInt()
  }
}
