/*
 * Returns, on each call, the reflected KType of String.
 */
package expo.modules.fakegpsengine

import kotlin.reflect.KType

class StringTypeProvider4 : () -> Any? {
    override operator fun invoke(): KType = kotlin.reflect.typeOf<String>()
}
