/*
 * Draws the replay options sheet in Compose. It has a title row with the recording's name and a
 * close button, a row of mode choices, a row of speed choices and a start button. Colours come
 * from hex props with fixed fallbacks, and texts come from the labels map with built-in defaults.
 * The mode and speed picks live in remembered state inside the composable and leave it only
 * through onStart, as a mode id and a whole multiplier. onClose fires only from the close button.
 * A second overload runs the same content against a Composer the caller already holds.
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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import expo.modules.fakegpsengine.ReplayOptionsProps

// Mode ids sent with start: play the recording once, or loop it until stopped.
private val Modes = listOf("once", "loop")

// Whole-number playback speed multipliers.
private val Speeds = listOf(1, 2, 4)

@Composable
fun ReplayOptionsContent(
    props: ReplayOptionsProps,
    onClose: () -> Unit,
    onStart: (String, Int) -> Unit,
) {
    // A colour that fails to parse falls back to these ARGB defaults.
    val textPrimary = parseColorOr(props.color, 0xFFECECEEL)
    val textSecondary = parseColorOr(props.colorSecondary, 0xFF9BA1A6L)
    val accent = parseColorOr(props.accent, 0xFF99C7A5L)
    val accentText = parseColorOr(props.accentText, 0xFF11181CL)
    val element = parseColorOr(props.backgroundElement, 0xFF242426L)
    val selectedBg = parseColorOr(props.backgroundSelected, 0xFF2B2B2BL)
    val labels = props.labels
    // The choice starts at the first mode and 1x, and lives only as long as the sheet.
    val mode = remember { mutableStateOf(Modes[0]) }
    // The Int state stores the multiplier unboxed. Both picks reset to once and 1x whenever the
    // sheet leaves composition and comes back.
    val speed = remember { mutableIntStateOf(Speeds[0]) }

    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp)) {
        // Title with the recording's name, and the close button.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width left after the 38 dp close button, so
            // a long name is cut with an ellipsis instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(labels["title"] ?: "Phát lại", color = textSecondary, fontSize = 12.5.sp)
                Text(props.name, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The whole 38 dp circle, in the selected-background colour, is the click target for
            // onClose.
            Box(
                modifier = Modifier.size(38.dp).background(selectedBg, CircleShape).clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Close, contentDescription = labels["close"] ?: "Đóng", tint = textPrimary, modifier = Modifier.size(18.dp))
            }
        }

        // Section headers use the secondary colour, and their top padding separates them from the
        // row above.
        Text(labels["mode"] ?: "Chế độ", color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 14.dp))
        Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (id in Modes) {
                // A label keyed by the mode id wins. Without one, "loop" gets its own default text
                // and every other id falls back to the single-run default.
                val text = labels[id] ?: if (id == "loop") "Lặp lại" else "Một lần"
                Choice(text, mode.value == id, accent, accentText, element, textPrimary) { mode.value = id }
            }
        }

        Text(labels["speed"] ?: "Tốc độ", color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
        Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (value in Speeds) {
                // The shown text is the multiplier with an x suffix, for example 4 becomes "4x".
                // The tap stores the plain Int, and that Int is what onStart later receives.
                Choice("${value}x", speed.intValue == value, accent, accentText, element, textPrimary) { speed.intValue = value }
            }
        }

        // Sends whatever is selected at tap time. If nothing was tapped, that is ("once", 1).
        Button(
            onClick = { onStart(mode.value, speed.intValue) },
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = accentText),
        ) {
            Text(labels["start"] ?: "Bắt đầu", fontWeight = FontWeight.Bold, fontSize = 15.5.sp)
        }
    }
}

/**
 * One pill-shaped option. The selected one takes the accent background and accent text colour, and
 * the others take the element background and primary text colour.
 */
@Composable
private fun Choice(
    text: String,
    selected: Boolean,
    accent: Color,
    accentText: Color,
    background: Color,
    textColor: Color,
    onClick: () -> Unit,
) {
    // selectable adds click handling and a selected state for accessibility. background comes
    // before padding, so the colour fills the padded area too.
    Box(
        modifier = Modifier
            .selectable(selected, onClick = onClick)
            .background(if (selected) accent else background, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) {
        Text(text, color = if (selected) accentText else textColor, fontSize = 13.5.sp)
    }
}

/** Explicit-composer form, for callers that already hold a Composer. */
@JvmName("ReplayOptionsContentExplicit")
fun ReplayOptionsContent(
    props: ReplayOptionsProps,
    onClose: () -> Unit,
    onStart: (String, Int) -> Unit,
    composer: Composer,
    changed: Int,
) {
    // Wraps the composable call in a composable lambda, then invokes it with the caller's composer
    // and changed flags through an unchecked cast to the (Composer, Int) form.
    val content: @Composable () -> Unit = { ReplayOptionsContent(props, onClose, onStart) }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed)
}
