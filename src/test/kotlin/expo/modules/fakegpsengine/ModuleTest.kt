package expo.modules.fakegpsengine

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    private val host = Host()

    @After fun tearDown() { host.destroy() }

    @Test fun sha256ResolvesHexDigestThroughItsPromise() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", host.call("sha256", "abc"))
    }
}
