/*
 * Renders the bottom-sheet body for a marked map point: a drag-handle bar, the title, an optional
 * subtitle, the coordinate text, and an action row with an optional directions button and a
 * favorite toggle. Every color comes from a string in the props and is resolved through
 * parseColorOr, which falls back to a built-in ARGB value when the string cannot be parsed. Button
 * labels come from the props' labels map, with built-in text used when a key is missing. Taps are
 * only forwarded to the two callbacks, so favorite state changes appear only when the caller
 * supplies new props.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import expo.modules.fakegpsengine.MarkedPointSheetProps

@Composable
fun MarkedPointSheetContent(
    props: MarkedPointSheetProps,
    onDirections: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // Colors are re-parsed on every recomposition, so a bad string in the props keeps falling back
    // rather than failing.
    val textPrimary = parseColorOr(props.color, 0xFFECECEEL)
    val textSecondary = parseColorOr(props.colorSecondary, 0xFF9BA1A6L)
    val borderColor = parseColorOr(props.borderColor, 0x22FFFFFFL)
    val accent = parseColorOr(props.accent, 0xFF99C7A5L)
    val accentText = parseColorOr(props.accentText, 0xFF11181CL)
    val danger = parseColorOr(props.danger, 0xFFFF453AL)
    val buttonColor = parseColorOr(props.backgroundSelected, 0xFF2B2B2BL)
    // Only the keys "move", "saved" and "save" are read from this map.
    val labels = props.labels

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
    ) {
        // Drag handle.
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Purely visual: no drag or click handling is attached to the handle in this
            // composable.
            Box(
                modifier = Modifier
                    .size(width = 38.dp, height = 5.dp)
                    .background(textSecondary.copy(alpha = 0.35f), RoundedCornerShape(3.dp)),
            )
        }
        Text(props.title, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // When the subtitle is empty, its Text is not composed at all, so the coordinate line sits
        // directly under the title.
        if (props.subtitle.isNotEmpty()) {
            Text(props.subtitle, color = textSecondary, fontSize = 13.5.sp, lineHeight = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
        }
        Text(props.coord, color = textSecondary, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))

        // Action row: optional directions button and the save toggle.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) makes the button fill whatever row width the fixed 52dp save tile and the
            // 10dp gap leave. When the button is hidden, only the tile remains, placed at the
            // row's start.
            if (props.showDirections) {
                Button(
                    onClick = onDirections,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = accentText),
                ) {
                    // The icon has no description because the Text beside it already labels the
                    // button.
                    Icon(painterResource(R.drawable.material_ic_near_me_24dp), contentDescription = null, modifier = Modifier.size(17.dp))
                    Text(labels["move"] ?: "Di chuyển", fontWeight = FontWeight.Bold, fontSize = 15.5.sp, modifier = Modifier.padding(start = 8.dp))
                }
            }
            // Save tile: filled heart when the point is a favorite.
            Box(
                modifier = Modifier
                    .size(width = 52.dp, height = 46.dp)
                    .background(buttonColor, RoundedCornerShape(12.dp))
                    .clickable(onClick = onToggleFavorite),
                contentAlignment = Alignment.Center,
            ) {
                // Icon shape, tint and description all follow isFavorite. The tile has no visible
                // text, so the description is what announces the current saved state.
                Icon(
                    painterResource(
                        if (props.isFavorite) R.drawable.ic_favorite_filled_24 else R.drawable.ic_favorite_border_24,
                    ),
                    contentDescription = if (props.isFavorite) (labels["saved"] ?: "Đã lưu") else (labels["save"] ?: "Lưu"),
                    tint = if (props.isFavorite) danger else textSecondary,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}

/**
 * Trims the string and parses it with android.graphics.Color.parseColor. runCatching turns any
 * rejection, such as a blank string or an unknown name, into Color(fallback); " #FF0000 " parses
 * after trimming.
 */
internal fun parseColorOr(colorString: String, fallback: Long): Color {
    return runCatching { Color(android.graphics.Color.parseColor(colorString.trim())) }.getOrDefault(Color(fallback))
}

/** Explicit-composer form, for callers that already hold a Composer. */
@JvmName("MarkedPointSheetContentExplicit")
fun MarkedPointSheetContent(
    props: MarkedPointSheetProps,
    onDirections: () -> Unit,
    onToggleFavorite: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    // Wraps the three-argument overload in a composable lambda and invokes it with the caller's
    // composer and change flags.
    val content: @Composable () -> Unit = { MarkedPointSheetContent(props, onDirections, onToggleFavorite) }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed)
}
