package expo.modules.fakegpsengine

import Y8.a_2
import kotlin.reflect.KType

class StringTypeProvider4 : a_2 {
    /**
     * Non-nullable String; typeOf<String?>() would yield a different KType.
     */
    override operator fun invoke(): KType = kotlin.reflect.typeOf<String>()
}
