package app.diagnostics

import J0.x0_2

/**
 * Color theme of the HUD.
 */
internal data class HudTheme(
    val color: x0_2,
    val colorSecondary: x0_2,
    val accent: x0_2,
    val accentText: x0_2,
    val danger: x0_2,
    val backgroundSelected: x0_2,
)
