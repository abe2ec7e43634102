/*
 * WebViewClient that writes each URL the WebView records in history, finishes loading or is about
 * to load into a shared reference. The reference therefore holds the latest known URL for code
 * that reads it later.
 */
package expo.modules.fakegpsengine

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref

class UrlTrackingClient internal constructor(
    private val urlRef: Ref.ObjectRef<String>
) : WebViewClient() {
    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        // Null URLs are ignored, so the last known URL is kept.
        url?.let { urlRef.element = it }
    }
    override fun onPageFinished(view: WebView?, url: String?) {
        url?.let { urlRef.element = it }
    }
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        request?.url?.toString()?.let { urlRef.element = it }
        // Returning false lets the WebView load every URL itself, and this hook only records it.
        return false
    }
}
