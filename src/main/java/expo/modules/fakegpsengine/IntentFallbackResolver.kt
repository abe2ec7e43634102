package expo.modules.fakegpsengine

import E7.s_2
import android.webkit.WebView
import java.net.URLDecoder
import kotlin.jvm.internal.Ref

internal class IntentFallbackResolver(
    private val webViewRef: Ref.ObjectRef<WebView?>,
    private val fallbackUrlRef: Ref.ObjectRef<String>,
    private val promise: s_2
) : Runnable {
    override fun run() {
        try {
            // Uses the tracked URL when the WebView is gone or reports no URL.
            var resolved = webViewRef.element?.url ?: fallbackUrlRef.element
            if (resolved.startsWith("intent://")) {
                // Captures everything after the parameter up to the next semicolon; with no match
                // the intent URL is returned as it is.
                val fallbackMatch = Regex("S\\.browser_fallback_url=([^;]+)").find(resolved)
                val encoded = fallbackMatch?.groupValues?.getOrNull(1)
                if (encoded != null) {
                    // If decoding fails, the raw intent URL is kept.
                    try { resolved = URLDecoder.decode(encoded, "UTF-8") } catch (_: Exception) {}
                }
            }
            webViewRef.element?.stopLoading()
            webViewRef.element?.destroy()
            promise.resolve(resolved)
        } catch (_: Exception) {
            // A failing destroy is swallowed so the promise is still resolved.
            try { webViewRef.element?.destroy() } catch (_: Exception) {}
            promise.resolve(fallbackUrlRef.element)
        }
    }
}
