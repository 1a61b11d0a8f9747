/*
 * Drives the sign-in, sign-up, forgot-password and logout screens under Robolectric against the
 * backend held by JobTest, and checks both the screens and the stored state. Sign-in is checked
 * through the Prefs and Hawk keys token, userId, name, email, isLogin and the remembered Remail
 * and Rpassword. Sign-up is checked through the user record the backend holds afterwards. The
 * app's tracking code writes to the same GeoFire pilgrim node, so key 1 is removed after every
 * test. Logout is driven from Home's drawer, and the test expects the user offline, out of
 * GeoFire, with TrackingService stopped and only the remembered credentials kept.
 */
package app.wi.lakhanipilgrimage

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.wi.lakhanipilgrimage.activities.HomeActivity
import app.wi.lakhanipilgrimage.activities.MediaActivity
import app.wi.lakhanipilgrimage.activities.SignInActivity
import app.wi.lakhanipilgrimage.activities.SignUpActivity
import app.wi.lakhanipilgrimage.activities.SplashActivity
import app.wi.lakhanipilgrimage.service.LocationUpdatesService
import app.wi.lakhanipilgrimage.service.TrackingService
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.firebase.geofire.GeoQueryEventListener
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.orhanobut.hawk.Hawk
import com.pixplicity.easyprefs.library.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

class AccountTest : JobTest() {

    /**
     * A getter, so each use builds a new GeoFire over the pilgrim node that FixTracker writes to.
     */
    private val pilgrims get() = GeoFire(FirebaseDatabase.getInstance().getReference("pilgrim"))

    /**
     * Key 1 is the pilgrim's userId after sign-in, and the logout test writes it directly;
     * removing it keeps geoKeys results from carrying over into other tests.
     */
    @After
    fun removeGeoKey() = pilgrims.removeLocation("1", null)

    /**
     * Generic shortcut: the view type comes from the call site, as in v<EditText>(R.id.et_email).
     */
    private fun <T : android.view.View> SignInActivity.v(id: Int) = findViewById<T>(id)

    /** Fills the sign-in form and presses login. */
    private fun login(screen: SignInActivity, email: String, password: String) {
        screen.v<EditText>(R.id.et_email).setText(email)
        screen.v<EditText>(R.id.et_password).setText(password)
        screen.v<TextView>(R.id.btn_login).performClick()
    }

    /** The sign-in screen the app opens from its launcher. */
    private fun signInScreen(): SignInActivity {
        // Launching SplashActivity must produce an intent for SignInActivity, and the sign-in
        // screen is then started from that same intent.
        val next = nextStarted(start(SplashActivity::class.java))!!
        assertEquals(SignInActivity::class.java.name, next.component!!.className)
        return start(SignInActivity::class.java, next)
    }

    @Test
    fun signInStoresTheUserAndOpensHome() {
        val screen = signInScreen()
        screen.v<CheckBox>(R.id.chk_remember).performClick()
        // Mixed case and surrounding spaces: the checks below expect the stored email and Remail
        // to be trimmed and lower-cased.
        login(screen, " Pilgrim@Lakhani.test ", "Pilgrim123")
        waitForToast("Welcome Onboard!")
        assertEquals(HomeActivity::class.java.name, nextStarted(screen)!!.component!!.className)
        assertTrue(screen.isFinishing)
        // The token must be the literal bearer prefix followed by 36 characters of lowercase hex
        // and dashes, the length of a hyphenated UUID.
        assertTrue(Prefs.getString("token", "").matches(Regex("bearer [0-9a-f-]{36}")))
        assertEquals(1, Prefs.getInt("userId", 0))
        assertEquals("Ali Raza Khan", Prefs.getString("name", ""))
        assertEquals("pilgrim@lakhani.test", Prefs.getString("email", ""))
        assertEquals("", Prefs.getString("profile_image", null))
        // Remember was ticked, so the email goes to Prefs Remail and the password to Hawk
        // Rpassword, exactly as they were typed once trimmed.
        assertTrue(Hawk.get("isLogin", false))
        assertEquals("pilgrim@lakhani.test", Prefs.getString("Remail", ""))
        assertEquals("Pilgrim123", Hawk.get("Rpassword", ""))
    }

    @Test
    fun signInRefusesBadInputWrongPasswordAndUnverifiedAccounts() {
        val screen = start(SignInActivity::class.java)
        // Each row holds one invalid form and the exact toast expected for it; these are read at
        // once with toast(), while backend answers further down need waitForToast.
        for ((email, password, message) in listOf(
                Triple(" ", "x", "Email is required"),
                Triple("pilgrim@", "x", "Please enter correct email address"),
                Triple("pilgrim@lakhani.test", " ", "Password is required"))) {
            login(screen, email, password)
            assertEquals(message, toast())
        }
        login(screen, "pilgrim@lakhani.test", "wrong")
        // A wrong password gets past the local checks, and the backend's refusal comes back as
        // this toast.
        waitForToast("Invalid username or password")

        login(screen, "unverified@lakhani.test", "unverified123")
        // The unverified dialog appears only after the backend replies, hence the wait before
        // reading its message.
        waitFor { dialogMessage() != null }
        assertEquals("Before you can login, you must click activation link sent to you by email.", dialogMessage())
        assertEquals("Non-Verified Account.", shadowOf(dialog() as AlertDialog).title)
        // A refused account starts no next screen, keeps sign-in open and stores neither isLogin
        // nor a token.
        assertNull(nextStarted(screen))
        assertFalse(screen.isFinishing)
        assertFalse(Hawk.get("isLogin", false) || Prefs.contains("token"))
        // Checks that Splash still routes to sign-in after the refused attempt.
        signInScreen()

        // With no active network the next login stops at the connectivity check, and because the
        // password is correct the toast can only come from the missing network.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        login(screen, "pilgrim@lakhani.test", "pilgrim123")
        assertEquals("Please check your internet and try again", toast())
    }

    /**
     * Reaches sign-up through the sign-in screen's new_memeber link and starts SignUpActivity from
     * the intent that click produced.
     */
    private fun signUpScreen(): SignUpActivity {
        val signIn = start(SignInActivity::class.java)
        signIn.v<TextView>(R.id.new_memeber).performClick()
        return start(SignUpActivity::class.java, nextStarted(signIn)!!)
    }

    private fun fill(screen: SignUpActivity, name: String, email: String, password: String) {
        screen.findViewById<EditText>(R.id.et_signup_name).setText(name)
        screen.findViewById<EditText>(R.id.et_signup_email).setText(email)
        screen.findViewById<EditText>(R.id.et_signup_password).setText(password)
    }

    /** Opens the user type list (loaded from the backend) and picks [type]. */
    private fun pickType(screen: SignUpActivity, type: String) {
        // The type list appears only after the types load, hence the wait for the dialog before
        // reading it.
        screen.findViewById<TextView>(R.id.tv_user_type).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val list = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("Pilgrim", "Group Leader"), list.items.map { it.toString() })
        // The item is picked by its index in the expected order, Pilgrim then Group Leader, and
        // the chosen name must then show in tv_user_type.
        list.clickOnItem(list.items.indexOfFirst { it == type })
        assertEquals(type, screen.findViewById<TextView>(R.id.tv_user_type).text.toString())
    }

    @Test
    fun signUpCreatesTheAccountAndReturnsToSignIn() {
        val screen = signUpScreen()
        fill(screen, "Bilal Ahmed", "Bilal@Lakhani.test", "Bilal123")
        // Group Leader is the second item in the list, and the backend must store it as
        // user_type_id 2.
        pickType(screen, "Group Leader")
        screen.findViewById<TextView>(R.id.btn_signup).performClick()
        waitForToast("Your account has been created, please sign in")
        assertTrue(screen.isFinishing)
        val user = backend.user("bilal@lakhani.test")
        assertEquals("Bilal Ahmed", user["name"].asString)
        assertEquals(2, user["user_type_id"].asInt)
        // Sign-up must also send the device model and the OS release.
        assertEquals(Build.MODEL, user["model"].asString)
        assertEquals(Build.VERSION.RELEASE, user["os"].asString)

        // Signing in at once with the new password shows the account is usable straight away.
        val signIn = start(SignInActivity::class.java)
        login(signIn, "bilal@lakhani.test", "Bilal123")
        waitForToast("Welcome Onboard!")
    }

    @Test
    fun signUpChecksTheFormAndShowsTheServerRefusal() {
        val screen = signUpScreen()
        val button = screen.findViewById<TextView>(R.id.btn_signup)
        // Each row leaves one field bad, in the order the screen checks them; the last row has
        // valid text but no user type picked yet.
        for ((fields, message) in listOf(
                listOf(" ", "a@b.co", "x") to "Name is required",
                listOf("A", " ", "x") to "Email is required",
                listOf("A", "a@b", "x") to "Please enter correct email address",
                listOf("A", "a@b.co", " ") to "Password is required",
                listOf("A", "a@b.co", "x") to "Please select user type")) {
            fill(screen, fields[0], fields[1], fields[2])
            button.performClick()
            assertEquals(message, toast())
        }
        // An existing email with a type picked passes every local check, so the refusal comes from
        // the backend.
        fill(screen, "Ali", "pilgrim@lakhani.test", "secret")
        pickType(screen, "Pilgrim")
        button.performClick()
        waitForToast("This email is already registered")
        assertFalse(screen.isFinishing)
        // The existing account keeps its password, so the refused sign-up did not overwrite it.
        assertEquals("pilgrim123", backend.user("pilgrim@lakhani.test")["password"].asString)
    }

    /**
     * Forgot password reuses MediaActivity as a web page titled Forgot Password that loads
     * R.string.forgot_password.
     */
    @Test
    fun forgotPasswordShowsTheResetPage() {
        val signIn = signInScreen()
        signIn.v<TextView>(R.id.txtForgetPass).performClick()
        val next = nextStarted(signIn)!!
        assertEquals(MediaActivity::class.java.name, next.component!!.className)
        val page = start(MediaActivity::class.java, next)
        assertEquals("Forgot Password", page.supportActionBar!!.title)
        assertEquals(app.getString(R.string.forgot_password), shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    /** Keys GeoFire holds under "pilgrim" near Makkah. */
    private fun geoKeys(): Set<String> {
        val keys = HashSet<String>()
        var ready = false
        // Centred on the same point the logout test writes key 1 to, with a 50 km radius, since
        // GeoFire radii are in kilometres.
        val query = pilgrims.queryAtLocation(GeoLocation(21.4225, 39.8262), 50.0)
        query.addGeoQueryEventListener(object : GeoQueryEventListener {
            override fun onKeyEntered(key: String, location: GeoLocation) { keys.add(key) }
            override fun onKeyExited(key: String) {}
            override fun onKeyMoved(key: String, location: GeoLocation) {}
            // onGeoQueryReady fires once every key already inside the radius has entered, so the
            // set is complete when ready turns true.
            override fun onGeoQueryReady() { ready = true }
            override fun onGeoQueryError(error: DatabaseError) {}
        })
        waitFor { ready }
        // Removing the listeners stops later writes from changing the set after it is returned.
        query.removeAllListeners()
        return keys
    }

    /** Opens Home, presses the drawer's LOGOUT and confirms; returns Home. */
    private fun logoutFromHome(): HomeActivity {
        // Robolectric hands this binder to any bind for the LocationUpdatesService intent, so Home
        // receives a real LocalBinder from a created service.
        val service = Intent(app, LocationUpdatesService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
                ComponentName(app, LocationUpdatesService::class.java),
                Robolectric.buildService(LocationUpdatesService::class.java).create().get().onBind(null))
        val home = start(HomeActivity::class.java)
        val menu = home.findViewById<RecyclerView>(R.id.rview)
        // Waits until the drawer has rows and inGroup is stored, so logout runs only after Home
        // has finished starting up.
        waitFor { (menu.adapter?.itemCount ?: 0) > 0 && Prefs.contains("inGroup") }
        // The RecyclerView needs measuring and a tall layout before the last row, LOGOUT, has a
        // view holder to click.
        menu.measure(0, 0)
        menu.layout(0, 0, 1000, 5000)
        val last = menu.adapter!!.itemCount - 1
        val row = menu.findViewHolderForAdapterPosition(last)!!.itemView
        assertEquals("LOGOUT", row.findViewById<TextView>(R.id.text_menu).text.toString())
        row.findViewById<android.view.View>(R.id.rb_selection).performClick()
        // Advances the main looper by 300 ms so that work delayed by the click runs before the
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals("Are you sure to logout?", dialogMessage())
        (dialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming logout finishes Home and starts SplashActivity.
        waitFor { home.isFinishing }
        assertEquals(SplashActivity::class.java.name, nextStarted(home)!!.component!!.className)
        return home
    }

    @Test
    fun logoutGoesOfflineAndKeepsOnlyARememberedSignIn() {
        var signIn = signInScreen()
        signIn.v<CheckBox>(R.id.chk_remember).performClick()
        login(signIn, "pilgrim@lakhani.test", "pilgrim123")
        // A next started screen means the backend accepted the sign-in.
        waitFor { nextStarted(signIn) != null }
        // Writes key 1 directly so that its removal at logout can be observed.
        pilgrims.setLocation("1", GeoLocation(21.4225, 39.8262), null)
        assertTrue("1" in geoKeys())

        logoutFromHome()
        // Logout must set the user's visibility to 0 at the backend, drop key 1 from GeoFire and
        // stop TrackingService.
        assertEquals(0, backend.user("pilgrim@lakhani.test")["visibility"].asInt)
        assertFalse("1" in geoKeys())
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // None of the session keys may remain in Prefs after logout.
        assertFalse(Prefs.contains("token") || Prefs.contains("userId") || Prefs.contains("name") || Prefs.contains("Rpassword"))
        assertFalse(Hawk.get("isLogin", false))

        // With remember ticked, the next sign-in screen opens with both fields filled and the box
        // checked.
        signIn = signInScreen()
        assertEquals("pilgrim@lakhani.test", signIn.v<EditText>(R.id.et_email).text.toString())
        assertEquals("pilgrim123", signIn.v<EditText>(R.id.et_password).text.toString())
        assertTrue(signIn.v<CheckBox>(R.id.chk_remember).isChecked)

        // Unchecking the box before the next sign-in forgets the credentials at logout.
        signIn.v<CheckBox>(R.id.chk_remember).performClick()
        // Logs in with the pre-filled fields while remember is now off.
        signIn.v<TextView>(R.id.btn_login).performClick()
        waitFor { nextStarted(signIn) != null }
        logoutFromHome()
        signIn = signInScreen()
        // Empty fields and an unchecked box show that this logout dropped the remembered
        // credentials.
        assertEquals("", signIn.v<EditText>(R.id.et_email).text.toString())
        assertEquals("", signIn.v<EditText>(R.id.et_password).text.toString())
        assertFalse(signIn.v<CheckBox>(R.id.chk_remember).isChecked)
    }
}
