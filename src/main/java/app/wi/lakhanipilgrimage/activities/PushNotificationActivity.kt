/*
 * Shows a single pushed notification. The action bar title, headline and message come from the
 * intent extras "activity", "title" and "message". A link row opens the "url" extra in whatever
 * app can view it. The Up button simply finishes the screen.
 */
package app.wi.lakhanipilgrimage.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.view.MenuItem
import android.view.View

import app.rubbickcube.sido.fonts.robotoLight
import app.rubbickcube.sido.fonts.robotoRegular
import app.wi.lakhanipilgrimage.R

class PushNotificationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_notification)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(intent.getStringExtra("activity"))
        init()
    }

    private fun init() {

        findViewById<robotoLight>(R.id.textview).text = Html.fromHtml(String.format(getString(R.string.lear_more)))
        val url = intent.getStringExtra("url")
        // With no URL the link row is made invisible rather than gone, so it still takes up its
        // space in the layout.
        if (url == null || url.length == 0) {
            findViewById<robotoLight>(R.id.textview).visibility = View.INVISIBLE
        } else {

            findViewById<robotoLight>(R.id.textview).text = "LEARN MORE..."
        }
        findViewById<robotoRegular>(R.id.txt_title).text = intent.getStringExtra("title")
        findViewById<robotoLight>(R.id.txt_message).text = intent.getStringExtra("message")

        // The URL is read again from the intent at click time; if no installed app can handle it,
        // the ActivityNotFoundException is swallowed and nothing happens.
        findViewById<robotoLight>(R.id.textview).setOnClickListener {
            try {
                val openURL = Intent(Intent.ACTION_VIEW)
                openURL.data = Uri.parse(intent.getStringExtra("url"))
                startActivity(openURL)
            } catch (anfe: ActivityNotFoundException) {

            }
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Respond to the action bar's Up/Home button
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
