/*
 * Returns the reflected type of a String-keyed map with nullable values.
 */
package expo.modules.fakegpsengine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MapTypeProvider4 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Map<String, Any?>>()
  }
}
