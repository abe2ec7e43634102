// Alias/stand-in: short Kotlin runtime names (Ref.ObjectRef, PropertyReference0Impl, Reflection).
package kotlin.jvm.internal

class K_2<T>(@JvmField var o: T)

typealias A_2 = PropertyReference0Impl

object L_2 {
    fun j(p: PropertyReference0): kotlin.reflect.KProperty0<*> = Reflection.property0(p)
}
