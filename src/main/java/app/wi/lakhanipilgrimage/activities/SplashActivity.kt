package app.wi.lakhanipilgrimage.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity

import app.wi.lakhanipilgrimage.R

import com.orhanobut.hawk.Hawk
import com.pixplicity.easyprefs.library.Prefs

/**
 * Launcher: stores the backend and page addresses in Prefs, asks for the location permissions when
 * missing, then opens Home for a signed-in user, else Sign in. It does not wait for the permission
 * answer; the screens that need location check it again.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Hawk.init(this).build()

        Prefs.putString("end_point", getString(R.string.end_point))
        Prefs.putString("news", getString(R.string.news))
        Prefs.putString("forgot_password", getString(R.string.forgot_password))

        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (permissions.any { ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED })
            ActivityCompat.requestPermissions(this, permissions, 1)

        val next = if (Hawk.get("isLogin", false)) HomeActivity::class.java else SignInActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }
}
