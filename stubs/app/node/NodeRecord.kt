// Stand-in: the node record, its configuration, keys and looked-up values of the UI toolkit.
package app.node

import B0.m_2
import c1.J_2

class x_2(val node: m_2.c_2, val exact: Boolean, val layoutNode: J_2, private val info: q_2) {
    fun q(): Int = layoutNode.id
    fun z(): q_2 = info
}

class q_2 {
    val values = HashMap<D_2, Any?>()
}

object r_2 {
    fun a(config: q_2, key: D_2): Any? = config.values[key]
}

class D_2(val name: String) {
    companion object a_5 {
        private val firstProvider = D_2("FirstProvider")
        fun F(): D_2 = firstProvider
    }
}

class l_2(val value: Any?)
