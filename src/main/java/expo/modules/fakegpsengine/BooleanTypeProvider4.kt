/*
 * Returns the reflected Kotlin type of Boolean each time it is invoked.
 */
package expo.modules.fakegpsengine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanTypeProvider4 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Boolean>()
  }
}
