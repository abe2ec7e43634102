package app.diagnostics

import androidx.compose.ui.graphics.Color

/**
 * Color theme of the HUD.
 */
internal data class HudTheme(
    val color: Color,
    val colorSecondary: Color,
    val accent: Color,
    val accentText: Color,
    val danger: Color,
    val backgroundSelected: Color,
)
