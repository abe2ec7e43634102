/*
 * A daemon thread watches the main thread: each round clears responsive, posts a task that sets it
 * again, and sleeps 5 s then 1 s. If the task still has not run, an "anr" event with the main
 * thread's stack and other busy threads goes to the NavEventBus listener. The volatile flags are
 * shared by the watchdog thread, the main thread and start()/stop(). After a stall the loop waits
 * until the main thread answers before starting a new round.
 */
package app.diagnostics

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

object AnrWatchdog {

    /**
     * Frames kept per thread in dumpThreads.
     */
    private const val LIMIT = 8

    @Volatile private var running = false
    @Volatile private var responsive = true
    private var watchdogThread: Thread? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Wall-clock time of the last report; because it starts at 0, the first stall is reported at
     * once.
     */
    @Volatile private var lastReportMillis = 0L

    @Synchronized
    fun start() {
        if (running) return
        running = true
        responsive = true

        val t = Thread { runWatchdog() }
        t.name = "FakeGPS-ANR-Watchdog"
        t.isDaemon = true
        t.start()
        watchdogThread = t
    }

    @Synchronized
    fun stop() {
        running = false
        // The interrupt wakes the current sleep, which makes sleepAndMeasure return null and ends
        // the loop.
        watchdogThread?.interrupt()
        watchdogThread = null
    }

    private fun runWatchdog() {
        // An interrupt from stop() ends this thread even when start() has set running again.
        while (running && !Thread.currentThread().isInterrupted) {
            val t0 = SystemClock.uptimeMillis()

            // Cleared before posting so the main thread's true always lands after it; in the
            // reverse order a quick reply could be overwritten and seen as a stall.
            responsive = false
            mainHandler.post { markResponsive() }
            val firstSleep = sleepAndMeasure(5000L) ?: break
            if (!running) break

            if (responsive) continue // UI kịp reply

            // The sleep overran far beyond the request: wait for the UI instead of reporting
            if (firstSleep > 7000L) {
                waitIdle()
                continue
            }

            val secondSleep = sleepAndMeasure(1000L) ?: break
            if (!running) break

            if (responsive) continue

            // Same rule for the 1000 ms sleep: above 3000 ms it waits instead of reporting.
            if (secondSleep > 3000L) {
                waitIdle()
                continue
            }

            val now = System.currentTimeMillis()
            // Example: last report at 10,000 and now 65,000 gives 55,000, so there is no report,
            // and the stall is still waited out below.
            if (now - lastReportMillis > 60_000L) {
                lastReportMillis = now
                reportAnr(SystemClock.uptimeMillis() - t0)
            }

            waitIdle()
        }
    }

    private fun markResponsive() {
        responsive = true
    }

    private fun sleepAndMeasure(ms: Long): Long? {
        val before = SystemClock.uptimeMillis()
        try {
            Thread.sleep(ms)
        } catch (_: InterruptedException) {
            return null
        }
        val after = SystemClock.uptimeMillis()
        return after - before
    }

    private fun waitIdle() {
        while (running && !responsive) {
            // InterruptedException clears the interrupt flag, so it is set again for the outer
            // loop's check.
            if (sleepAndMeasure(1000L) == null) { Thread.currentThread().interrupt(); break }
        }
    }

    private fun reportAnr(durationMs: Long) {
        try {
            val mainThread = Looper.getMainLooper().thread
            val stackTrace = mainThread.stackTrace
            val stackLines = stackTrace.joinToString("\n") {
                "    at $it"
            }

            // The result is "high" when any main-thread frame lies under one of the two package
            // prefixes, else "low".
            val confidence = if (stackTrace.any {
                    it.className.startsWith("io.github.mwarevn.fakegps") ||
                            it.className.startsWith("expo.modules.fakegpsengine")
                }) "high" else "low"

            val threads = dumpThreads(mainThread)

            val listener = NavEventBus.getListener()
            listener?.invoke(
                "anr",
                mapOf(
                    "durationMs" to durationMs.toDouble(),
                    "stack" to stackLines,
                    "confidence" to confidence,
                    "threads" to threads
                )
            )
        } catch (_: Throwable) {
            // KHÔNG BAO GIỜ crash trong reporter
        }
    }

    /**
     * Lists up to four RUNNABLE threads other than the main and watchdog threads, deepest stacks
     * first, each cut to LIMIT frames; any failure yields an empty string.
     */
    private fun dumpThreads(currentThread: Thread): String {
        return try {
            val filtered = Thread.getAllStackTraces()
                .entries
                .filter { (thread, frames) ->
                    thread != currentThread &&
                            thread != Thread.currentThread() &&
                            thread.state == Thread.State.RUNNABLE &&
                            frames.isNotEmpty()
                }
                .sortedByDescending { it.value.size }
                .take(4)
                .joinToString("\n\n") { (thread, frames) ->
                    val stack = frames.take(LIMIT).joinToString("\n") { "    at $it" }
                    "[${thread.name} · ${thread.state}]\n$stack"
                }
            filtered
        } catch (_: Throwable) {
            ""
        }
    }
}
