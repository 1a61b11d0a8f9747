package app.wi.lakhanipilgrimage.activities

import app.wi.lakhanipilgrimage.R

/** The packages page, shown like a media page. */
class PackagesActivity : MediaActivity() {

    override fun pageTitle(): String? = getString(R.string.packages_title)

    override fun pageUrl(): String? = getString(R.string.packages_url)
}
