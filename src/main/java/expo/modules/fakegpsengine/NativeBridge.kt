package expo.modules.fakegpsengine

/**
 * Kotlin side of the native library "fakegpsengine", which this repository does not hold. Every
 * check answers false unless the library is loaded and says otherwise.
 */
object NativeBridge {
    private val loaded: Boolean = try {
        System.loadLibrary("fakegpsengine")
        true
    } catch (_: Throwable) {
        false
    }

    fun isLibraryLoaded(): Boolean = loaded

    fun isVerified(): Boolean = loaded && nativeIsVerified()

    fun isHookDetected(): Boolean = loaded && nativeIsHookDetected()

    fun verifyMetaSignature(data: ByteArray, signature: ByteArray): Boolean =
        loaded && nativeVerifyMetaSignature(data, signature)

    private external fun nativeIsVerified(): Boolean
    private external fun nativeIsHookDetected(): Boolean
    private external fun nativeVerifyMetaSignature(data: ByteArray, signature: ByteArray): Boolean
}
