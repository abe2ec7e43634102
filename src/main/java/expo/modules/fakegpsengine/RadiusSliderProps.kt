/*
 * Holds the props for a Compose radius slider view, with default colours and a range of 1 to 50 in
 * steps of 1.
 */
package expo.modules.fakegpsengine

import expo.modules.kotlin.views.ComposeProps

/**
 * Any prop left unset keeps its default here, and the default value of 5.0 lies inside min and
 * max.
 */
data class RadiusSliderProps(
    val color: String = "#ECECEE",
    val colorSecondary: String = "#9BA1A6",
    val backgroundSelected: String = "#2B2B2B",
    val value: Double = 5.0,
    val min: Double = 1.0,
    val max: Double = 50.0,
    val step: Double = 1.0,
    val unit: String = "m",
    val label: String = "",
) : ComposeProps
