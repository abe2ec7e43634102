// Alias: kotlinx.coroutines.CoroutineScope under its short name.
package ta

typealias M_2 = kotlinx.coroutines.CoroutineScope
