/*
 * Base class for Robolectric tests that run the app's real screens against a local Backend on port
 * 8089. Before each test it starts the Backend, grants fine and coarse location, enables the GPS
 * provider, writes the "end_point" preference and initialises Hawk. It stops the Backend after the
 * test. Subclasses call signIn to write the keys a sign-in writes, open screens with start, feed
 * GPS fixes with fix, and poll with waitFor while the main looper drains queued callbacks.
 * withServerErrors puts a server that answers 500 on the same port for the length of a block.
 */
package app.wi.lakhanipilgrimage

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import backend.Backend
import com.orhanobut.hawk.Hawk
import com.pixplicity.easyprefs.library.Prefs
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

/** Runs the real activities against the backend stand-in on the settings' port. */
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {

    /**
     * Reassigned by withServerErrors, so tests must read it through this property each time
     * instead of keeping an earlier instance.
     */
    lateinit var backend: Backend
    val app: Application get() = RuntimeEnvironment.getApplication()
    val locationManager get() = app.getSystemService(LocationManager::class.java)

    @Before
    fun startBackend() {
        backend = Backend.start(8089)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Written before any activity starts, so code that reads "end_point" at creation sees the
        // string resource's value.
        Prefs.putString("end_point", app.getString(R.string.end_point))
        // Hawk must be initialised here because signIn's Hawk.put and the splash tests depend on
        // it.
        Hawk.init(app).build()
    }

    @After
    fun stopBackend() = backend.stop()

    /** Stores what a sign-in stores, with a token the backend issued for this user. */
    fun signIn(email: String) {
        val user = backend.user(email)
        // The token is stored with its "bearer " prefix already attached, the same form
        // TrackingTest builds by hand for direct API calls.
        Prefs.putString("token", "bearer " + backend.tokenFor(email))
        Prefs.putInt("userId", user["id"].asInt)
        Prefs.putString("name", user["name"].asString)
        Prefs.putString("email", email)
        Hawk.put("isLogin", true)
    }

    /** Idles the main looper until [done] holds, letting backend answers arrive. */
    fun waitFor(done: () -> Boolean) {
        // Ten-second budget: each round idles the main looper, checks done, then sleeps 20 ms so
        // network threads can post their answers, giving roughly 500 rounds.
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        // fail throws, so a waitFor call that returns normally always means done() held.
        fail("timed out")
    }

    /** Runs [block] while a server on the backend's port answers every request with status 500. */
    fun withServerErrors(block: () -> Unit) {
        // The Backend must stop first to free port 8089 for the failing server.
        backend.stop()
        val failing = HttpServer.create(InetSocketAddress("localhost", 8089), 0)
        // A length of -1 sends the 500 status with no body, and the exchange is closed at once.
        failing.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        failing.start()
        try {
            block()
        } finally {
            // The finally block stops the failing server and starts a new Backend even if the
            // block throws, so @After stopBackend still finds a running one.
            failing.stop(0)
            backend = Backend.start(8089)
        }
    }

    /**
     * setup() drives create, start and resume, so the returned activity is already visible.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun waitForToast(text: String) = waitFor { toast() == text }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    /**
     * Returns null unless the latest dialog is still showing, and reads its text from the
     * platform's standard message view.
     */
    fun dialogMessage(): String? = dialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Each call takes the next recorded start off the queue, so two calls in a row return
     * different intents or null.
     */
    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun fix(lat: Double, lng: Double) {
        val l = Location(LocationManager.GPS_PROVIDER)
        l.latitude = lat
        l.longitude = lng
        l.time = System.currentTimeMillis()
        // Both the wall-clock and elapsed-realtime stamps are set to now, with 5 m accuracy,
        // before the shadow LocationManager delivers the fix to GPS listeners.
        l.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        l.accuracy = 5f
        shadowOf(locationManager).simulateLocation(l)
    }
}
