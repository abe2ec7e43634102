/*
 * Carries the from and to indices of a reorder as two payload fields.
 */
package expo.modules.fakegpsengine

import records.PayloadField
import records.PayloadRecord

data class ReorderPayload(
    @PayloadField val from: Int,
    @PayloadField val to: Int,
) : PayloadRecord
