/*
 * Renders a labeled numeric control: a header row with the label and the current value plus unit,
 * above a row holding a step button on each side of a slider. It keeps no state of its own.
 * Everything is read from props, and changes are reported through two callbacks: onDelta gets a
 * signed step from the buttons, and onSet gets an absolute position from the slider. The caller
 * must feed the new value back through props for the display to move. Colors are parsed from hex
 * strings in props, each falling back to a fixed default when parsing fails.
 */
package app.diagnostics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import expo.modules.fakegpsengine.RadiusSliderProps

import kotlin.math.roundToInt

@Composable
internal fun RadiusSlider(
    props: RadiusSliderProps,
    onDelta: (Double) -> Unit,
    onSet: (Double) -> Unit,
) {
    val primary = parseColorOrDefault(props.color, 0xFFECECEE)
    val secondary = parseColorOrDefault(props.colorSecondary, 0xFF9BA1A6)
    val buttonBg = parseColorOrDefault(props.backgroundSelected, 0xFF2B2B2B)
    val value = props.value
    // A step of zero or below is replaced by 1.0, so the buttons never send a zero or reversed
    // delta; for example, step -5 yields deltas of -1.0 and +1.0.
    val step = if (props.step > 0) props.step else 1.0

    Column(Modifier.fillMaxWidth()) {
        // Label on the left, current value on the right
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = props.label,
                color = secondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
            )
            // Whole values are shown without a fraction, so 250.0 displays as 250 while 12.5 stays
            // 12.5; roundToInt is reached only when the fractional part is zero, so it cannot
            // alter the number.
            val number: Number = if (value % 1.0 == 0.0) value.roundToInt() else value
            Text(
                text = "$number ${props.unit}",
                color = primary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                style = TextStyle(fontFeatureSettings = "tnum"),
            )
        }

        // Decrease button, slider, increase button
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button before the slider sends -step and the one after it sends +step; neither
            // is clamped to min or max here, so bounding the result is the caller's job.
            StepButton(buttonBg, primary, R.drawable.ic_chevron_up) { onDelta(-step) }
            // The slider works in Float, and each drag position is widened back to Double for
            // onSet.
            Slider(
                value = value.toFloat(),
                onValueChange = { onSet(it.toDouble()) },
                modifier = Modifier.weight(1f),
                valueRange = props.min.toFloat()..props.max.toFloat(),
            )
            StepButton(buttonBg, primary, R.drawable.ic_chevron_down) { onDelta(step) }
        }
    }
}

/** Explicit-composer form, for callers that already hold a Composer. */
@JvmName("RadiusSliderExplicit")
internal fun RadiusSlider(
    props: RadiusSliderProps,
    onDelta: (Double) -> Unit,
    onSet: (Double) -> Unit,
    composer: Composer,
    changed: Int,
) {
    // The composable call is wrapped in a lambda, which is then cast to its two-argument function
    // form and invoked directly with the caller's composer and changed flags.
    val content: @Composable () -> Unit = { RadiusSlider(props, onDelta, onSet) }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * A 38 dp clickable circle filled with the background color, centering an 18 dp icon tinted with
 * tint; the icon has no content description.
 */
@Composable
private fun StepButton(
    background: Color,
    tint: Color,
    iconRes: Int,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(38.dp)
            .background(background, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = tint,
        )
    }
}

/**
 * The string is trimmed and parsed by the platform color parser; any exception during parsing
 * yields the default, read as an ARGB Long.
 */
private fun parseColorOrDefault(hex: String, default: Long): Color {
    return runCatching { Color(android.graphics.Color.parseColor(hex.trim())) }
        .getOrElse { Color(default) }
}
