/*
 * Supplies the reflected type of a String-keyed map with nullable values as a KType.
 */
package expo.modules.fakegpsengine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object MapTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<Map<String, Any?>>()
}
