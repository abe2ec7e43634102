/*
 * Returns the reflected Kotlin type of Double each time it is invoked.
 */
package expo.modules.fakegpsengine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NumberTypeProvider : () -> KType {
  override fun invoke(): KType {
    return typeOf<Double>()
  }
}
