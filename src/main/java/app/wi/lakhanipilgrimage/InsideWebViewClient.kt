package app.wi.lakhanipilgrimage

import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Keeps followed links inside the WebView instead of handing them to a browser.
 */
class InsideWebViewClient : WebViewClient() {
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        view.loadUrl(url)
        return true
    }
}
