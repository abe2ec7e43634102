/*
 * Builds a floating control panel for a simulated-movement engine and turns touches on it into
 * callbacks on a HudListener. The panel holds a drag header, a joystick pad, a target-speed slider
 * with preset buttons, an opacity slider and a resize grip. When collapsed, the panel is hidden
 * and a small round knob is shown; tapping the knob expands the panel again. The host pushes state
 * in through update, updateLive and setSpeed, and these do not echo back to the listener. Listener
 * callbacks fire for user gestures, for the end of a slider drag and for preset taps.
 */
package expo.modules.fakegpsengine

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

class SpeedHudView(context: Context) : FrameLayout(context) {
  /**
   * Callbacks carry user intent out of the view: onMove gets raw-pixel deltas since the previous
   * touch event, and onJoystick gets a vector whose length is at most 1.
   */
  interface HudListener {
    fun onSpeedChanged(value: Int)
    fun onScaleChanged(value: Float)
    fun onOpacityChanged(value: Float)
    fun onCollapsedChanged(value: Boolean)
    fun onJoystick(dx: Float, dy: Float)
    fun onMove(dx: Int, dy: Int)
    fun onStop()
  }

  var listener: HudListener? = null
  /**
   * Kept within 0.65..1.60 by update and the resize grip. The public setters are hidden so that
   * changes go through those paths.
   */
  var hudScale = 1.0f
    private set
  var hudOpacity = 0.96f
    private set
  var collapsed = false
    private set
  private val panelBackground: Int
  private val buttonColor: Int
  private val accentColor = 0xFFFF9500.toInt()
  private val textColor: Int
  private val readoutColor: Int
  private val strokeColor: Int
  /**
   * True only when the night bits of the current uiMode say night, so the theme is fixed when the
   * view is built.
   */
  private val dark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
  private val speedButtons = mutableListOf<TextView>()
  private val panel: LinearLayout
  private val knob: SpeedKnobView
  private lateinit var pad: JoystickPad
  private lateinit var speedBar: SeekBar
  private lateinit var opacityBar: SeekBar
  private lateinit var speedReadout: TextView
  private lateinit var liveReadout: TextView
  /**
   * Target speed in km/h, kept within 1..150 by the slider range and setSpeed.
   */
  private var speed = 30
  /**
   * Last reported speed rounded to whole km/h and floored at 0. While it is above 0, the collapsed
   * knob shows it instead of the target speed.
   */
  private var liveSpeed = 0
  private var liveHeading = 0f

  /**
   * Colors must be assigned before buildPanel runs, because every builder reads them.
   */
  init {
    if (dark) {
      panelBackground = 0xF21C1E22.toInt()
      buttonColor = 0xFF2A2C31.toInt()
      readoutColor = 0xFFECEDEE.toInt()
      textColor = 0xFF9BA1A6.toInt()
      strokeColor = 0x1FFFFFFF
    } else {
      panelBackground = 0xF2FFFFFF.toInt()
      buttonColor = 0xFFF2F3F5.toInt()
      readoutColor = 0xFF11181C.toInt()
      textColor = 0xFF60646C.toInt()
      strokeColor = 0x14000000
    }
    clipChildren = false
    clipToPadding = false
    // buildPanel also fills the lateinit pad, speedBar, opacityBar and readout fields, so every
    // public method depends on this step having run.
    panel = buildPanel()
    addView(panel, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    knob = SpeedKnobView(context)
    val knobSize = dpToPx(56)
    addView(knob, LayoutParams(knobSize, knobSize))
    // The knob stays hidden until setCollapsed(true), so exactly one of panel and knob is visible.
    knob.visibility = GONE
    alpha = hudOpacity
  }

  /**
   * Applies host-stored settings. Out-of-range values are clamped, for example a scale of 2.0
   * becomes 1.60.
   */
  fun update(scale: Float, opacity: Float, collapsed: Boolean) {
    hudScale = scale.coerceIn(0.65f, 1.60f)
    hudOpacity = opacity.coerceIn(0.35f, 1.0f)
    alpha = hudOpacity
    // Setting the progress in code reaches onOpacityChanged with fromUser false, so the listener
    // is not called back with its own value.
    opacityBar.progress = (hudOpacity * 100).roundToInt().coerceIn(35, 100)
    applyScale()
    // This compares against the current state first and passes notify false, so restoring the
    // saved state does not report a change to the listener.
    if (collapsed != this.collapsed) {
      setCollapsed(collapsed, notify = false)
    }
  }

  /**
   * Rounds the speed, for example 12.6 becomes 13. A speed of 0 or below shows as 0 km/h in the
   * neutral text color, and any positive speed turns the readout orange.
   */
  fun updateLive(speedKmh: Float, heading: Float) {
    liveSpeed = speedKmh.roundToInt().coerceAtLeast(0)
    liveHeading = heading
    liveReadout.text = "$liveSpeed km/h"
    liveReadout.setTextColor(if (liveSpeed > 0) accentColor else textColor)
    knob.invalidate()
  }

  /**
   * Does nothing when the value is unchanged, so the listener hears of real transitions only.
   * Host-driven calls from update pass notify false.
   */
  fun setCollapsed(value: Boolean, notify: Boolean = true) {
    if (collapsed == value) return
    collapsed = value
    panel.visibility = if (value) GONE else VISIBLE
    knob.visibility = if (value) VISIBLE else GONE
    if (notify) listener?.onCollapsedChanged(value)
  }

  private fun buildPanel(): LinearLayout {
    val panel = LinearLayout(context)
    panel.orientation = LinearLayout.VERTICAL
    panel.background = roundedBackground(panelBackground, dpToPx(20).toFloat(), stroke = strokeColor, strokeWidth = dpToPx(1))
    panel.elevation = dpToPx(10).toFloat()
    val padding = dpToPx(12)
    panel.setPadding(padding, dpToPx(8), padding, padding)

    val header = buildHeader()
    panel.addView(header, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(36)))

    val row = LinearLayout(context)
    row.orientation = LinearLayout.HORIZONTAL
    pad = JoystickPad(context)
    val padSize = dpToPx(132)
    val p = LinearLayout.LayoutParams(padSize, padSize)
    p.rightMargin = dpToPx(12)
    row.addView(pad, p)
    // The speed column has a fixed width of 168dp beside the 132dp pad, so the preset buttons
    // share that width equally.
    row.addView(buildSpeedRow(), LinearLayout.LayoutParams(dpToPx(168), ViewGroup.LayoutParams.WRAP_CONTENT))
    panel.addView(row)

    val opacityRow = buildOpacityRow()
    val p2 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    p2.topMargin = dpToPx(8)
    panel.addView(opacityRow, p2)
    return panel
  }

  private fun buildHeader(): LinearLayout {
    val header = LinearLayout(context)
    header.orientation = LinearLayout.HORIZONTAL
    header.gravity = Gravity.CENTER_VERTICAL
    val grip = View(context)
    grip.background = roundedBackground(strokeColor, dpToPx(2).toFloat())
    val p = LinearLayout.LayoutParams(dpToPx(22), dpToPx(4))
    p.rightMargin = dpToPx(8)
    header.addView(grip, p)
    liveReadout = TextView(context).apply {
      text = "0 km/h"
      setTextColor(textColor)
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
    }
    header.addView(liveReadout, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

    // Collapse = minimize to floating icon. ×= full stop.
    val minus = makeButton("−") { setCollapsed(true) }
    val pm = LinearLayout.LayoutParams(dpToPx(32), dpToPx(32))
    pm.rightMargin = dpToPx(4)
    header.addView(minus, pm)
    header.addView(makeButton("×") { listener?.onStop() }, LinearLayout.LayoutParams(dpToPx(32), dpToPx(32)))

    // Drag anywhere on the header (empty space) to move. Child buttons consume their own touches.
    val last = FloatArray(2)
    // Returns true on DOWN so the header receives the following MOVE events. Each MOVE sends the
    // delta since the last event, not since the start of the drag.
    header.setOnTouchListener { _, event ->
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> { last[0] = event.rawX; last[1] = event.rawY; true }
        MotionEvent.ACTION_MOVE -> {
          listener?.onMove((event.rawX - last[0]).toInt(), (event.rawY - last[1]).toInt())
          last[0] = event.rawX; last[1] = event.rawY
          true
        }
        else -> false
      }
    }
    return header
  }

  private fun buildSpeedRow(): LinearLayout {
    val col = LinearLayout(context)
    col.orientation = LinearLayout.VERTICAL

    val label = LinearLayout(context)
    label.orientation = LinearLayout.HORIZONTAL
    label.gravity = Gravity.CENTER_VERTICAL
    val title = TextView(context).apply {
      text = localize("Max speed", "Tốc độ tối đa", "最高速度", "最高速度")
      setTextColor(textColor)
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    }
    label.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    speedReadout = TextView(context).apply {
      text = "$speed km/h"
      setTextColor(readoutColor)
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
    }
    label.addView(speedReadout)
    col.addView(label)

    // The bar is 1..150, which matches the clamp in setSpeed. Every progress change, by code or by
    // user, refreshes the readout and the preset highlighting.
    speedBar = makeSeekBar(1, 150, speed) { value, fromUser -> onSpeedChanged(value, fromUser) }
    val sp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(28))
    sp.topMargin = dpToPx(2)
    col.addView(speedBar, sp)

    val presets = LinearLayout(context)
    presets.orientation = LinearLayout.HORIZONTAL
    // Buttons are added in SPEED_PRESETS order, so speedButtons[i] matches SPEED_PRESETS[i].
    // updateSpeedButtons relies on this.
    for (preset in SPEED_PRESETS) {
      val btn = TextView(context).apply {
        text = preset.toString()
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))
        setOnClickListener { view -> onPresetClick(preset, view) }
      }
      speedButtons.add(btn)
      val bp = LinearLayout.LayoutParams(0, dpToPx(28), 1f)
      // Only the buttons after the first get a left gap, so the row starts flush.
      if (speedButtons.size > 1) bp.leftMargin = dpToPx(4)
      presets.addView(btn, bp)
    }
    // Must run after the loop, because it indexes every preset button.
    updateSpeedButtons()
    val pp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    pp.topMargin = dpToPx(6)
    col.addView(presets, pp)
    return col
  }

  private fun buildOpacityRow(): LinearLayout {
    val row = LinearLayout(context)
    row.orientation = LinearLayout.HORIZONTAL
    row.gravity = Gravity.CENTER_VERTICAL
    val title = TextView(context).apply {
      text = localize("Opacity", "Độ mờ", "透明度", "透明度")
      setTextColor(textColor)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
    }
    row.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
      rightMargin = dpToPx(8)
    })
    // The floor of 35 matches the 0.35 minimum opacity, so the HUD cannot be made nearly invisible
    // from the slider.
    opacityBar = makeSeekBar(35, 100, (hudOpacity * 100).roundToInt()) { value, fromUser -> onOpacityChanged(value, fromUser) }
    row.addView(opacityBar, LinearLayout.LayoutParams(0, dpToPx(24), 1f))
    // Draws a three-stroke corner mark inset 6dp from the bottom-right of the view, to show it as
    // a resize handle.
    val grip = object : View(context) {
      private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor; strokeWidth = dpToPx(2).toFloat(); style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
      }
      override fun onDraw(canvas: Canvas) {
        val p = dpToPx(6).toFloat()
        val right = width - p
        val bottom = height - p
        canvas.drawLine(right - dpToPx(10), bottom, right, bottom, strokePaint)
        canvas.drawLine(right, bottom - dpToPx(10), right, bottom, strokePaint)
        canvas.drawLine(right - dpToPx(6), bottom - dpToPx(6), right, bottom, strokePaint)
      }
    }
    val scaleDrag = FloatArray(2)
    grip.setOnTouchListener { _, event ->
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          scaleDrag[0] = event.rawX; scaleDrag[1] = event.rawY
          // Stops ancestors from taking the gesture, so a resize drag is not stolen by a scrolling
          // or dragging parent.
          parent.requestDisallowInterceptTouchEvent(true)
          true
        }
        MotionEvent.ACTION_MOVE -> {
          // Averages the horizontal and vertical movement, so a diagonal drag down-right grows the
          // HUD and a drag up-left shrinks it.
          val delta = (event.rawX - scaleDrag[0] + (event.rawY - scaleDrag[1])) / 2f
          scaleDrag[0] = event.rawX; scaleDrag[1] = event.rawY
          // Every 180dp of averaged movement changes the scale by 1.0. At density 2 that is 360px,
          // so moving 36px right and 36px down adds 0.1.
          val next = (hudScale + delta / dpToPx(180)).coerceIn(0.65f, 1.6f)
          if (next != hudScale) {
            hudScale = next
            applyScale()
            listener?.onScaleChanged(hudScale)
          }
          true
        }
        else -> false
      }
    }
    row.addView(grip, LinearLayout.LayoutParams(dpToPx(28), dpToPx(28)).apply {
      leftMargin = dpToPx(6)
    })
    return row
  }

  /**
   * Shared by user drags and programmatic progress changes. Only user-originated values reach the
   * listener.
   */
  private fun onSpeedChanged(value: Int, fromUser: Boolean) {
    speed = value
    speedReadout.text = "$value km/h"
    updateSpeedButtons()
    if (fromUser) listener?.onSpeedChanged(value)
  }

  /**
   * Converts percent to alpha, for example 80 becomes 0.80, and applies it to the whole HUD, knob
   * included.
   */
  private fun onOpacityChanged(value: Int, fromUser: Boolean) {
    hudOpacity = (value / 100f).coerceIn(0.35f, 1.0f)
    alpha = hudOpacity
    if (fromUser) listener?.onOpacityChanged(hudOpacity)
  }

  /**
   * Clamps to 1..150. With fromButton false, it moves the slider, which also refreshes the buttons
   * through onSpeedChanged. The knob is redrawn because it may be showing the target speed.
   */
  fun setSpeed(value: Int, fromButton: Boolean = false) {
    speed = value.coerceIn(1, 150)
    if (!fromButton) {
      speedBar.progress = speed
      updateSpeedButtons()
    }
    speedReadout.text = "${speed} km/h"
    knob.invalidate()
  }

  /**
   * Preset taps are reported to the listener directly, because setSpeed alone never notifies.
   */
  private fun onPresetClick(preset: Int, view: View) {
    setSpeed(preset)
    listener?.onSpeedChanged(preset)
  }

  private fun makeButton(text: String, onClick: () -> Unit) = TextView(context).apply {
    this.text = text
    gravity = Gravity.CENTER
    setTextColor(textColor)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
    background = RippleDrawable(
      ColorStateList.valueOf(strokeColor),
      roundedBackground(buttonColor, dpToPx(10).toFloat(), stroke = strokeColor, strokeWidth = dpToPx(1)),
      null
    )
    setOnClickListener {
      onClick()
    }
  }

  private fun updateSpeedButtons() {
    for (i in SPEED_PRESETS.indices) {
      // A preset counts as active within 1 km/h, so a speed of 41 still highlights the 40 button.
      val active = abs(speed - SPEED_PRESETS[i]) <= 1
      speedButtons[i].background = roundedBackground(
        if (active) accentColor else buttonColor,
        dpToPx(8).toFloat(),
        stroke = if (active) accentColor else strokeColor,
        strokeWidth = dpToPx(1)
      )
      speedButtons[i].setTextColor(if (active) Color.WHITE else textColor)
    }
  }

  private fun makeSeekBar(min: Int, max: Int, value: Int, onChange: (Int, Boolean) -> Unit) = SeekBar(context).apply {
    // The minimum is set on the bar only from API 26 on. On older versions, SeekBarListener still
    // clamps reported values up to min.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) this.min = min
    this.max = max
    progress = value.coerceIn(min, max)
    val tint = ColorStateList.valueOf(accentColor)
    progressTintList = tint
    thumbTintList = tint
    splitTrack = false
    // The listener is attached after the initial progress is set, so building the bar never fires
    // onChange.
    setOnSeekBarChangeListener(SeekBarListener(min, max, onChange, this@apply))
  }

  /**
   * Pivot (0,0) makes the HUD grow and shrink from its top-left corner. View scaling changes only
   * how it is drawn, not its laid-out size.
   */
  private fun applyScale() {
    scaleX = hudScale
    scaleY = hudScale
    pivotX = 0f
    pivotY = 0f
  }

  private fun roundedBackground(color: Int, radius: Float, stroke: Int? = null, strokeWidth: Int = 0) = GradientDrawable().apply {
    setColor(color)
    cornerRadius = radius
    if (stroke != null) setStroke(strokeWidth, stroke)
  }

  /**
   * Rounds to the nearest pixel, for example 12dp at density 2.625 gives 31.5 + 0.5, which becomes
   * 32.
   */
  private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

  /**
   * Uses the first configured locale. Chinese is shown as Traditional when the script is Hant or
   * the region is TW, HK or MO, so zh-TW gets zhHant and plain zh gets zhHans. Any language other
   * than vi or zh falls back to English.
   */
  private fun localize(en: String, vi: String, zhHans: String, zhHant: String): String {
    val locale = resources.configuration.locales.get(0)
    val language = locale.language
    val region = locale.country.uppercase(Locale.ROOT)
    val script = locale.script
    return when {
        language == "vi" -> vi
        language == "zh" && (script.contains("Hant", true) || region in listOf("TW", "HK", "MO")) -> zhHant
        language == "zh" -> zhHans
        else -> en
    }
  }

  /**
   * The collapsed form of the HUD. A short tap expands the panel, and a drag beyond the touch slop
   * moves the window.
   */
  private inner class SpeedKnobView(ctx: Context) : View(ctx) {
    private val touchSlop = ViewConfiguration.get(ctx).scaledTouchSlop
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accentColor; style = Paint.Style.FILL }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = dpToPx(2).toFloat() }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); textSize = dpToPx(11).toFloat() }
    private var startX = 0f
    private var startY = 0f
    private var dragging = false

    override fun onDraw(canvas: Canvas) {
      val cx = width / 2f
      val cy = height / 2f
      canvas.drawCircle(cx, cy, cx - dpToPx(1), fillPaint)
      canvas.drawCircle(cx, cy - dpToPx(4), dpToPx(10).toFloat(), ringPaint)
      // Shows the live speed while moving and the target speed when the live speed is 0.
      canvas.drawText((if (liveSpeed > 0) liveSpeed else speed).toString(), cx, cy + dpToPx(16), textPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          startX = event.rawX
          startY = event.rawY
          dragging = false
        }
        MotionEvent.ACTION_MOVE -> {
          val dx = event.rawX - startX
          val dy = event.rawY - startY
          // Movement under the system touch slop still counts as a tap. Once exceeded, the gesture
          // stays a drag until the next DOWN.
          if (!dragging && hypot(dx, dy) > touchSlop) dragging = true
          if (dragging) {
            // Before the slop is crossed the start point is not reset, so the first move sends the
            // whole offset from the touch-down point.
            listener?.onMove(dx.toInt(), dy.toInt())
            startX = event.rawX
            startY = event.rawY
          }
        }
        MotionEvent.ACTION_UP -> {
          // Uses the notifying setCollapsed, so the listener learns the panel was reopened.
          if (!dragging) setCollapsed(false)
        }
        else -> return super.onTouchEvent(event)
      }
      return true
    }
  }

  /**
   * Reports the touch position relative to the pad centre as a joystick vector, clamped to a
   * circle, and springs back to centre on release or cancel.
   */
  private inner class JoystickPad(ctx: Context) : View(ctx) {
    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = buttonColor; style = Paint.Style.FILL }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = strokeColor; style = Paint.Style.STROKE; strokeWidth = dpToPx(1).toFloat() }
    private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = strokeColor; strokeWidth = dpToPx(1).toFloat() }
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accentColor; style = Paint.Style.FILL }
    private val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = strokeColor; style = Paint.Style.STROKE; strokeWidth = dpToPx(1).toFloat() }
    private var knobX = 0f
    private var knobY = 0f

    init {
      val size = dpToPx(132)
      layoutParams = ViewGroup.LayoutParams(size, size)
    }

    override fun onDraw(canvas: Canvas) {
      val cx = width / 2f
      val cy = height / 2f
      val outer = width / 2f - dpToPx(1)
      canvas.drawCircle(cx, cy, outer, basePaint)
      canvas.drawCircle(cx, cy, outer, ringPaint)
      val inner = outer * 0.50f
      canvas.drawLine(cx - inner, cy, cx + inner, cy, crossPaint)
      canvas.drawLine(cx, cy - inner, cx, cy + inner, crossPaint)
      canvas.drawCircle(cx, cy, dpToPx(9).toFloat(), centerPaint)
      canvas.drawCircle(cx + knobX, cy + knobY, dpToPx(52) / 2f, knobPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
          parent.requestDisallowInterceptTouchEvent(true)
          val cx = width / 2f
          val cy = height / 2f
          // The knob's centre may travel 40dp from the pad centre, which is half of the pad size
          // minus the knob size. At density 2 that is (264 - 104) / 2 = 80px.
          val maxOffset = (dpToPx(132) - dpToPx(52)).toFloat() / 2f
          var dx = event.x - cx
          var dy = event.y - cy
          val dist = hypot(dx, dy)
          // Scales the vector back onto the circle edge, keeping its direction. A touch 160px
          // right of centre becomes 80px, and the dist > 0 check guards the division.
          if (dist > maxOffset && dist > 0f) { dx = dx * maxOffset / dist; dy = dy * maxOffset / dist }
          knobX = dx; knobY = dy
          // Normalized output: the example above sends (1, 0), and a touch 40px right sends (0.5,
          // 0).
          listener?.onJoystick(dx / maxOffset, dy / maxOffset)
          invalidate()
        }
        // Sending (0, 0) on release or cancel tells the listener to stop joystick motion, even
        // when the gesture is interrupted.
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          knobX = 0f; knobY = 0f
          listener?.onJoystick(0f, 0f)
          invalidate()
        }
        else -> return true
      }
      return true
    }
  }

  companion object {
    const val PADDING_DP = 8
    /**
     * Values must lie within 1..150, the slider range.
     */
    private val SPEED_PRESETS = intArrayOf(5, 15, 40, 80, 120)
  }
}
