/*
 * Adapts a SeekBar callback to a single (value, fromUser) function, so screens can use a lambda
 * instead of three overrides.
 */
package expo.modules.fakegpsengine

import android.widget.SeekBar

/**
 * Forwards SeekBar progress, clamped to [min, max], to [onChange]; the end of a drag is reported as user input.
 */
internal class SeekBarListener(
  private val min: Int,
  private val max: Int,
  private val onChange: (value: Int, fromUser: Boolean) -> Unit,
  private val bar: SeekBar,
) : SeekBar.OnSeekBarChangeListener {
  override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    onChange(progress.coerceIn(min, max), fromUser)
  }

  override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

  /**
   * A completed drag sends the final value once more as user input. A listener can therefore
   * receive the same value twice.
   */
  override fun onStopTrackingTouch(seekBar: SeekBar) {
    onChange(bar.progress.coerceIn(min, max), true)
  }
}
