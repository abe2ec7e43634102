/*
 * Supplies the reflected Kotlin type of DoubleArray as a KType whenever invoked.
 */
package expo.modules.fakegpsengine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object DoubleArrayTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<DoubleArray>()
}
