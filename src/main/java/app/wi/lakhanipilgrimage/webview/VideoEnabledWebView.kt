package app.wi.lakhanipilgrimage.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The WebView whose videos VideoEnabledWebChromeClient can show full screen.
 */
class VideoEnabledWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
