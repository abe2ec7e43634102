// Alias: KProperty0<*> under its short name.
package e9

typealias m_2 = kotlin.reflect.KProperty0<*>
