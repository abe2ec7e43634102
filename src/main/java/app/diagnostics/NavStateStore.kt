/*
 * Holds one immutable NavState snapshot. update runs its change function under the object's lock,
 * and clear takes the same lock, so two writers never overwrite each other's read-modify-write.
 * Readers take the volatile snapshot without locking.
 */
package app.diagnostics

/**
 * The latest navigation state, as the nav events describe it.
 */
object NavStateStore {
    data class WaitingInfo(val remaining: Int)

    data class NavState(
        val active: Boolean = false,
        val paused: Boolean = false,
        val speedKmh: Double = 0.0,
        val etaSeconds: Double? = null,
        val progress: Double = 0.0,
        val waiting: WaitingInfo? = null,
    )

    @Volatile var state = NavState()
        private set

    @Synchronized
    fun update(change: (NavState) -> NavState) {
        state = change(state)
    }

    @Synchronized
    fun clear() {
        state = NavState()
    }
}
