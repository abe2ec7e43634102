package expo.modules.fakegpsengine

import records.PayloadField
import records.PayloadRecord

/**
 * A chip id and its new state.
 */
data class ChipTogglePayload(
    @PayloadField val id: String,
    @PayloadField val enabled: Boolean,
) : PayloadRecord
