package expo.modules.fakegpsengine

import E7.s_2
import java.security.MessageDigest

/** Resolves [promise] with the lowercase hex SHA-256 of the UTF-8 bytes of [text]. */
internal class Sha256Task(private val promise: s_2, private val text: String) : Runnable {
    override fun run() {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        promise.resolve(digest.joinToString("") { "%02x".format(it) })
    }
}
