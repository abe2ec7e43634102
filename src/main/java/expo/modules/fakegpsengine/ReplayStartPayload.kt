/*
 * Carries a replay mode string and an integer speed, both marked as payload fields.
 */
package expo.modules.fakegpsengine

import records.PayloadField
import records.PayloadRecord

data class ReplayStartPayload(
    @PayloadField val mode: String,
    @PayloadField val speed: Int,
) : PayloadRecord
