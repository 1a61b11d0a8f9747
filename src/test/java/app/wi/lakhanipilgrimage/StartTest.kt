/*
 * Tests the splash screen. It opens sign-in unless Hawk's "isLogin" is set, in which case it opens
 * home. It writes the "end_point" and "forgot_password" preferences from string resources. It asks
 * for both location permissions only when the application lacks them, and moves on to sign-in
 * either way.
 */
package app.wi.lakhanipilgrimage

import app.wi.lakhanipilgrimage.activities.HomeActivity
import app.wi.lakhanipilgrimage.activities.SignInActivity
import app.wi.lakhanipilgrimage.activities.SplashActivity
import com.orhanobut.hawk.Hawk
import com.pixplicity.easyprefs.library.Prefs
import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.robolectric.Shadows.shadowOf
import org.junit.Test

class StartTest : JobTest() {

    @Test
    fun splashOpensSignInWithoutLoginAndHomeWithIt() {
        // Preferences are cleared so the splash must write "end_point" and "forgot_password"
        // itself.
        Prefs.clear()
        val splash = start(SplashActivity::class.java)
        assertEquals(SignInActivity::class.java.name, nextStarted(splash)!!.component!!.className)
        assertEquals(app.getString(R.string.end_point), Prefs.getString("end_point", ""))
        assertEquals(app.getString(R.string.forgot_password), Prefs.getString("forgot_password", ""))

        Hawk.put("isLogin", true)
        // With "isLogin" true, a second splash goes to HomeActivity instead.
        assertEquals(HomeActivity::class.java.name, nextStarted(start(SplashActivity::class.java))!!.component!!.className)
    }

    @Test
    fun splashAsksForLocationPermissionsOnlyWhenMissing() {
        val granted = start(SplashActivity::class.java)
        // JobTest already granted both permissions, so nothing is requested.
        assertNull(shadowOf(granted).lastRequestedPermission)
        // Takes the first splash's started intent off the queue, so the later nextStarted reads
        // the second splash's.
        nextStarted(granted)
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app).denyPermissions(*permissions)
        val splash = start(SplashActivity::class.java)
        // Exactly fine and coarse location are requested, in that order.
        assertEquals(permissions.toList(), shadowOf(splash).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(SignInActivity::class.java.name, nextStarted(splash)!!.component!!.className)
    }
}
