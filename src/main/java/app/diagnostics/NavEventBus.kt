package app.diagnostics

/**
 * One listener slot for engine, recorder, scheduler and watchdog events. The module sets it once,
 * so every event reaches JS.
 */
object NavEventBus {
    @JvmField @Volatile var listener: ((String, Map<String, Any?>) -> Unit)? = null

    fun getListener(): ((String, Map<String, Any?>) -> Unit)? = listener

    fun setListener(l: ((String, Map<String, Any?>) -> Unit)?) {
        listener = l
    }
}
