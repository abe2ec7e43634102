// Alias: Compose Color under its short name.
package J0

typealias x0_2 = androidx.compose.ui.graphics.Color
