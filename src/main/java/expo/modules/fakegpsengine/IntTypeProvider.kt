/*
 * Supplies the reflected Kotlin type of Int as a KType whenever invoked.
 */
package expo.modules.fakegpsengine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object IntTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
