/*
 * Opens a WebView page from two intent extras, with the title in the action bar and an up arrow
 * that closes the screen. The title and address come through pageTitle and pageUrl, which
 * subclasses can override to show fixed pages instead.
 */
package app.wi.lakhanipilgrimage.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.webkit.WebView

import app.wi.lakhanipilgrimage.InsideWebViewClient
import app.wi.lakhanipilgrimage.R

/** Shows the page at the "url" extra under the "title" extra. */
open class MediaActivity : AppCompatActivity() {

    protected open fun pageTitle(): String? = intent.getStringExtra("title")

    protected open fun pageUrl(): String? = intent.getStringExtra("url")

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media)
        supportActionBar?.title = pageTitle()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val webView = findViewById<WebView>(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = InsideWebViewClient()
        // A missing url extra loads an empty address instead of throwing.
        webView.loadUrl(pageUrl() ?: "")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes this screen instead of navigating to a declared parent.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
