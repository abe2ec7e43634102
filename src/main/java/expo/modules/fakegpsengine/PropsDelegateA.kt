package expo.modules.fakegpsengine

import expo.modules.kotlin.views.j_2
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Records the delegated property's name in [builder] and returns a prop bound to [block].
 */
class PropsDelegateA(
  private val builder: j_2,
  private val block: Function1<*, *>
) : ReadOnlyProperty<Any?, expo.modules.kotlin.views.t_2> {
  /**
   * Runs on every read of the property, so the name is added to g() once per access.
   */
  override fun getValue(thisRef: Any?, property: KProperty<*>): expo.modules.kotlin.views.t_2 {
    builder.g().add(property.name)
    return expo.modules.kotlin.views.t_2(property.name, block)
  }
}
