/*
 * Supplies the reflected Kotlin type of Boolean as a KType whenever invoked.
 */
package expo.modules.fakegpsengine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object BooleanTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
