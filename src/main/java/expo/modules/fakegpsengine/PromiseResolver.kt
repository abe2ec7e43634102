/*
 * Wraps a promise as a one-argument function that resolves it with the map it receives.
 */
package expo.modules.fakegpsengine

import E7.s_2

internal class PromiseResolver(private val promise: s_2) : Function1<Map<*, *>, Unit> {
    fun resolve(map: Map<*, *>) { promise.resolve(map as Any) }
    override fun invoke(p1: Map<*, *>) { resolve(p1) }
}
