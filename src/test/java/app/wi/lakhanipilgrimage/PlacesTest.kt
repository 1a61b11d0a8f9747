/*
 * Tests the place screens. The map picker lists places as markers and rows, filters them, and
 * removes one only after the Backend confirms. It searches an address through Geocoder and passes
 * the map centre to the result screen, which adds a titled, categorised place. The
 * current-location screen waits for a GPS fix, and the push-notification screen shows its extras
 * and link. The FoundAddresses shadow makes every Geocoder lookup return the shared list found.
 * openPlaces signs in, sets that list and waits for the four seeded markers. The tests then check
 * what was sent through backend.places() and backend.user().
 */
package app.wi.lakhanipilgrimage

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import app.wi.lakhanipilgrimage.activities.CurrentLocationActivity
import app.wi.lakhanipilgrimage.activities.MapLocationPickResultActivity
import app.wi.lakhanipilgrimage.activities.MapPickActivity
import app.wi.lakhanipilgrimage.activities.PushNotificationActivity
import app.wi.lakhanipilgrimage.retrofit.IAPI
import app.wi.lakhanipilgrimage.retrofit.RetrofitBuilder
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration
import java.util.Locale

/**
 * Installs the Geocoder shadow for every test in this class.
 */
@Config(shadows = [PlacesTest.FoundAddresses::class])
class PlacesTest : JobTest() {

    /** Every Geocoder lookup (by name or by position) finds [found]. */
    @Implements(Geocoder::class)
    class FoundAddresses {
        @Implementation
        fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> {
            // Recorded on each reverse lookup. addPlaceAtTheSearchedCentre expects false, which
            // means the lookup ran off the main thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper()
            return found
        }

        @Implementation
        fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) = listener.onGeocode(found)

        /**
         * Companion state lives for the whole test process. openPlaces resets found, but
         * onMainThread only changes when a reverse lookup runs.
         */
        companion object {
            var found = listOf<Address>()
            var onMainThread = true
        }
    }

    private val clockTower = Address(Locale.US).apply {
        featureName = "Clock Tower"
        setAddressLine(0, "Ajyad St")
        locality = "Makkah"
        latitude = 21.4189
        longitude = 39.8262
    }

    /**
     * The seeded names in the order the list rows show them. The markers appear in the reverse of
     * this order.
     */
    private val seeded = listOf("Ajyad Hospital", "Al Noor Restaurant", "Lakhani Meet Point", "Masjid al-Haram")

    private fun openPlaces(email: String = "leader@lakhani.test"): MapPickActivity {
        signIn(email)
        FoundAddresses.found = listOf(clockTower)
        val pick = start(MapPickActivity::class.java)
        // Four is the seeded place count, so the test starts only once the picker has drawn every
        // seeded marker.
        waitFor { markers(pick).size >= 4 }
        return pick
    }

    /** Titles of the place markers on the map (the own-fix and search pins have none). */
    private fun markers(a: Activity): List<String> {
        // A map child counts as a place marker only when it has no tag and has a content
        // description, and that description is taken as its title.
        val map = a.findViewById<ViewGroup>(R.id.map)
        return (0 until map.childCount).map { map.getChildAt(it) }
            .filter { it.tag == null && it.contentDescription != null }.map { it.contentDescription.toString() }
    }

    private fun rows(a: Activity): List<String> {
        // Idles 50 ms of looper time so a pending filter or adapter change is laid out before the
        // rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val list = a.findViewById<RecyclerView>(R.id.rview_pilgrims)
        // Only attached child views are read, so this lists the rows that are laid out, not the
        // whole adapter.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.place_name).text.toString() }
    }

    private fun row(a: Activity, name: String): View {
        val list = a.findViewById<RecyclerView>(R.id.rview_pilgrims)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.place_name).text == name }
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** Searches the Clock Tower in the place field, then taps the pick button. */
    private fun pickSearchedPlace(pick: MapPickActivity): MapLocationPickResultActivity {
        val field = pick.findViewById<EditText>(R.id.autocomplete_fragment)
        field.setText("clock tower")
        // Sends the IME search action the keyboard's search key would send, which starts the name
        // lookup.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The map centre reaching the found latitude shows that the search moved the camera.
        waitFor { pick.mapLat == clockTower.latitude }
        click(pick, R.id.floatingActionButton)
        // Robolectric records the picker's start without launching it, so the result screen is
        // started from that recorded intent.
        return start(MapLocationPickResultActivity::class.java, nextStarted(pick)!!)
    }

    /**
     * The last entry is the most recently stored place.
     */
    private fun lastPlace() = backend.places().last().asJsonObject

    private fun JsonObject.str(key: String) = this[key].asString

    @Test
    fun placesListFiltersAndRemovesAfterTheServerAgrees() {
        val pick = openPlaces()
        // Markers come in the reverse of the row order, for example the last seeded row is the
        // first marker.
        assertEquals(seeded.reversed(), markers(pick))
        assertEquals(seeded, rows(pick))

        // The filter ignores case, so "MEET" matches exactly one row.
        pick.findViewById<EditText>(R.id.et_search).setText("MEET")
        assertEquals(listOf("Lakhani Meet Point"), rows(pick))
        click(pick, R.id.search_cancel)
        assertEquals(seeded, rows(pick))

        row(pick, "Al Noor Restaurant").findViewById<View>(R.id.place_remove).performClick()
        waitForToast("Location removed successfully")
        assertFalse("Al Noor Restaurant" in markers(pick))
        // The removed row's Backend record has place_id "3", and it must be gone from the Backend
        // too.
        assertFalse(backend.places().any { it.asJsonObject.str("place_id") == "3" })
    }

    @Test
    fun markerStaysWhenTheServerRefusesOrIsGone() {
        val pick = openPlaces()
        // Another device removed the hospital first.
        RetrofitBuilder.getClient(app).create(IAPI::class.java).removePlace("4").execute()
        row(pick, "Ajyad Hospital").findViewById<View>(R.id.place_remove).performClick()
        waitForToast("Error while deleting")
        // The marker stays when the server refuses the delete.
        assertTrue("Ajyad Hospital" in markers(pick))

        // With the Backend stopped, the delete gets no reply at all.
        backend.stop()
        row(pick, "Masjid al-Haram").findViewById<View>(R.id.place_remove).performClick()
        // The previous toast was the refusal message, so this waits for any new toast and then
        // checks that it is not the success message.
        waitFor { toast() != "Error while deleting" }
        assertNotEquals("Location removed successfully", toast())
        assertTrue("Masjid al-Haram" in markers(pick))

        // A 500 answer produces the same error toast as a refusal, and the marker still stays.
        withServerErrors {
            row(pick, "Lakhani Meet Point").findViewById<View>(R.id.place_remove).performClick()
            waitForToast("Error while deleting")
        }
        assertTrue("Lakhani Meet Point" in markers(pick))
    }

    @Test
    fun addPlaceAtTheSearchedCentre() {
        val pick = openPlaces()
        val result = pickSearchedPlace(pick)
        // The location text joins the address line and locality, then the coordinates on a new
        // line, all taken from the shadow's found address.
        waitFor { text(result, R.id.location) == "Ajyad St Makkah\n(21.4189 , 39.8262)" }
        // The reverse lookup for the picked centre must not run on the main thread.
        assertFalse(FoundAddresses.onMainThread)

        result.findViewById<EditText>(R.id.place_title).setText("Clock Tower Gate")
        // Choosing the hospital category is stored as type "Medical" with icon "hospital", as the
        // assertion below shows.
        click(result, R.id.hospital)
        click(result, R.id.ll_place_add)
        waitForToast("Location added successfully")
        assertTrue(result.isFinishing)

        val stored = lastPlace()
        // inserted_by is the signed-in user's Backend id, compared as a string.
        assertEquals(listOf("Clock Tower Gate", "21.4189", "39.8262", backend.user("leader@lakhani.test")["id"].asString, "Medical", "hospital"),
            listOf("place_name", "lat", "lng", "inserted_by", "type_name", "icon_name").map { stored.str(it) })
        // The new place appears first in the picker's list, ahead of the seeded ones.
        assertEquals("Clock Tower Gate", rows(pick).first())
        assertTrue("Clock Tower Gate" in markers(pick))
    }

    @Test
    fun oneCategoryAtATimeAndNothingSentWithoutTitleOrCategory() {
        val result = pickSearchedPlace(openPlaces())
        // No title and no category: the screen shows "Fill all details". A title alone gets the
        // same answer.
        click(result, R.id.ll_place_add)
        assertEquals("Fill all details", toast())
        result.findViewById<EditText>(R.id.place_title).setText("Bus stop")
        click(result, R.id.ll_place_add)
        assertEquals("Fill all details", toast())
        shadowOf(Looper.getMainLooper()).idle()
        // After idling, the Backend still holds only the four seeded places, so neither failed
        // attempt sent anything.
        assertEquals(4, backend.places().size())

        // The categories act as one group: tapping bus after mosque leaves only bus checked.
        click(result, R.id.mosque)
        click(result, R.id.bus)
        val checked = listOf(R.id.mosque, R.id.bus, R.id.trian).map { result.findViewById<RadioButton>(it).isChecked }
        assertEquals(listOf(false, true, false), checked)
        click(result, R.id.ll_place_add)
        waitForToast("Location added successfully")
        // The bus category is stored as type "Station" with icon "bus".
        assertEquals(listOf("Bus stop", "Station", "bus"), listOf("place_name", "type_name", "icon_name").map { lastPlace().str(it) })
    }

    @Test
    fun currentLocationWaitsForTheFixThenAddsANamedPlace() {
        signIn("pilgrim@lakhani.test")
        val screen = start(CurrentLocationActivity::class.java)
        // A progress dialog is up from the start while the screen waits for its first fix.
        val hud = dialog()!!
        screen.findViewById<EditText>(R.id.place_title).setText("Our hotel")
        // Tapping add before any fix sends nothing: the dialog stays and the Backend count stays
        // at four.
        click(screen, R.id.ll_place_add)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(hud.isShowing)
        assertEquals(4, backend.places().size())

        fix(21.4195, 39.8255)
        waitFor { !hud.isShowing }
        // Once the fix arrives the dialog closes and the location reads "lat , lng".
        assertEquals("21.4195 , 39.8255", text(screen, R.id.location))
        click(screen, R.id.ll_place_add)
        waitForToast("Location added successfully")
        assertTrue(screen.isFinishing)
        // A place added from the current location carries an empty type_name.
        assertEquals(listOf("Our hotel", "21.4195", "39.8255", backend.user("pilgrim@lakhani.test")["id"].asString, ""),
            listOf("place_name", "lat", "lng", "inserted_by", "type_name").map { lastPlace().str(it) })

        // Reopening the picker as the same user shows the new place among the markers.
        assertTrue("Our hotel" in markers(openPlaces("pilgrim@lakhani.test")))
    }

    @Test
    fun pushNotificationShowsExtrasAndOpensTheLink() {
        val url = "http://localhost:8089/pages/news"
        val intent = Intent(app, PushNotificationActivity::class.java).putExtra("activity", "Notification")
            .putExtra("title", "Departure").putExtra("message", "The bus leaves at six.")
        // A copy of the intent gets the url extra. The original, without a url, is used for the
        // second screen.
        val screen = start(PushNotificationActivity::class.java, Intent(intent).putExtra("url", url))
        // The "activity" extra becomes the action bar title.
        assertEquals("Notification", screen.supportActionBar!!.title)
        assertEquals(listOf("Departure", "The bus leaves at six.", "LEARN MORE..."),
            listOf(R.id.txt_title, R.id.txt_message, R.id.textview).map { text(screen, it) })
        click(screen, R.id.textview)
        val opened = nextStarted(screen)!!
        assertEquals(Intent.ACTION_VIEW to Uri.parse(url), opened.action to opened.data)

        val noLink = start(PushNotificationActivity::class.java, intent)
        // Without a url the link text is made invisible.
        assertEquals(View.INVISIBLE, noLink.findViewById<View>(R.id.textview).visibility)
    }
}
