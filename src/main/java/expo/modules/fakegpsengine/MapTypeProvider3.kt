/*
 * Returns, on each call, the reflected KType of Map<String, Boolean>.
 */
package expo.modules.fakegpsengine

import kotlin.reflect.KType

class MapTypeProvider3 : () -> Any? {
    override operator fun invoke(): KType = kotlin.reflect.typeOf<Map<String, Boolean>>()
}
