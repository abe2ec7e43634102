// Stand-in (Expo host): lazy argument type of a module function.
package typeproviders

import kotlin.reflect.KType

interface BooleanSupplier : () -> KType
