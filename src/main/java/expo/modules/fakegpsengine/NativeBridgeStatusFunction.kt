/*
 * Ignores its arguments and returns a map of three NativeBridge status flags, each queried again
 * on every call.
 */
package expo.modules.fakegpsengine

class NativeBridgeStatusFunction : Function1<Array<Any?>, Any?> {
    override operator fun invoke(anys: Array<Any?>) = mapOf(
        "verified" to NativeBridge.isVerified(),
        "hookDetected" to NativeBridge.isHookDetected(),
        "libLoaded" to NativeBridge.isLibraryLoaded(),
    )
}
