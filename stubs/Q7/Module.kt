// Stand-in (Expo host): the module base that a module class extends, and the definition it
// returns: name, events, sync and async functions (arguments converted from JS values by their
// declared KType), one classic Android view type, Compose view types, create/destroy hooks.
// The real runtime needs a JS engine and React Native; a host (the README's example, the tests)
// drives this one directly.
package Q7

import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import E7.s_2
import expo.modules.kotlin.views.ComposeProps
import expo.modules.kotlin.views.Q_2
import expo.modules.kotlin.views.j_2
import kotlin.reflect.KClass
import kotlin.reflect.KType

typealias JsEventListener = (String, Map<String, Any?>) -> Unit

abstract class d_2 {
    /** The application context, set by the host before [definition] is read. */
    lateinit var context: Context
    /** Where the host receives the module's events. */
    var eventListener: JsEventListener? = null

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>) {
        eventListener?.invoke(name, body)
    }
}

class FunctionDefinition(
    val name: String,
    private val types: List<() -> Any?>,
    val isAsync: Boolean,
    private val body: (Array<Any?>, s_2?) -> Any?,
) {
    /** Converts the JS arguments by their declared types and runs the body. */
    fun call(jsArgs: List<Any?>, promise: s_2? = null): Any? {
        val args = Array(maxOf(types.size, jsArgs.size)) { i ->
            val v = jsArgs.getOrNull(i)
            val type = types.getOrNull(i)?.invoke() as KType?
            if (type == null) v else convert(v, type)
        }
        return body(args, promise)
    }

    companion object {
        fun convert(value: Any?, type: KType): Any? {
            if (value == null) return null
            return when (type.classifier) {
                Int::class -> (value as Number).toInt()
                Double::class -> (value as Number).toDouble()
                else -> value
            }
        }
    }
}

class ViewDefinition(val factory: (Context) -> View) {
    var onCreate: ((View) -> Unit)? = null
    var onUpdate: ((View) -> Unit)? = null
    var onDestroy: ((View) -> Unit)? = null

    fun OnViewCreated(f: (View) -> Unit) { onCreate = f }
    fun OnViewDidUpdateProps(f: (View) -> Unit) { onUpdate = f }
    fun OnViewDestroys(f: (View) -> Unit) { onDestroy = f }
}

class ComposeViewDefinition<P : ComposeProps>(val name: String, private val propsClass: Class<P>) : j_2() {
    private var content: ((Q_2, P, Composer, Int) -> Any?)? = null

    fun Content(f: (Q_2, P, Composer, Int) -> Any?) { content = f }

    /** Builds the props from a JS object: keys name the fields, numbers take the field's type. */
    fun props(js: Map<String, Any?>): P {
        val props = propsClass.getDeclaredConstructor().newInstance()
        for (field in propsClass.declaredFields) {
            if (!js.containsKey(field.name)) continue
            val v = js[field.name]
            field.isAccessible = true
            field.set(props, when (field.type) {
                Int::class.javaPrimitiveType -> (v as Number).toInt()
                Double::class.javaPrimitiveType -> (v as Number).toDouble()
                else -> v
            })
        }
        return props
    }

    @Composable
    fun Render(props: P, emit: JsEventListener) {
        content!!(Q_2(emit), props, currentComposer, 0)
    }
}

class ModuleDefinitionData(
    val name: String,
    val events: List<String>,
    val functions: Map<String, FunctionDefinition>,
    val view: ViewDefinition?,
    val composeViews: Map<String, ComposeViewDefinition<*>>,
    val onCreate: (() -> Unit)?,
    val onDestroy: (() -> Unit)?,
)

class ModuleDefinitionBuilder {
    private var name = ""
    private val events = mutableListOf<String>()
    private val functions = LinkedHashMap<String, FunctionDefinition>()
    private var view: ViewDefinition? = null
    private val composeViews = LinkedHashMap<String, ComposeViewDefinition<*>>()
    private var onCreate: (() -> Unit)? = null
    private var onDestroy: (() -> Unit)? = null

    fun Name(n: String) { name = n }
    fun Events(vararg names: String) { events += names }
    fun Function(name: String, vararg types: () -> Any?, body: (Array<Any?>) -> Any?) {
        functions[name] = FunctionDefinition(name, types.toList(), false) { args, _ -> body(args) }
    }
    fun AsyncFunction(name: String, vararg types: () -> Any?, body: (Array<Any?>, s_2) -> Unit) {
        functions[name] = FunctionDefinition(name, types.toList(), true) { args, p -> body(args, p!!) }
    }
    fun View(factory: (Context) -> View, block: ViewDefinition.() -> Unit) {
        view = ViewDefinition(factory).apply(block)
    }
    fun <P : ComposeProps> ComposeView(name: String, props: KClass<P>, block: ComposeViewDefinition<P>.() -> Unit) {
        composeViews[name] = ComposeViewDefinition(name, props.java).apply(block)
    }
    fun OnCreate(f: () -> Unit) { onCreate = f }
    fun OnDestroy(f: () -> Unit) { onDestroy = f }

    fun build() = ModuleDefinitionData(name, events, functions, view, composeViews, onCreate, onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
