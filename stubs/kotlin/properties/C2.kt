// Stand-in: ReadOnlyProperty whose getValue is named a, so `by` works.
package kotlin.properties

interface c_2<in R, out T> : ReadOnlyProperty<R, T> {
    fun a(thisRef: R, property: kotlin.reflect.KProperty<*>): T
    override fun getValue(thisRef: R, property: kotlin.reflect.KProperty<*>): T = a(thisRef, property)
}
