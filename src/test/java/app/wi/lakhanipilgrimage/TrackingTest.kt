/*
 * Tests the live map, the invisible-members map, the home drawer entries and the background
 * tracking services against the Backend and a GeoFire tree under "pilgrim". open records each
 * controller so cleanUp can pause, stop and destroy it, and cleanUp also removes GeoFire keys 1 to
 * 4 so positions do not carry over between tests. liveMap signs in, sets group 1, and waits for
 * the online count and a GPS listener. Tests feed fixes with fix, move members by writing GeoFire
 * keys, and read markers as child views of the map fragment, whose content description is a place
 * name or a user id. Results are checked on Backend records, preferences, GeoFire through geoKeys,
 * the map camera, and started intents or services.
 */
package app.wi.lakhanipilgrimage

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.wi.lakhanipilgrimage.activities.HomeActivity
import app.wi.lakhanipilgrimage.activities.MapsActivity
import app.wi.lakhanipilgrimage.activities.PrivateMapsActivity
import app.wi.lakhanipilgrimage.activities.ProfileActivity
import app.wi.lakhanipilgrimage.api.ApiUtils
import app.wi.lakhanipilgrimage.retrofit.IAPI
import app.wi.lakhanipilgrimage.retrofit.RetrofitBuilder
import app.wi.lakhanipilgrimage.service.LocationUpdatesService
import app.wi.lakhanipilgrimage.service.TrackingService
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.firebase.geofire.GeoQueryEventListener
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.pixplicity.easyprefs.library.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

class TrackingTest : JobTest() {

    private val pilgrim = "pilgrim@lakhani.test"
    /**
     * Controllers of opened activities. A test may take one out to destroy it early, and cleanUp
     * finishes the rest.
     */
    private val opened = ArrayList<ActivityController<*>>()

    @After
    fun cleanUp() {
        // Keys 1 to 4 are the user ids the tests write. Removal passes no completion listener.
        listOf("1", "2", "3", "4").forEach { geoFire().removeLocation(it, null) }
        opened.forEach { it.pause().stop().destroy() }
    }

    private fun <T : Activity> open(cls: Class<T>): T =
        Robolectric.buildActivity(cls, Intent(app, cls)).also { opened += it }.setup().get()

    private fun geoFire() = GeoFire(FirebaseDatabase.getInstance().getReference("pilgrim"))

    /** The keys GeoFire holds under "pilgrim", as a query anywhere on earth reports them. */
    private fun geoKeys(): Map<String, GeoLocation> {
        val seen = HashMap<String, GeoLocation>()
        // A 50,000 km radius around 0,0 is larger than any distance on earth (about 20,000 km at
        // most), so every stored key enters the query.
        val query = geoFire().queryAtLocation(GeoLocation(0.0, 0.0), 50000.0)
        query.addGeoQueryEventListener(object : GeoQueryEventListener {
            override fun onKeyEntered(key: String, location: GeoLocation) { seen[key] = location }
            override fun onKeyExited(key: String) {}
            override fun onKeyMoved(key: String, location: GeoLocation) {}
            override fun onGeoQueryReady() {}
            override fun onGeoQueryError(error: DatabaseError?) {}
        })
        // Idling with zero duration runs the callbacks already queued, so onKeyEntered has fired
        // for every stored key before the listeners are removed.
        idle(Duration.ZERO)
        query.removeAllListeners()
        return seen
    }

    private fun idle(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

    /**
     * True while at least one listener is registered for GPS updates, which means fixes from fix
     * will be delivered.
     */
    private fun gpsListening() = shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun markerViews(a: Activity): List<View> {
        // Markers are child views of the map fragment's view, which needs the support fragment
        // manager of an AppCompatActivity.
        val map = (a as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.map)!!.view as ViewGroup
        return (0 until map.childCount).map { map.getChildAt(it) }
    }

    private fun marker(a: Activity, title: String) = markerViews(a).firstOrNull { it.contentDescription == title }

    private fun list(a: Activity, id: Int): RecyclerView {
        val rv = a.findViewById<RecyclerView>(id)
        // The list is measured and laid out at 480x3000 so its row views exist, and the height is
        // enough for all rows, before children are read.
        rv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(3000, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 3000)
        return rv
    }

    /** Member rows as "name status". */
    private fun rows(a: Activity): List<String> {
        val rv = list(a, R.id.rview_pilgrims)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
            .map { "${it.findViewById<TextView>(R.id.member_name).text} ${it.findViewById<TextView>(R.id.member_status).text}" }
    }

    private fun row(a: Activity, name: String) =
        list(a, R.id.rview_pilgrims).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
            .first { it.findViewById<TextView>(R.id.member_name).text == name }

    /**
     * Reads the camera of the map held in MapsActivity's static mMap.
     */
    private fun camera() = MapsActivity.mMap.cameraPosition

    private fun popup(item: Int) {
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's item listener directly with the chosen menu item, as a tap on it
        // would.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
    }

    /**
     * The cast throws unless the latest dialog is an AlertDialog.
     */
    private fun positive(): TextView = (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)

    /**
     * Takes the next started service off the queue and returns its class name, or null.
     */
    private fun startedService(): String? = shadowOf(app).nextStartedService?.component?.className

    /** Opens the live map for a signed-in member of group 1 and waits for its list and location request. */
    private fun liveMap(email: String): MapsActivity {
        signIn(email)
        Prefs.putInt("GroupId", 1)
        val maps = open(MapsActivity::class.java)
        // The count text carries its leading spaces as the screen sets it. Waiting for a GPS
        // listener as well makes sure later fixes reach the activity.
        waitFor { text(maps, R.id.text_online) == "    USERS: 3" && gpsListening() }
        return maps
    }

    @Test
    fun liveTrackingShowsMembersPlacesOwnFixAndOnlineMembers() {
        val maps = liveMap(pilgrim)
        // Rows read as name plus status, with the one offline member listed first.
        assertEquals(listOf("Hamid Shah Offline", "Sara Lakhani Online", "Ali Raza Khan Online"), rows(maps))
        waitFor { marker(maps, "Ajyad Hospital") != null && marker(maps, "Hotel Al Harith") != null }
        listOf("Masjid al-Haram", "Lakhani Meet Point", "Al Noor Restaurant", "Hotel Qasr Ul Arab", "Haram Imam Hussain", "Haram Hazrat Abbas")
            .forEach { assertTrue(it, marker(maps, it) != null) }

        // The fix is posted to the Backend (lat "21.4201"), centres the camera on it at zoom 15
        // and sets "visibility" to 1. After 500 ms TrackingService is started.
        fix(21.4201, 39.8261)
        waitFor { backend.user(pilgrim)["lat"].asString == "21.4201" }
        assertEquals(21.4201, camera().target.latitude, 1e-9)
        assertEquals(39.8261, camera().target.longitude, 1e-9)
        assertEquals(15f, camera().zoom)
        assertEquals(1, Prefs.getInt("visibility", 0))
        idle(Duration.ofMillis(500))
        assertEquals(TrackingService::class.java.name, startedService())

        // Member key 2 entering GeoFire gets a marker titled "2". A second write moves it, and the
        // zero idle runs that move.
        geoFire().setLocation("2", GeoLocation(21.4230, 39.8255), null)
        waitFor { marker(maps, "2") != null }
        geoFire().setLocation("2", GeoLocation(21.4240, 39.8250), null)
        idle(Duration.ZERO)

        marker(maps, "Masjid al-Haram")!!.performClick()
        // Tapping a place marker toasts its name.
        assertEquals("Masjid al-Haram", toast())

        // Tapping a member row centres the camera on that member's stored latitude 21.4190.
        // myLocation brings it back to the own fix.
        row(maps, "Hamid Shah").performClick()
        assertEquals(21.4190, camera().target.latitude, 1e-9)
        maps.findViewById<View>(R.id.myLocation).performClick()
        assertEquals(21.4201, camera().target.latitude, 1e-9)

        maps.findViewById<View>(R.id.location_direction).performClick()
        // The directions intent uses the own fix as its destination address.
        assertEquals("http://maps.google.com/maps?daddr=21.4201,39.8261", nextStarted(maps)!!.dataString)

        // Tapping a member marker opens ProfileActivity with userId "2" and from "map", and
        // finishes the map.
        marker(maps, "2")!!.performClick()
        val profile = nextStarted(maps)!!
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        assertEquals("2", profile.getStringExtra("userId"))
        assertEquals("map", profile.getStringExtra("from"))
        assertTrue(maps.isFinishing)
        // Destroys this test's only opened map. A GeoFire write afterwards must not add a marker,
        // showing the query stopped with the activity.
        opened.removeAt(0).pause().stop().destroy()
        geoFire().setLocation("3", GeoLocation(21.4190, 39.8290), null)
        idle(Duration.ZERO)
        assertNull("no query after destroy", maps.markers["3"])
    }

    @Test
    fun geoFireMembersEnterMoveAndLeaveTheMap() {
        val maps = liveMap(pilgrim)
        fix(21.4201, 39.8261)
        // Waits until the activity holds a location, so the GeoFire query is centred on the fix.
        waitFor { maps.mLastLocation != null }
        // Key 1 is the user's own id, key 4 belongs to someone outside the group, and key 3 is a
        // group member near the fix.
        geoFire().setLocation("1", GeoLocation(21.4201, 39.8261), null)
        geoFire().setLocation("4", GeoLocation(24.4672, 39.6111), null)
        geoFire().setLocation("3", GeoLocation(21.4190, 39.8290), null)
        waitFor { marker(maps, "3") != null }
        // The entering member's row switches to Online.
        assertTrue(rows(maps).contains("Hamid Shah Online"))
        assertNull("own key: no marker", marker(maps, "1"))
        assertNull("not in the group", marker(maps, "4"))

        geoFire().setLocation("3", GeoLocation(21.4300, 39.8200), null)
        // Four seconds of looper time pass before the moved marker's position is read.
        idle(Duration.ofSeconds(4))
        assertEquals(21.4300, maps.markers["3"]!!.position.latitude, 1e-9)
        assertEquals(39.8200, maps.markers["3"]!!.position.longitude, 1e-9)

        // Removing the key drops the marker and sets the member's row back to Offline.
        geoFire().removeLocation("3", null)
        waitFor { marker(maps, "3") == null }
        assertTrue(rows(maps).contains("Hamid Shah Offline"))
    }

    @Test
    fun visibilityGoesOnlineAndOfflineThroughTheBackendAndGeoFire() {
        val hidden = "hidden@lakhani.test"
        // This user (id 3) starts invisible, so the first fix brings a visibility dialog and
        // tracking does not start.
        val maps = liveMap(hidden)
        fix(21.4190, 39.8290)
        waitFor { dialogMessage() == "Please select your desired visibility status." }
        idle(Duration.ofMillis(500))
        assertNull("no tracking while invisible", startedService())
        assertEquals("Online", positive().text.toString())
        // Choosing Online stores visibility 1 on the Backend and in preferences, and writes own
        // key 3 into GeoFire at the fix, with no marker for it.
        positive().performClick()
        waitFor { backend.user(hidden)["visibility"].asInt == 1 && rows(maps).contains("Hamid Shah Online") }
        assertEquals(1, Prefs.getInt("visibility", 0))
        assertEquals(21.4190, geoKeys()["3"]!!.latitude, 1e-9)
        assertNull("own key: no marker", marker(maps, "3"))
        idle(Duration.ofMillis(500))
        assertEquals(TrackingService::class.java.name, startedService())

        // The right drawer's popup offers Offline. Choosing it stores 0 on the Backend and in
        // preferences and removes key 3 from GeoFire.
        maps.findViewById<View>(R.id.menu_drawer_right).performClick()
        popup(R.id.action_isOnline)
        assertEquals("Offline", positive().text.toString())
        positive().performClick()
        waitFor { backend.user(hidden)["visibility"].asInt == 0 && rows(maps).contains("Hamid Shah Offline") }
        assertEquals(0, Prefs.getInt("visibility", 1))
        assertFalse(geoKeys().containsKey("3"))
    }

    @Test
    fun liveTrackingSearchFiltersAndRefreshReloads() {
        val maps = liveMap(pilgrim)
        val search = maps.findViewById<EditText>(R.id.et_search)
        // The search ignores case. "zz" leaves no rows, and cancel restores all three.
        search.setText("SARA")
        assertEquals(listOf("Sara Lakhani Online"), rows(maps))
        search.setText("zz")
        assertEquals(emptyList<String>(), rows(maps))
        maps.findViewById<View>(R.id.search_cancel).performClick()
        assertEquals(3, rows(maps).size)

        // Another device takes the hidden member online; refresh shows it.
        ApiUtils.getSOService().isOnline("bearer " + backend.tokenFor("hidden@lakhani.test"), Utils.getSimpleTextBody("1")).execute()
        val placed = { marker(maps, "Ajyad Hospital") != null && marker(maps, "Hotel Al Harith") != null }
        // Waiting for the place markers first lets the initial loads finish before the fix and the
        // refresh.
        waitFor(placed)
        fix(21.4201, 39.8261)
        maps.findViewById<View>(R.id.menu_drawer_right).performClick()
        popup(R.id.action_refresh)
        // After refresh the member shows Online and the count stays at 3.
        waitFor { rows(maps).contains("Hamid Shah Online") }
        assertEquals("    USERS: 3", text(maps, R.id.text_online))
        waitFor { placed() && gpsListening() }

        // The first fix landed as the refresh began; a member entering now keeps one marker when
        // the next fix's query enters them again.
        geoFire().setLocation("2", GeoLocation(21.4230, 39.8255), null)
        waitFor { marker(maps, "2") != null }
        fix(21.4202, 39.8262)
        idle(Duration.ZERO)
        // Exactly one marker with description "2" shows that re-entering through the next fix's
        // query did not draw a duplicate.
        assertEquals(1, markerViews(maps).count { it.contentDescription == "2" })
    }

    @Test
    fun liveMapOutlivesErrorAnswersAndUnlistedIcons() {
        signIn(pilgrim)
        withServerErrors {
            open(MapsActivity::class.java)
            // Under 500 answers the map shows a general error toast. The sleep and zero idle let
            // answers still in flight be handled while the failing server is up.
            waitForToast("General error detected, please try again!")
            Thread.sleep(300)
            idle(Duration.ZERO)
        }

        // The only place has an icon name that is not listed, as the current-location screen sends.
        val places = RetrofitBuilder.getClient(app).create(IAPI::class.java)
        // Every place is removed through the API, then a single place is added with empty last two
        // arguments.
        backend.places().forEach { places.removePlace(it.asJsonObject["place_id"].asString).execute() }
        places.addPlace("Our hotel", "21.4195", "39.8255", "1", "", "").execute()
        val maps = liveMap(pilgrim)
        // The map still draws a marker for a place whose icon name is empty.
        waitFor { marker(maps, "Our hotel") != null }
    }

    @Test
    fun invisiblePilgrimsShowsOnlyHiddenMembersAndOpensTheirProfile() {
        signIn("leader@lakhani.test")
        Prefs.putInt("GroupId", 1)
        val map = open(PrivateMapsActivity::class.java)
        // The private map counts one invisible member and waits for a place marker, so the list
        // and markers have loaded.
        waitFor { text(map, R.id.text_online_pirvate) == "   INVISIBLE USERS: 1" && marker(map, "Hotel Al Harith") != null }
        assertEquals(listOf("Hamid Shah Offline"), rows(map))
        // Markers are member key 3 plus four places. The own marker described "My Location" is
        // left out of the comparison.
        assertEquals(setOf("3", "Hotel Qasr Ul Arab", "Haram Imam Hussain", "Haram Hazrat Abbas", "Hotel Al Harith"),
            markerViews(map).mapNotNull { it.contentDescription?.toString() }.filter { it != "My Location" }.toSet())

        marker(map, "Haram Imam Hussain")!!.performClick()
        // The toast text differs from the marker's description for this place.
        assertEquals("Haram Imam Hussain (A.S.)", toast())
        marker(map, "3")!!.performClick()
        val profile = nextStarted(map)!!
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        assertEquals("3", profile.getStringExtra("userId"))
        // The profile intent carries the member's coordinates as strings together with
        // comingFromInvisibleTracker, which ProfileTest uses for a maps link in the share text.
        assertEquals("21.4190", profile.getStringExtra("lat"))
        assertEquals("39.8290", profile.getStringExtra("lng"))
        assertTrue(profile.getBooleanExtra("comingFromInvisibleTracker", false))
    }

    @Test
    fun invisiblePilgrimsSearchAndRefresh() {
        signIn("leader@lakhani.test")
        Prefs.putInt("GroupId", 1)
        val map = open(PrivateMapsActivity::class.java)
        waitFor { rows(map).size == 1 }
        val search = map.findViewById<EditText>(R.id.et_search)
        // "ali" matches no hidden member. "ham" and "HAM" both match the one row, so the match
        // ignores case.
        search.setText("ali")
        assertEquals(emptyList<String>(), rows(map))
        for (typed in listOf("ham", "HAM")) {
            search.setText(typed)
            assertEquals(listOf("Hamid Shah Offline"), rows(map))
        }
        search.setText("")

        // The pilgrim goes invisible elsewhere; refresh lists and marks them too.
        ApiUtils.getSOService().isOnline("bearer " + backend.tokenFor(pilgrim), Utils.getSimpleTextBody("0")).execute()
        map.findViewById<View>(R.id.menu_drawer_right).performClick()
        popup(R.id.action_refresh)
        waitFor { text(map, R.id.text_online_pirvate) == "   INVISIBLE USERS: 2" }
        // Sorted because the row order after refresh is not checked.
        assertEquals(listOf("Ali Raza Khan Offline", "Hamid Shah Offline"), rows(map).sorted())
        assertTrue(marker(map, "1") != null && marker(map, "3") != null)
    }

    @Test
    fun drawerEntriesCheckTheGroupAndGpsBeforeOpeningMaps() {
        fun home(email: String): HomeActivity {
            signIn(email)
            // Routes LocationUpdatesService binding to a real service's binder, so HomeActivity's
            // bindService gets a connection.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent(app, LocationUpdatesService::class.java), ComponentName(app, LocationUpdatesService::class.java),
                Robolectric.buildService(LocationUpdatesService::class.java).create().get().onBind(null))
            val home = open(HomeActivity::class.java)
            // Waits until the drawer list has rows to tap.
            waitFor { list(home, R.id.rview).childCount > 0 }
            return home
        }
        fun tap(home: HomeActivity, entry: String) {
            val rv = list(home, R.id.rview)
            (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.text_menu).text == entry }
                .findViewById<View>(R.id.rb_selection).performClick()
            // 300 ms of looper time let delayed work after the tap run.
            idle(Duration.ofMillis(300))
        }

        val home = home("leader@lakhani.test")
        tap(home, "LIVE TRACKING")
        waitFor { nextStarted(home)?.component?.className == MapsActivity::class.java.name }
        // The leader's group id 1 is stored when live tracking is opened.
        assertEquals(1, Prefs.getInt("GroupId", 0))
        tap(home, "INVISIBLE PILGRIMS")
        waitFor { nextStarted(home)?.component?.className == PrivateMapsActivity::class.java.name }

        // With GPS disabled, the entry shows the enable-GPS message instead of opening a map. GPS
        // is switched back on for the rest of the test.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        tap(home, "INVISIBLE PILGRIMS")
        assertEquals("Please enable your GPS in order to process..", dialogMessage())
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        // A user without a group gets a toast, nothing is started and "inGroup" becomes false.
        val lone = home("nogroup@lakhani.test")
        tap(lone, "LIVE TRACKING")
        waitForToast("You are not assign to any group")
        assertNull(nextStarted(lone))
        assertFalse(Prefs.getBoolean("inGroup", true))
    }

    @Test
    fun backgroundTrackingKeepsEachFixAndReportsItWhileVisible() {
        signIn(pilgrim)
        // Visibility is set to 1 before the service is created, so its first fix is reported.
        Prefs.putInt("visibility", 1)
        // Only create() is called, and the fix below is still picked up.
        val tracking = Robolectric.buildService(TrackingService::class.java).create()
        fix(21.5, 39.9)
        waitFor { backend.user(pilgrim)["lat"].asString == "21.5" }
        // Each fix is kept as strings in "clat" and "clng", and also written to GeoFire key 1.
        assertEquals("21.5" to "39.9", Prefs.getString("clat", "") to Prefs.getString("clng", ""))
        assertEquals(39.9, geoKeys()["1"]!!.longitude, 1e-9)

        // After visibility turns 0, a new fix is still kept locally, but the Backend and GeoFire
        // keep 21.5.
        Prefs.putInt("visibility", 0)
        idle(Duration.ofSeconds(6))
        fix(21.6, 39.8)
        waitFor { Prefs.getString("clat", "") == "21.6" }
        Thread.sleep(300)
        idle(Duration.ZERO)
        assertEquals("21.5", backend.user(pilgrim)["lat"].asString)
        assertEquals(21.5, geoKeys()["1"]!!.latitude, 1e-9)

        // After destroy the service no longer keeps fixes, so "clat" stays at "21.6".
        tracking.destroy()
        idle(Duration.ofSeconds(6))
        fix(21.7, 39.7)
        idle(Duration.ZERO)
        assertEquals("21.6", Prefs.getString("clat", ""))

        Prefs.putInt("visibility", 1)
        // The bound service starts updates through its LocalBinder. With visibility 1, fix 21.8
        // reaches the Backend, the preferences and GeoFire.
        val bound = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        (bound.onBind(null) as LocationUpdatesService.LocalBinder).service.requestLocationUpdates()
        idle(Duration.ofSeconds(6))
        fix(21.8, 39.6)
        waitFor { backend.user(pilgrim)["lat"].asString == "21.8" }
        assertEquals("21.8", Prefs.getString("clat", ""))
        assertEquals(21.8, geoKeys()["1"]!!.latitude, 1e-9)
        // onDestroy is called directly because this service was built without keeping a
        // controller.
        bound.onDestroy()
    }
}
