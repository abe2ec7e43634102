/*
 * Renders the route-plan panel in Jetpack Compose from one RoutePlanProps snapshot. The header
 * shows the status and totals. When expanded, the panel adds an optional editing card, draggable
 * point rows, swap and save tiles, speed and option chips, and action buttons that depend on the
 * status. Apart from the drag state, the panel keeps no plan state of its own: every tap goes out
 * through a callback, and the change appears only when new props arrive. Point order is parsed
 * from pointsJson into a state list that PlanReorderHandler changes during a drag; the list is
 * rebuilt whenever pointsJson changes. Colours and labels fall back to fixed values when the props
 * omit them.
 */
package ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.diagnostics.HudTheme
import app.diagnostics.OffsetAnimationLambda
import app.diagnostics.PlanPoint
import app.diagnostics.PlanReorderHandler
import app.diagnostics.R
import app.diagnostics.SettleAnimationLambda
import app.diagnostics.parseColorOr
import c0.j9_2
import expo.modules.fakegpsengine.RoutePlanProps
import org.json.JSONArray
import java.util.Locale

// Every point row has this fixed height, which is also how far a drag must go to move a row one slot.
private val RowHeight = 52.dp

// How a released row slides back into its slot.
private val SettleSpec = j9_2 { tween(180) }

/**
 * Draws the panel for one props snapshot. The callbacks typed () -> Any? are called only for their
 * effect, and their results are ignored.
 */
@Composable
fun drawRoutePlanContent(
    routePlan: RoutePlanProps,
    onToggle: () -> Any?,
    onStart: () -> Any?,
    onCancel: () -> Any?,
    onSwap: () -> Any?,
    onRetry: () -> Any?,
    onEdit: (String) -> Unit,
    onRemove: (String) -> Unit,
    onReorder: (Int, Int) -> Unit,
    onSpeedChange: (Int) -> Unit,
    onChipToggle: (String, Boolean) -> Unit,
    onSaveRoute: () -> Any?,
    onUnsaveRoute: () -> Any?,
    onFinishNow: () -> Any?,
) {
    // Fallbacks are ARGB longs, so 0x22FFFFFF is white at alpha 0x22/0xFF, about 13%.
    val theme = HudTheme(
        color = parseColorOr(routePlan.color, 0xFFECECEEL),
        colorSecondary = parseColorOr(routePlan.colorSecondary, 0xFF9BA1A6L),
        accent = parseColorOr(routePlan.accent, 0xFF99C7A5L),
        accentText = parseColorOr(routePlan.accentText, 0xFF11181CL),
        danger = parseColorOr(routePlan.danger, 0xFFFF453AL),
        backgroundSelected = parseColorOr(routePlan.backgroundSelected, 0xFF2B2B2BL),
    )
    // Used only for the border of the editing card.
    val borderColor = parseColorOr(routePlan.borderColor, 0x22FFFFFFL)
    // Used only for the role line in the editing card.
    val accentOnSurface = parseColorOr(routePlan.accentOnSurface, 0xFF99C7A5L)
    // Every PointRow gets this same background.
    val rowBackground = parseColorOr(routePlan.backgroundElement, 0xFF242426L)
    // Label lookups fall back to the literal after ?:. The status line instead falls back to the
    // raw status string, so status "running" with no "running" label shows "running".
    val labels = routePlan.labels

    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        // Header: status, summary, distance and duration, and the collapse toggle.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) takes the width left after the 38dp toggle, so a long summary is
            // ellipsized instead of pushing the toggle off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(labels[routePlan.status] ?: routePlan.status, color = theme.colorSecondary, fontSize = 12.sp)
                // An empty summary is skipped, so the header becomes one line shorter.
                if (routePlan.summary.isNotEmpty()) {
                    Text(routePlan.summary, color = theme.color, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Locale.US keeps a dot as the decimal separator on every device. For example,
                // distanceKm 12.34 and durationMin 27 give "12.3 km · 27" followed by the "min"
                // label.
                Text(
                    String.format(Locale.US, "%.1f km · %d %s", routePlan.distanceKm, routePlan.durationMin, labels["min"] ?: "phút"),
                    color = theme.colorSecondary,
                    fontSize = 13.sp,
                )
            }
            // A tap only calls onToggle. The chevron and the content below change only once props
            // arrive with collapsed flipped.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(theme.backgroundSelected, CircleShape)
                    .clickable { onToggle() },
                contentAlignment = Alignment.Center,
            ) {
                // When collapsed, the chevron points up, toward expanding.
                Icon(
                    painterResource(if (routePlan.collapsed) R.drawable.ic_chevron_up else R.drawable.ic_chevron_down),
                    contentDescription = if (routePlan.collapsed) (labels["expand"] ?: "Mở rộng") else (labels["collapse"] ?: "Thu gọn"),
                    tint = theme.color,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
        // Everything below the header shows only while expanded.
        if (!routePlan.collapsed) {
            if (routePlan.editing) {
                // The editing card shows the label, title, coordinate and role of the point being
                // edited.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp)
                        .border(1.dp, borderColor, RoundedCornerShape(12.dp))
                        .padding(12.dp),
                ) {
                    Text("${labels["editing"] ?: "Đang sửa"} ${routePlan.editingLabel}", color = theme.colorSecondary, fontSize = 12.sp)
                    Text(routePlan.editingTitle, color = theme.color, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(routePlan.editingCoord, color = theme.colorSecondary, fontSize = 12.5.sp)
                    // The role label key is "role_" plus the role, so role "start" looks up
                    // "role_start".
                    Text(labels["role_" + routePlan.editingRole] ?: routePlan.editingRole, color = accentOnSurface, fontSize = 12.sp)
                }
            }

            // Points in their current order. A drag moves the id within order at once and reports the
            // move on release; new pointsJson starts from its own order again.
            val points = remember(routePlan.pointsJson) { parsePoints(routePlan.pointsJson) }
            // order is keyed on points, which is keyed on pointsJson. New JSON therefore rebuilds
            // order and drops any local moves, while the same JSON keeps them.
            val order = remember(points) { mutableStateListOf<String>().apply { addAll(points.map { it.id }) } }
            // These three states are shared by every row's handler. They start as null, 0 and -1
            // and are changed only through PlanReorderHandler.
            val draggingId = remember { mutableStateOf<String?>(null) }
            val dragOffset = remember { mutableStateOf(0f) }
            val dragIndex = remember { mutableStateOf(-1) }
            // RowHeight in pixels for the current density. For example, 52dp at density 2.0 is
            // 104px.
            val threshold = with(LocalDensity.current) { RowHeight.toPx() }
            Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                // The loop reads the state list, so any move in order recomposes the column in the
                // new order.
                for (id in order) {
                    // key(id) ties each row's remembered Animatable and handler to its point
                    // rather than to its slot, so they move with the point.
                    key(id) {
                        // order is built from this same points list, so every id in it has a
                        // match.
                        val point = points.first { it.id == id }
                        // The handler is rebuilt only when id, the order list instance, onReorder
                        // or threshold changes. The order instance itself changes only with
                        // points.
                        val handler = remember(id, order, onReorder, threshold) {
                            PlanReorderHandler(id, order, draggingId, dragOffset, dragIndex, onReorder, threshold)
                        }
                        // Only the dragged row gets the live offset; every other row gets 0.
                        val dragging = draggingId.value == id
                        PointRow(point, theme, rowBackground, labels, dragging, if (dragging) dragOffset.value else 0f, handler, onEdit, onRemove)
                    }
                }
            }

            // Swap the ends of the route, and save or unsave it.
            Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A tap only calls onSwap. The reversed order arrives later as new pointsJson.
                Box(
                    modifier = Modifier
                        .height(46.dp)
                        .background(theme.backgroundSelected, RoundedCornerShape(12.dp))
                        .clickable { onSwap() }
                        .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(labels["swap"] ?: "Đảo chiều", color = theme.color, fontSize = 14.sp)
                }
                // Save tile: filled heart when the route is saved; a tap saves or unsaves it.
                Box(
                    modifier = Modifier
                        .size(width = 52.dp, height = 46.dp)
                        .background(theme.backgroundSelected, RoundedCornerShape(12.dp))
                        .clickable { if (routePlan.isRouteSaved) onUnsaveRoute() else onSaveRoute() },
                    contentAlignment = Alignment.Center,
                ) {
                    // The heart is red (danger) when the route is saved and grey otherwise.
                    Icon(
                        painterResource(if (routePlan.isRouteSaved) R.drawable.ic_favorite_filled_24 else R.drawable.ic_favorite_border_24),
                        contentDescription = if (routePlan.isRouteSaved) (labels["saved"] ?: "Đã lưu") else (labels["save"] ?: "Lưu"),
                        tint = if (routePlan.isRouteSaved) theme.danger else theme.colorSecondary,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }

            // Target speed: whole-number presets 10 km/h either side of the current target.
            Text(labels["speed"] ?: "Tốc độ", color = theme.colorSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
            Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // For target 30 the chips are 20, 30 and 40. For target 5 they are 5 and 15. For
                // target 0 only 10 is left, and no chip is selected.
                for (speed in listOf(routePlan.targetSpeedKmh - 10, routePlan.targetSpeedKmh, routePlan.targetSpeedKmh + 10).filter { it > 0 }) {
                    // Only the middle preset can be selected, because it equals the target
                    // exactly.
                    val selected = speed == routePlan.targetSpeedKmh
                    // selectable still calls onSpeedChange when the chip that is already selected
                    // is tapped again.
                    Chip("$speed km/h", selected, theme, Modifier.selectable(selected) { onSpeedChange(speed) })
                }
            }

            // Driving options; a tap asks for the opposite of the current value.
            Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // toggleable passes the new value, so a tap while redLights is true calls
                // onChipToggle("redLights", false).
                Chip(labels["redLights"] ?: "Dừng đèn đỏ", routePlan.redLights, theme, Modifier.toggleable(routePlan.redLights) { onChipToggle("redLights", it) })
                Chip(labels["autoDecel"] ?: "Tự giảm tốc", routePlan.autoDecel, theme, Modifier.toggleable(routePlan.autoDecel) { onChipToggle("autoDecel", it) })
            }

            // Actions. Which ones show follows status: "running" offers cancel and finish now, "error"
            // offers retry, and any other status (idle, ready, ...) offers start, enabled only by canStart.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Matched against the raw status string, not its label.
                when (routePlan.status) {
                    "running" -> {
                        // Cancel uses the danger container with the normal text colour, setting it
                        // apart from finish.
                        ActionButton(labels["cancel"] ?: "Huỷ", theme.danger, theme.color, theme, Modifier.weight(1f), true) { onCancel() }
                        ActionButton(labels["finish"] ?: "Kết thúc", theme.accent, theme.accentText, theme, Modifier.weight(1f), true) { onFinishNow() }
                    }
                    "error" -> ActionButton(labels["retry"] ?: "Thử lại", theme.accent, theme.accentText, theme, Modifier.weight(1f), true) { onRetry() }
                    else -> ActionButton(labels["start"] ?: "Bắt đầu", theme.accent, theme.accentText, theme, Modifier.weight(1f), routePlan.canStart) { onStart() }
                }
            }
        }
    }
}

/**
 * One point row of fixed height RowHeight, with a drag handle, label badge, title, and edit and
 * remove icons.
 */
@Composable
private fun PointRow(
    point: PlanPoint,
    theme: HudTheme,
    background: Color,
    labels: Map<String, String>,
    dragging: Boolean,
    dragOffset: Float,
    handler: PlanReorderHandler,
    onEdit: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    // While dragged the row jumps to the finger's offset; once released it slides back to 0.
    val offset = remember { Animatable(0f) }
    // The effect restarts on every change of dragging or dragOffset, cancelling the previous run.
    // During a drag, each new offset replaces the last one; on release, the SettleSpec tween of
    // 180 ms runs toward 0.
    LaunchedEffect(dragging, dragOffset) {
        if (dragging) OffsetAnimationLambda(offset, floatArrayOf(dragOffset))(this)
        else SettleAnimationLambda(offset, 0f, SettleSpec)(this)
    }
    // zIndex 1 draws the dragged row over the rows it crosses. graphicsLayer moves only the
    // drawing, so layout slots stay put until order changes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(RowHeight)
            .zIndex(if (dragging) 1f else 0f)
            .graphicsLayer { translationY = offset.value }
            .padding(vertical = 4.dp)
            .background(background, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this icon takes pointer input, so drags start only at the handle. Passing handler
        // as the key restarts the gesture when the handler is rebuilt. The test tag has the form
        // "handle:<id>".
        Icon(
            Icons.Default.Menu,
            contentDescription = labels["reorder"] ?: "Sắp xếp",
            tint = theme.colorSecondary,
            modifier = Modifier.testTag("handle:${point.id}").size(24.dp).pointerInput(handler, handler),
        )
        // Label badge: start in accent, end in danger, any other role plain.
        val badge = when (point.role) {
            "start" -> theme.accent
            "end" -> theme.danger
            else -> theme.backgroundSelected
        }
        Box(modifier = Modifier.size(24.dp).background(badge, CircleShape), contentAlignment = Alignment.Center) {
            // The start badge sits on accent, so its text uses accentText; every other badge uses
            // the normal colour.
            Text(point.label, color = if (point.role == "start") theme.accentText else theme.color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        // weight(1f) lets the title fill the space between the badge and the icons, and it is
        // ellipsized when too long.
        Text(point.title, color = theme.color, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // clickable comes before the inner padding, so the whole 32dp square responds to taps.
        Icon(
            Icons.Default.Edit,
            contentDescription = labels["edit"] ?: "Sửa",
            tint = theme.colorSecondary,
            modifier = Modifier.size(32.dp).clickable { onEdit(point.id) }.padding(6.dp),
        )
        Icon(
            Icons.Default.Delete,
            contentDescription = labels["remove"] ?: "Xoá",
            tint = theme.danger,
            modifier = Modifier.size(32.dp).clickable { onRemove(point.id) }.padding(6.dp),
        )
    }
}

/**
 * A rounded pill whose colours swap between accent and backgroundSelected according to on.
 */
@Composable
private fun Chip(text: String, on: Boolean, theme: HudTheme, modifier: Modifier) {
    // The caller's modifier comes first, so its click or selection semantics cover the whole chip,
    // padding included.
    Box(
        modifier = modifier
            .background(if (on) theme.accent else theme.backgroundSelected, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(text, color = if (on) theme.accentText else theme.color, fontSize = 13.sp)
    }
}

/**
 * Material button with the given colours. When disabled, it falls back to backgroundSelected with
 * colorSecondary text.
 */
@Composable
private fun ActionButton(
    text: String,
    container: Color,
    content: Color,
    theme: HudTheme,
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content,
            disabledContainerColor = theme.backgroundSelected,
            disabledContentColor = theme.colorSecondary,
        ),
    ) {
        Text(text, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    }
}

/** Reads a JSON array of {id, label, role, title}; malformed JSON gives no points at all. */
private fun parsePoints(json: String): List<PlanPoint> = runCatching {
    // Any failure, such as bad JSON or an element that is not an object, yields an empty list
    // rather than a partial one.
    val array = JSONArray(json)
    List(array.length()) { i ->
        val o = array.getJSONObject(i)
        // optString turns a missing field into an empty string, so a point without an id still
        // gets one, and it is empty.
        PlanPoint(o.optString("id"), o.optString("label"), o.optString("role"), o.optString("title"))
    }
}.getOrDefault(emptyList())

/** Explicit-composer form, for callers that already hold a Composer. */
@JvmName("drawRoutePlanContentExplicit")
fun drawRoutePlanContent(
    routePlan: RoutePlanProps,
    onToggle: () -> Any?,
    onStart: () -> Any?,
    onCancel: () -> Any?,
    onSwap: () -> Any?,
    onRetry: () -> Any?,
    onEdit: (String) -> Unit,
    onRemove: (String) -> Unit,
    onReorder: (Int, Int) -> Unit,
    onSpeedChange: (Int) -> Unit,
    onChipToggle: (String, Boolean) -> Unit,
    onSaveRoute: () -> Any?,
    onUnsaveRoute: () -> Any?,
    onFinishNow: () -> Any?,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    // Wraps the composable overload in a lambda so that it can be invoked with an explicit
    // composer.
    val content: @Composable () -> Unit = {
        drawRoutePlanContent(routePlan, onToggle, onStart, onCancel, onSwap, onRetry, onEdit, onRemove, onReorder,
            onSpeedChange, onChipToggle, onSaveRoute, onUnsaveRoute, onFinishNow)
    }
    // The lambda is called in its (Composer, Int) function form with the given composer and
    // changed flags.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed)
}
