/*
 * Swaps a page's full-screen custom view into the video container and back again. onShowCustomView
 * keeps the view and its callback, hides the normal content and adds the view so that it fills the
 * container. onHideCustomView undoes these steps in reverse order and tells WebView that the view
 * is gone. The optional listener hears true on show and false on hide.
 */
package app.wi.lakhanipilgrimage.webview

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient

/**
 * Shows a page's full-screen video in [activityVideoView] in place of [activityNonVideoView], and
 * tells the callback when full screen starts and ends.
 */
open class VideoEnabledWebChromeClient(
    private val activityNonVideoView: View,
    private val activityVideoView: ViewGroup,
    private val loadingView: View?,
    @Suppress("UNUSED_PARAMETER") webView: VideoEnabledWebView?
) : WebChromeClient() {

    interface ToggledFullscreenCallback {
        fun toggledFullscreen(fullscreen: Boolean)
    }

    private var videoView: View? = null
    private var videoViewCallback: CustomViewCallback? = null
    private var toggledFullscreenCallback: ToggledFullscreenCallback? = null

    fun setOnToggledFullscreen(callback: ToggledFullscreenCallback) {
        toggledFullscreenCallback = callback
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        videoView = view
        videoViewCallback = callback
        activityNonVideoView.visibility = View.INVISIBLE
        activityVideoView.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        activityVideoView.visibility = View.VISIBLE
        toggledFullscreenCallback?.toggledFullscreen(true)
    }

    override fun onHideCustomView() {
        // A hide with no view shown returns at once, so the listener never hears false without an
        // earlier true.
        val view = videoView ?: return
        activityVideoView.visibility = View.INVISIBLE
        activityVideoView.removeView(view)
        activityNonVideoView.visibility = View.VISIBLE
        videoView = null
        videoViewCallback?.onCustomViewHidden()
        videoViewCallback = null
        toggledFullscreenCallback?.toggledFullscreen(false)
    }

    /**
     * WebView shows this view while a video loads; it is null when no view was passed in.
     */
    override fun getVideoLoadingProgressView(): View? = loadingView
}
