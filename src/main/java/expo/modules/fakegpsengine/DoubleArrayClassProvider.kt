package expo.modules.fakegpsengine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the type of DoubleArray on demand.
 */
object DoubleArrayClassProvider : () -> KType {
    /**
     * typeOf keeps the full KType, including nullability, which a plain KClass would lose.
     */
    override fun invoke(): KType = typeOf<DoubleArray>()
}
