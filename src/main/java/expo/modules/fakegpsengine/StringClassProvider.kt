package expo.modules.fakegpsengine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the nullable type of String on demand.
 */
object StringClassProvider : () -> KType {
    /**
     * The returned KType is marked nullable, so it differs from typeOf<String>().
     */
    override fun invoke(): KType = typeOf<String?>()
}
