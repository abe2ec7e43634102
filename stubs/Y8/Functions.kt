// Alias/stand-in: Kotlin Function0 under its short name, and Function4 with invoke named e.
package Y8

typealias a_2 = () -> Any?

interface p_2 : (Any?, Any?, Any?, Any?) -> Any? {
    fun e(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any?
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? = e(p1, p2, p3, p4)
}
