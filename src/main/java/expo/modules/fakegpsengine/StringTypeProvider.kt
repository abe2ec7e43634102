/*
 * Supplies the reflected Kotlin type of String as a KType whenever invoked.
 */
package expo.modules.fakegpsengine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
