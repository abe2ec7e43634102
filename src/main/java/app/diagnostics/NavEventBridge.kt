/*
 * Feeds navigation events from NavEventBus into NavStateStore while still passing each event to
 * whatever listener was installed before. register captures the old listener once and installs a
 * wrapper; each event is turned into a state change by its name, then handed on to the old
 * listener. unregister puts the captured listener back and empties the store, so the two private
 * fields are the only record of registration.
 */
package app.diagnostics

import app.diagnostics.NavStateStore.NavState
import app.diagnostics.NavStateStore.WaitingInfo

/**
 * Bridges [NavEventBus] incoming events into the [NavStateStore].
 */
object NavEventBridge {

    private var registered = false
    private var registeredListener: ((String, Map<String, Any?>) -> Unit)? = null

    /**
     * Hook into [NavEventBus] so every incoming event also updates the store.
     * The listener set before keeps being called after each event.
     */
    fun register() {
        // A second call is a no-op, so the wrapper never wraps itself.
        if (registered) return
        registered = true

        val previous = NavEventBus.getListener()
        registeredListener = previous

        NavEventBus.setListener { name, data ->
            handleNavEvent(previous, name, data)
        }
    }

    /**
     * Put the previous listener back on [NavEventBus] and clear the store.
     */
    fun unregister() {
        // Restores only when registered, so calling this twice cannot install a stale listener.
        if (registered) NavEventBus.setListener(registeredListener)
        registered = false
        registeredListener = null
        NavStateStore.clear()
    }

    private fun handleNavEvent(
        previous: ((String, Map<String, Any?>) -> Unit)?,
        name: String,
        data: Map<String, Any?>,
    ) {
        // The store is updated before the previous listener runs, so that listener already sees
        // the new state.
        dispatchNavEvent(name, data)
        previous?.invoke(name, data)
    }

    private fun dispatchNavEvent(name: String, data: Map<String, Any?>) {
        // Event names not listed here are ignored.
        when (name) {
            "navTick" -> NavStateStore.update { applyTickState(data, it) }
            "navPaused" -> NavStateStore.update { applyPausedState(data, it) }
            "navTrafficLight" -> NavStateStore.update {
                applyTrafficLightState(data, it)
            }
            "navError",
            "navComplete",
            -> {
                NavStateStore.clear()
            }
        }
    }

    /**
     * Speed and progress keep their old values when missing or not numeric, but etaSeconds becomes
     * null; e.g. data {speedKmh: 42} gives speed 42.0 and eta null, with progress unchanged.
     */
    private fun applyTickState(data: Map<String, Any?>, state: NavState): NavState =
        state.copy(
            active = true,
            speedKmh = ((data["speedKmh"] as? Number)?.toDouble() ?: state.speedKmh),
            etaSeconds = (data["etaSeconds"] as? Number)?.toDouble(),
            progress = ((data["progress"] as? Number)?.toDouble() ?: state.progress),
        )

    /**
     * A missing or non-Boolean "paused" leaves the flag unchanged.
     */
    private fun applyPausedState(data: Map<String, Any?>, state: NavState): NavState =
        state.copy(paused = (data["paused"] as? Boolean) ?: state.paused)

    private fun applyTrafficLightState(data: Map<String, Any?>, state: NavState): NavState {
        // Any other "state" value clears waiting to null; a missing "remaining" becomes 0, and
        // 12.7 truncates to 12.
        val waiting = data["state"] == "waiting"
        return state.copy(
            waiting = if (waiting) WaitingInfo(remaining = (data["remaining"] as? Number)?.toInt() ?: 0) else null
        )
    }
}
