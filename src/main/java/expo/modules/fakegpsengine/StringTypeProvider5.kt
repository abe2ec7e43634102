/*
 * Returns the reflected Kotlin type of String each time it is invoked.
 */
package expo.modules.fakegpsengine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider5 : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
