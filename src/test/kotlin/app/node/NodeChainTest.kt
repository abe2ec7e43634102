/*
 * Tests createNodeChain on J_2 layouts built from linked c_2 nodes. The record it returns points
 * at the D0_2 made with semanticsKind, even when that node sits inside an m_2. It carries the
 * provider stored in the q_2 passed to J_2, or none when that is null. A chain without a D0_2
 * makes the call throw NullPointerException.
 */
package app.node

import B0.m_2.c_2
import c1.D0_2
import c1.J_2
import c1.m_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class NodeChainTest {
    private val semanticsKind = 8

    /**
     * Sets each node's next to the node after it and returns the head; a call with no nodes throws
     * from first().
     */
    private fun chain(vararg nodes: c_2): c_2 {
        for (i in 1 until nodes.size) nodes[i - 1].next = nodes[i]
        return nodes.first()
    }

    @Test fun findsTheSemanticsNodeThroughADelegatingNodeAndMakesItsRecord() {
        val semantics = D0_2(semanticsKind)
        val info = q_2().apply { values[D_2.F()] = l_2("provider") }
        val layout = J_2(7, chain(c_2(1), m_2(semanticsKind, chain(c_2(1), semantics))), info)
        val record = createNodeChain(layout, true)
        assertSame(semantics, record.node)
        assertEquals("provider", getFirstProvider(record)!!.value)
        assertEquals(2_000_000_007, getOrderKeyHigh(record))
        assertEquals(1_000_000_007, getOrderKeyMid(record))
    }

    @Test fun withSeveralMatchingDelegatesTheWalkGoesOnThroughItsStack() {
        val semantics = D0_2(semanticsKind)
        val layout = J_2(1, m_2(semanticsKind, chain(semantics, c_2(semanticsKind))), null)
        val record = createNodeChain(layout, false)
        assertSame(semantics, record.node)
        assertNull(getFirstProvider(record))
    }

    @Test fun noSemanticsNodeThrowsNullPointerException() {
        for (head in listOf(c_2(1), chain(c_2(semanticsKind), m_2(semanticsKind, c_2(1))))) {
            assertThrows(NullPointerException::class.java) { createNodeChain(J_2(1, head, null), false) }
        }
    }
}
