package expo.modules.fakegpsengine

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.K_2

class UrlTrackingClient internal constructor(
    private val urlRef: K_2<String>
) : WebViewClient() {
    /**
     * Each callback records the newest non-null URL.
     */
    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        url?.let { urlRef.o = it }
    }
    override fun onPageFinished(view: WebView?, url: String?) {
        url?.let { urlRef.o = it }
    }
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        request?.url?.toString()?.let { urlRef.o = it }
        // Returning false lets the WebView keep loading the request itself.
        return false
    }
}
