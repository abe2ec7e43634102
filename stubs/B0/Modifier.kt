// Stand-in: a UI-toolkit modifier node chain (only what app/node/NodeChainUtils.kt walks).
package B0

class m_2 {
    /** A modifier node: its own kind bits, the kinds of the nodes after it, and the next node. */
    open class c_2(private val kindSet: Int) {
        var next: c_2? = null
        fun k(): c_2 = this
        fun L2(): Int = kindSet
        fun G2(): Int = (next?.let { it.L2() or it.G2() } ?: 0)
        fun H2(): c_2? = next
    }
}
