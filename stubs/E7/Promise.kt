// Stand-in (Expo host): a JS promise, and the host's pending implementation of it.
package E7

interface s_2 {
    fun resolve(value: Any?)
}

/** What the host hands an async function; it keeps the first value resolved. */
class PendingPromise : s_2 {
    @Volatile var resolved = false
        private set
    @Volatile var value: Any? = null
        private set

    override fun resolve(value: Any?) {
        if (resolved) return
        this.value = value
        resolved = true
    }
}
