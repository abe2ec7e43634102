package expo.modules.fakegpsengine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the type of Double on demand.
 */
object DoubleClassProviderH : () -> KType {
    /**
     * typeOf keeps the full KType, including nullability, which a plain KClass would lose.
     */
    override fun invoke(): KType = typeOf<Double>()
}
