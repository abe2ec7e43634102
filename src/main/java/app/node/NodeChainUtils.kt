/*
 * Searches the node chain of a J_2 for the first D0_2 whose kind bits match a mask, descending
 * into delegating nodes, and wraps that node's o() result with the layout node into an x_2. The
 * remaining functions read from an x_2: two derive integer keys from q() and one looks up an l_2.
 */
package app.node

import c1.D0_2
import c1.J_2
import c1.f0_2
import c1.j0_2
import c1.k_2
import app.node.D_2
import app.node.l_2
import app.node.q_2
import app.node.r_2
import app.node.x_2

fun createNodeChain(layoutNode: J_2, exactCalc: Boolean): x_2 {
    val nodeChainHead = layoutNode.v0()
    val elementKindMask = j0_2.a(8)

    var root: D0_2? = null

    // Find the first matching node in the chain, also looking through delegating nodes
    if ((f0_2.c(nodeChainHead) and elementKindMask) != 0) {
        // Walks the chain forward via H2, starting after the head.
        var currentAnchor: B0.m_2.c_2? = nodeChainHead.k()

        // Labelled so that a match found deep among delegates ends the whole search.
        currentAnchor@ while (currentAnchor != null) {
            if ((currentAnchor.L2() and elementKindMask) != 0) {
                var delegate: B0.m_2.c_2? = currentAnchor
                var nodeVector: j0.c_2<B0.m_2.c_2>? = null

                // Depth-first over delegates, with nodeVector as a pending list; when delegate is
                // null, k_2.b supplies the next one.
                while (delegate != null) {
                    if (delegate is D0_2) {
                        root = delegate
                        break@currentAnchor
                    }

                    // Children A (match), B (no), C (match): A becomes delegate, then C moves A
                    // and C into nodeVector.
                    if ((delegate.L2() and elementKindMask) != 0 && delegate is c1.m_2) {
                        var count = 0
                        var child = delegate.k3()

                        while (child != null) {
                            if ((child.L2() and elementKindMask) != 0) {
                                count++
                                if (count == 1) {
                                    delegate = child
                                } else {
                                    if (nodeVector == null) {
                                        nodeVector = j0.c_2(arrayOfNulls<B0.m_2.c_2>(16), 0)
                                    }
                                    if (delegate != null) {
                                        nodeVector.b(delegate)
                                        delegate = null
                                    }
                                    nodeVector.b(child)
                                }
                            }
                            child = child.H2()
                        }

                        // A single matching child is visited next without using the stack
                        if (count == 1) continue
                    }

                    delegate = k_2.b(nodeVector)
                }
            }

            // Stop once no further node in the chain has the kind
            if ((currentAnchor.G2() and elementKindMask) == 0) break
            currentAnchor = currentAnchor.H2()
        }
    }

    // Throws NullPointerException when no D0_2 matched, including when the head's bits lack the
    // mask.
    val delegateNode = root!!.o()
    val layoutInfo = layoutNode.Q() ?: q_2()

    return x_2(delegateNode, exactCalc, layoutNode, layoutInfo)
}

fun getOrderKeyHigh(result: x_2): Int {
    // With q() = 7 this gives 2000000007.
    return 1000000000 + 1000000000 + result.q()
}

fun getFirstProvider(result: x_2): l_2? {
    // Throws ClassCastException if a non-null result is not an l_2.
    return r_2.a(result.z(), D_2.a_5.F()) as l_2?
}

fun getOrderKeyMid(result: x_2): Int {
    // With q() = 7 this gives 1000000007.
    return 1000000000 + result.q()
}
