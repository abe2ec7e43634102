/*
 * Holds the settings and state that a route-planning Compose view reads, implementing ComposeProps
 * so Expo modules can fill it; every field has a default value.
 */
package expo.modules.fakegpsengine

import expo.modules.kotlin.views.ComposeProps

/**
 * Colors are hex strings, and borderColor uses an eight-digit form while the rest use six. Points
 * come as one JSON string whose default is an empty array, not as a typed list.
 */
data class RoutePlanProps(
    val color: String = "#ECECEE",
    val colorSecondary: String = "#9BA1A6",
    val borderColor: String = "#FFFFFF22",
    val accent: String = "#99C7A5",
    val accentText: String = "#11181C",
    val accentOnSurface: String = "#99C7A5",
    val danger: String = "#FF453A",
    val backgroundSelected: String = "#2B2B2B",
    val backgroundElement: String = "#242426",
    val collapsed: Boolean = false,
    val editing: Boolean = false,
    val editingLabel: String = "",
    val editingTitle: String = "",
    val editingCoord: String = "",
    val editingRole: String = "waypoint",
    val distanceKm: Double = 0.0,
    val durationMin: Int = 0,
    val targetSpeedKmh: Int = 40,
    val status: String = "idle",
    val summary: String = "",
    val canStart: Boolean = false,
    val isRouteSaved: Boolean = false,
    val redLights: Boolean = true,
    val autoDecel: Boolean = true,
    val pointsJson: String = "[]",
    val labels: Map<String, String> = emptyMap(),
) : ComposeProps
