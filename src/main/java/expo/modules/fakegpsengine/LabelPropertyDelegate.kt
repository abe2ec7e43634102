/*
 * Read-only property delegate. Each read records the property's name with the definition and
 * returns a t_2 pairing that name with body.
 */
package expo.modules.fakegpsengine

import expo.modules.kotlin.views.j_2
import expo.modules.kotlin.views.t_2

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class LabelPropertyDelegate<ViewType, PropType : Any>(
  private val definition: j_2,
  private val body: (ViewType) -> PropType?
) : ReadOnlyProperty<Any?, t_2> {
  override fun getValue(
    thisRef: Any?,
    property: KProperty<*>
  ): t_2 {
    // Repeats on every read, so the same name is added once per access.
    definition.g().add(property.name)
    return t_2(property.name, body)
  }
}
