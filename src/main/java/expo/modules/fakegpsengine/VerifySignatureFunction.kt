/*
 * Checks a signed JSON string against a Base64 signature through NativeBridge, returning its
 * verdict, or false when the signature cannot be decoded.
 */
package expo.modules.fakegpsengine

import Q7.d_2

import android.util.Base64

internal class VerifySignatureFunction(
  private val handler: d_2,
) : Function1<Array<out Any?>, Any> {
  override fun invoke(args: Array<out Any?>): Any {
    val signedJson = args[0] as String
    val signatureBase64 = args[1] as String
    // Base64.decode throws on malformed input, and runCatching turns that into an early false
    // instead of an exception.
    val signature = runCatching { Base64.decode(signatureBase64, Base64.NO_WRAP) }
      .getOrNull() ?: return false
    // Encodes the JSON as UTF-8 bytes, so verification covers that exact encoding of the text.
    return NativeBridge.verifyMetaSignature(
      signedJson.toByteArray(Charsets.UTF_8),
      signature
    )
  }
}
