/*
 * Exercises HomeActivity after sign-in: the drawer entries for each user type, the group badge,
 * the GPS status text and tint, the news web view and back handling. It also covers the MEDIA,
 * PACKAGES, SHARE and Manage Users entries. Before each test the news URL is stored in Prefs, and
 * any bind to LocationUpdatesService is given a real LocalBinder. Drawer rows are found by a tag
 * equal to their title, and tap idles the main looper for 300 ms so work delayed by a click can
 * run. What Home sends is checked by reading records back through backend.user.
 */
package app.wi.lakhanipilgrimage

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.location.LocationManager
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.wi.lakhanipilgrimage.activities.HomeActivity
import app.wi.lakhanipilgrimage.activities.MediaActivity
import app.wi.lakhanipilgrimage.activities.PackagesActivity
import app.wi.lakhanipilgrimage.service.LocationUpdatesService
import app.wi.lakhanipilgrimage.service.ObservableObject
import com.pixplicity.easyprefs.library.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * A tall screen lets all ten leader rows lay out, since titles() reads only child views that
 * exist.
 */
@Config(qualifiers = "h1200dp")
class HomeTest : JobTest() {

    @Before
    fun prepare() {
        Prefs.putString("news", app.getString(R.string.news))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, LocationUpdatesService::class.java), ComponentName(app, LocationUpdatesService::class.java),
            Robolectric.buildService(LocationUpdatesService::class.java).create().get().onBind(null))
    }

    /**
     * Signs in, starts Home and waits until no dialog is showing, so any dialog shown at startup
     * has closed before the checks.
     */
    private fun home(email: String): HomeActivity {
        signIn(email)
        val home = start(HomeActivity::class.java)
        waitFor { ShadowDialog.getShownDialogs().none { it.isShowing } }
        return home
    }

    /**
     * Reads titles from the RecyclerView's current children, so only rows that have been laid out
     * are counted.
     */
    private fun HomeActivity.titles() = findViewById<RecyclerView>(R.id.rview).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.text_menu).text.toString() }
    }

    /**
     * The tagged view sits inside the row; its parent holds img_two, and that view's visibility is
     * the badge state.
     */
    private fun HomeActivity.badge(title: String) =
        findViewById<RecyclerView>(R.id.rview).findViewWithTag<View>(title).let { (it.parent as View).findViewById<View>(R.id.img_two).visibility }

    private fun HomeActivity.tap(title: String) {
        findViewById<RecyclerView>(R.id.rview).findViewWithTag<View>(title).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun homeInitsWithStoredFixAndShowsPilgrimDrawer() {
        // A fix stored before Home opens must reach the backend at startup, so the user's lat and
        // lng there equal these strings.
        Prefs.putString("clat", "21.4301")
        Prefs.putString("clng", "39.8302")
        val home = home("pilgrim@lakhani.test")

        assertEquals("21.4301", backend.user("pilgrim@lakhani.test")["lat"].asString)
        assertEquals("39.8302", backend.user("pilgrim@lakhani.test")["lng"].asString)
        assertEquals(listOf("What's New", "PROFILE", "PACKAGES", "LIVE TRACKING", "MEDIA", "SHARE", "LOGOUT"), home.titles())
        assertEquals(View.INVISIBLE, home.badge("LIVE TRACKING"))
        // text_email_nav shows the user type, not the email.
        assertEquals("Pilgrim", home.text(R.id.text_email_nav))
        assertEquals("Ali Raza", home.text(R.id.text_user_name_nav))
        assertTrue(home.findViewById<ImageView>(R.id.profile_image_user).drawable != null)
        val web = home.findViewById<WebView>(R.id.webView)
        assertEquals(app.getString(R.string.news), shadowOf(web).lastLoadedUrl)
        // With the provider on, the status reads GPS ENABLED and the icon takes the #4CAF50
        // SRC_ATOP tint; no Online suffix shows here because visibility is unset.
        assertEquals("GPS ENABLED", home.text(R.id.txt_gps_status))
        assertEquals(PorterDuffColorFilter(Color.parseColor("#4CAF50"), PorterDuff.Mode.SRC_ATOP),
            home.findViewById<ImageView>(R.id.image_gps).colorFilter)

        // A new fix must reach Prefs clat as the string 21.44 through the tracking store step.
        fix(21.44, 39.84)
        waitFor { Prefs.getString("clat", "") == "21.44" }

        // Refresh reloads the news page once; the first back press only arms the exit, and a
        // second one straight after finishes Home.
        shadowOf(home).clickMenuItem(R.id.action_refresh)
        assertEquals(1, shadowOf(web).reloadInvocations)
        home.onBackPressed()
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun menuFollowsUserTypeAndBadgeFollowsGroup() {
        // inGroup is stored as true before this pilgrim's startup, and only the LIVE TRACKING row
        // shows the badge.
        Prefs.putBoolean("inGroup", true)
        val pilgrim = home("nogroup@lakhani.test")
        assertEquals(7, pilgrim.titles().size)
        assertEquals(View.VISIBLE, pilgrim.badge("LIVE TRACKING"))
        assertEquals(View.INVISIBLE, pilgrim.badge("PROFILE"))

        val leader = home("leader@lakhani.test")
        assertEquals("Group Leader", leader.text(R.id.text_email_nav))
        // The leader's drawer adds three entries between LIVE TRACKING and MEDIA, ten rows in all,
        // and its LIVE TRACKING badge stays hidden.
        assertEquals(listOf("What's New", "PROFILE", "PACKAGES", "LIVE TRACKING", "INVISIBLE PILGRIMS", "Manage Users",
            "Add Place", "MEDIA", "SHARE", "LOGOUT"), leader.titles())
        assertEquals(View.INVISIBLE, leader.badge("LIVE TRACKING"))
    }

    @Test
    fun gpsStatusFollowsProviderAndVisibilityAndBackDisarms() {
        // Visibility 1 adds the Online status to the enabled text.
        Prefs.putInt("visibility", 1)
        val home = home("pilgrim@lakhani.test")
        assertEquals("GPS ENABLED | Status: Online", home.text(R.id.txt_gps_status))
        // Posting false on the ObservableObject bus switches Home to the disabled text and the
        // #FF5252 tint at once, without idling the looper.
        ObservableObject.getInstance().updateValue(false)
        assertEquals("Turn on Location Services", home.text(R.id.txt_gps_status))
        assertEquals(PorterDuffColorFilter(Color.parseColor("#FF5252"), PorterDuff.Mode.SRC_ATOP),
            home.findViewById<ImageView>(R.id.image_gps).colorFilter)

        home.onBackPressed()
        // Waiting 2100 ms between presses lets the exit window lapse, so the second press only
        // arms it again and Home stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        home.onBackPressed()
        assertFalse(home.isFinishing)

        // A destroyed screen no longer listens.
        val observers = ObservableObject.getInstance().countObservers()
        // A second Home goes from setup to destroy, with a wait so startup finishes first; the
        // observer count must be the same afterwards.
        Robolectric.buildActivity(HomeActivity::class.java).setup().also { waitFor { ShadowDialog.getShownDialogs().none { it.isShowing } } }.destroy()
        assertEquals(observers, ObservableObject.getInstance().countObservers())
    }

    @Test
    fun mediaEntryListsBackendLinksAndOpensOne() {
        val home = home("pilgrim@lakhani.test")
        // MEDIA fills a list dialog from the backend links, and picking index 1 opens
        // MediaActivity with that link's title and URL.
        home.tap("MEDIA")
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val list = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("Hajj Guide", "Umrah Video"), (0 until list.listView.adapter.count).map { list.listView.adapter.getItem(it).toString() })
        shadowOf(list).clickOnItem(1)
        val intent = nextStarted(home)!!
        assertEquals(MediaActivity::class.java.name, intent.component!!.className)
        val media = start(MediaActivity::class.java, intent)
        assertEquals("Umrah Video", media.supportActionBar!!.title)
        assertEquals("http://localhost:8089/pages/umrah_video.html", shadowOf(media.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun packagesEntryShowsPackagesPage() {
        val home = home("pilgrim@lakhani.test")
        // PACKAGES opens PackagesActivity, which loads R.string.packages_url.
        home.tap("PACKAGES")
        val intent = nextStarted(home)!!
        assertEquals(PackagesActivity::class.java.name, intent.component!!.className)
        val packages = start(PackagesActivity::class.java, intent)
        assertEquals(app.getString(R.string.packages_url), shadowOf(packages.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun shareEntrySendsStoreText() {
        val home = home("pilgrim@lakhani.test")
        // SHARE sends a plain-text ACTION_SEND whose text ends with the app's store listing
        // address.
        home.tap("SHARE")
        val intent = nextStarted(home)!!
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("text/plain", intent.type)
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://play.google.com/store/apps/details?id=app.wi.lakhanipilgrimage"))
    }

    private fun manageUsers(home: HomeActivity): View {
        home.tap("Manage Users")
        // Waits until only support AlertDialogs are showing; the last of them holds the form,
        // found through et_email's root view.
        waitFor { ShadowDialog.getShownDialogs().none { it.isShowing && it !is android.support.v7.app.AlertDialog } }
        return ShadowDialog.getShownDialogs().filterIsInstance<android.support.v7.app.AlertDialog>().last().findViewById<View>(R.id.et_email)!!.rootView
    }

    private fun choose(dialogView: View, button: Int, item: Int) {
        // Each of these buttons opens a list dialog, and the item is picked by its index.
        dialogView.findViewById<View>(button).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
    }

    @Test
    fun manageUsersAddsUserToChosenGroup() {
        val form = manageUsers(home("leader@lakhani.test"))
        form.findViewById<EditText>(R.id.et_email).setText("nogroup@lakhani.test")
        // Group index 1 is Umrah Group B and action 0 is ADD USER; after the backend replies, the
        // message names the user and the group, and the user's group_id becomes 2.
        choose(form, R.id.btn_group, 1)
        choose(form, R.id.btn_action, 0)
        assertEquals("Umrah Group B", form.findViewById<TextView>(R.id.et_group).text.toString())
        assertEquals("ADD USER", form.findViewById<Button>(R.id.dialog_btn_yes_change).text.toString())
        form.findViewById<View>(R.id.dialog_btn_yes_change).performClick()
        waitFor { dialogMessage() == "Omar Farooq added to Umrah Group B" }
        assertEquals(2, backend.user("nogroup@lakhani.test")["group_id"].asInt)
    }

    @Test
    fun manageUsersValidatesEachFieldAndShowsRefusal() {
        val form = manageUsers(home("leader@lakhani.test"))
        val submit = form.findViewById<View>(R.id.dialog_btn_yes_change)
        val email = form.findViewById<EditText>(R.id.et_email)
        // Each submit shows the toast for the first failing check, in the order email, email
        // format, group, then action.
        submit.performClick()
        assertEquals("Email is required", toast())
        email.setText("umrah@lakhani")
        submit.performClick()
        assertEquals("Please enter correct email address", toast())
        email.setText("umrah@lakhani.test")
        submit.performClick()
        assertEquals("Please select any group", toast())
        choose(form, R.id.btn_group, 0)
        submit.performClick()
        assertEquals("Please select your action", toast())
        choose(form, R.id.btn_action, 1)
        // Choosing action 1 relabels the button REMOVE USER.
        assertEquals("REMOVE USER", (submit as Button).text.toString())
        submit.performClick()
        // Removing a user from Hajj Group A who is not in it is refused, and their group_id stays
        // 2.
        waitFor { dialogMessage() == "Zainab Ali is not in Hajj Group A" }
        assertEquals(2, backend.user("umrah@lakhani.test")["group_id"].asInt)
    }
}
