// Stand-in: layout, delegating and semantics nodes, kind masks and the node stack helpers
// (only what app/node/NodeChainUtils.kt calls).
package c1

import app.node.q_2

class J_2(val id: Int, private val head: B0.m_2.c_2, private val info: q_2?) {
    fun v0(): B0.m_2.c_2 = head
    fun Q(): q_2? = info
}

/** Delegating node: its delegates are linked through `next`, starting at [k3]. */
class m_2(kindSet: Int, private val firstDelegate: B0.m_2.c_2?) : B0.m_2.c_2(kindSet) {
    fun k3(): B0.m_2.c_2? = firstDelegate
}

class D0_2(kindSet: Int) : B0.m_2.c_2(kindSet) {
    fun o(): B0.m_2.c_2 = this
}

object f0_2 {
    fun c(node: B0.m_2.c_2): Int = node.L2() or node.G2()
}

object j0_2 {
    fun a(kind: Int): Int = kind
}

object k_2 {
    fun b(vector: j0.c_2<B0.m_2.c_2>?): B0.m_2.c_2? = vector?.pop()
}
