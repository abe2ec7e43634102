package expo.modules.fakegpsengine

import expo.modules.kotlin.views.ComposeProps

/**
 * Colours stay hex strings; labels override the built-in texts.
 */
data class MarkedPointSheetProps(
    val color: String = "#ECECEE",
    val colorSecondary: String = "#9BA1A6",
    val borderColor: String = "#FFFFFF22",
    val accent: String = "#99C7A5",
    val accentText: String = "#11181C",
    val danger: String = "#FF453A",
    val backgroundSelected: String = "#2B2B2B",
    val title: String = "",
    val subtitle: String = "",
    val coord: String = "",
    val showDirections: Boolean = true,
    val isFavorite: Boolean = false,
    val labels: Map<String, String> = emptyMap(),
) : ComposeProps
