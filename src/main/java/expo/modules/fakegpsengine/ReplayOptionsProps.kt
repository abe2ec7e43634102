/*
 * Holds the props for a Compose replay options view: theme colours, a name and a map of label
 * strings.
 */
package expo.modules.fakegpsengine

import expo.modules.kotlin.views.ComposeProps

/**
 * Any prop left unset keeps its default, so labels starts as an empty map and no key is found in
 * it until labels are passed.
 */
data class ReplayOptionsProps(
    val color: String = "#ECECEE",
    val colorSecondary: String = "#9BA1A6",
    val accent: String = "#99C7A5",
    val accentText: String = "#11181C",
    val backgroundElement: String = "#242426",
    val backgroundSelected: String = "#2B2B2B",
    val name: String = "",
    val labels: Map<String, String> = emptyMap(),
) : ComposeProps
