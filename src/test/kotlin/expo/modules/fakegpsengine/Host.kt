package expo.modules.fakegpsengine

import E7.PendingPromise
import Q7.ComposeViewDefinition
import android.app.Application
import android.app.Service
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.test.core.app.ApplicationProvider
import expo.modules.fakegpsengine.nativemap.NativeMapView
import expo.modules.kotlin.views.ComposeProps
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * Does the Expo host's part under Robolectric: creates the module with the application context,
 * calls its functions with JS values (awaiting async ones while the main looper runs), creates,
 * updates and destroys its views, and keeps every event it sends.
 */
class Host(val context: Context = ApplicationProvider.getApplicationContext()) {
    val module = FakeGpsEngineModule().also { it.context = context }
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    val definition = module.definition()

    init {
        module.eventListener = { name, body -> synchronized(events) { events += name to body } }
        definition.onCreate?.invoke()
    }

    fun eventsNamed(name: String) = synchronized(events) { events.filter { it.first == name }.map { it.second } }

    fun call(name: String, vararg args: Any?): Any? {
        val function = definition.functions.getValue(name)
        if (!function.isAsync) return function.call(args.toList())
        val promise = PendingPromise()
        function.call(args.toList(), promise)
        val deadline = System.nanoTime() + 20_000_000_000L
        while (!promise.resolved && System.nanoTime() < deadline) idle(50)
        check(promise.resolved) { "$name did not resolve" }
        return promise.value
    }

    /** Lets [ms] of main-looper time pass (and a little real time, for worker threads). */
    fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(5)
    }

    private val services = LinkedHashMap<String, ServiceController<out Service>>()

    /** Does what Android does with the services started and stopped since the last call. */
    @Suppress("UNCHECKED_CAST")
    fun runServices() {
        val app = shadowOf(context as Application)
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        while (true) {
            val intent = app.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    fun createMapView(): NativeMapView {
        val view = definition.view!!.factory(context) as NativeMapView
        definition.view!!.onCreate?.invoke(view)
        return view
    }

    fun updateMapView(view: NativeMapView) = definition.view!!.onUpdate?.invoke(view)

    fun destroyMapView(view: NativeMapView) = definition.view!!.onDestroy?.invoke(view)

    @Suppress("UNCHECKED_CAST")
    @Composable
    fun ComposeView(name: String, props: Map<String, Any?>) {
        val view = definition.composeViews.getValue(name) as ComposeViewDefinition<ComposeProps>
        view.Render(view.props(props)) { event, body -> synchronized(events) { events += event to body } }
    }

    fun destroy() { definition.onDestroy?.invoke() }
}
