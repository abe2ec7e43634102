// Stand-in (Expo host): Compose view props marker, a view's definition builder, a named view
// event, and the scope a Compose view's content runs in, which sends events to JS.
package expo.modules.kotlin.views

import records.PayloadField
import records.PayloadRecord
import kotlin.reflect.KProperty

interface ComposeProps

open class j_2 {
    private val eventNames = mutableListOf<String>()
    /** The view's event names, as its event delegates register them. */
    fun g(): MutableList<String> = eventNames
}

class t_2(val name: String, val body: Function1<*, *>) {
    fun c(thisRef: Any?, property: KProperty<*>): t_2 = this
}

class Q_2(private val emit: (String, Map<String, Any?>) -> Unit) {
    /** Sends [event] to JS: a record as an object of its fields, Unit as {}, any other value as {value}. */
    fun n(event: t_2, payload: Any?) {
        emit(event.name, toJs(payload))
    }

    companion object {
        fun toJs(payload: Any?): Map<String, Any?> = when (payload) {
            Unit -> emptyMap()
            is PayloadRecord -> payload.javaClass.declaredFields
                .filter { it.isAnnotationPresent(PayloadField::class.java) }
                .associate { it.isAccessible = true; it.name to it.get(payload) }
            else -> mapOf("value" to payload)
        }
    }
}
