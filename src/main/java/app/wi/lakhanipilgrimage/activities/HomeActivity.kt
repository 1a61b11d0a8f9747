/*
 * Shows the signed-in home screen: a navigation drawer with the user's name and avatar read from
 * stored preferences, a WebView that loads the stored "news" address and can switch videos to
 * fullscreen, and a GPS status line. onCreate wires the WebView and the drawer, then init fills
 * the drawer header and calls userInfo. A successful userInfo response stores the user type,
 * builds the drawer menu and only then calls checkUserInGroup, which stores group membership. The
 * activity also observes the shared ObservableObject, and while started it keeps
 * LocationUpdatesService bound through the application context, asking it for location updates
 * once connected.
 */
package app.wi.lakhanipilgrimage.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.design.widget.Snackbar
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Toast

import app.rubbickcube.sido.fonts.robotoRegular
import app.wi.lakhanipilgrimage.InsideWebViewClient
import app.wi.lakhanipilgrimage.R
import app.wi.lakhanipilgrimage.Utils
import app.wi.lakhanipilgrimage.adapter.MenuAdapter
import app.wi.lakhanipilgrimage.api.ApiUtils
import app.wi.lakhanipilgrimage.model.MenuData
import app.wi.lakhanipilgrimage.model.UserGroupResponse
import app.wi.lakhanipilgrimage.model.UserInfo
import app.wi.lakhanipilgrimage.service.LocationUpdatesService
import app.wi.lakhanipilgrimage.service.NetworkInfoUtils
import app.wi.lakhanipilgrimage.service.ObservableObject
import app.wi.lakhanipilgrimage.webview.VideoEnabledWebChromeClient
import app.wi.lakhanipilgrimage.webview.VideoEnabledWebView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.crashlytics.android.Crashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.pixplicity.easyprefs.library.Prefs

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Calendar
import java.util.Observable
import java.util.Observer

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeActivity : AppCompatActivity(), Observer {

    private var webView: VideoEnabledWebView? = null
    private var webChromeClient: VideoEnabledWebChromeClient? = null

    /**
     * Handles notifications from ObservableObject. A Boolean is taken as the GPS provider state
     * and redraws the status line. Of strings, only "closeDrawer" has an effect, and any other
     * value is ignored.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is Boolean) {
            setGPSStatus(arg)
        } else if (arg is String) {
            if (arg == "closeDrawer") {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
            }
        }
    }

    private var menuAdapter: MenuAdapter? = null

    /**
     * Glide settings shared by the drawer avatar: the avatar drawable shows while loading and when
     * loading fails, the image is center-cropped, and results are cached on disk.
     */
    val options = RequestOptions()
        .centerCrop()
        .placeholder(R.drawable.avatar)
        .error(R.drawable.avatar)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .priority(Priority.HIGH)


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setSupportActionBar(findViewById(R.id.toolbar))

        val nonVideoLayout = findViewById<View>(R.id.nonVideoLayout)
        val videoLayout = findViewById<ViewGroup>(R.id.videoLayout)
//        noinspection all
        val loadingView = layoutInflater.inflate(R.layout.view_loading_video, null)
        webView = findViewById<VideoEnabledWebView>(R.id.webView)
        // The anonymous subclass overrides onProgressChanged with an empty body, so page-load
        // progress is ignored here.
        webChromeClient =
            object : VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {
                override fun onProgressChanged(view: WebView, progress: Int) {}
            }
        (webChromeClient as VideoEnabledWebChromeClient).setOnToggledFullscreen(object :
            VideoEnabledWebChromeClient.ToggledFullscreenCallback {
            override fun toggledFullscreen(fullscreen: Boolean) {
                // Hide the system bars and keep the screen on while a video plays fullscreen
                if (fullscreen) {
                    val attrs = window.attributes
                    // The flags are OR-ed into a copy of the attributes, and assigning
                    // window.attributes back is what applies the change to the window.
                    attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
                    attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    window.attributes = attrs
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        //noinspection all
                        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_IMMERSIVE)
                    }
                } else {
                    val attrs = window.attributes
                    // AND with the inverted flag clears only that bit, so any other window flags
                    // set elsewhere stay as they were.
                    attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                    attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
                    window.attributes = attrs
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        //noinspection all
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
                    }
                }

            }
        })

        webView?.webChromeClient = webChromeClient
        webView?.webViewClient = InsideWebViewClient()
        // Loads the page stored under "news", or "#" when that preference has never been written.
        webView?.loadUrl(Prefs.getString("news", "#"))

        Crashlytics.log("Name: " + Prefs.getString("name", ""))
        Crashlytics.log("Email: " + Prefs.getString("email", ""))
        val cal = Calendar.getInstance()
        Crashlytics.log("Date: " + cal.time.toString())


        // Registration here is paired with deleteObserver in onDestroy, so the shared singleton
        // stops holding and calling a destroyed activity.
        ObservableObject.getInstance().addObserver(this)
        val toggle = ActionBarDrawerToggle(
            this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar),
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        // syncState makes the toolbar's drawer icon match whether the drawer is currently open or
        // closed.
        toggle.syncState()
        init()
    }

    private fun init() {
        setupNav()
        userInfo()

    }


    /**
     * Rebuilds the drawer entries in display order. Any type other than exactly "Pilgrim" gets
     * three extra entries (case-sensitive equals), so "Pilgrim" yields 7 rows and, for example,
     * "Admin" yields 10.
     */
    private fun setUpMenu(userType: String) {

        // A fresh list on each call means a repeated call replaces the menu instead of appending
        // duplicates.
        menuDatas = ArrayList()

        var data = MenuData()
        data.menuImage = R.drawable.whats_new
        data.menuTitle = "What's New"
        menuDatas.add(data)

        data = MenuData()
        data.menuImage = R.drawable.user_profile
        data.menuTitle = "PROFILE"
        menuDatas.add(data)

        data = MenuData()
        data.menuImage = R.drawable.tour_plane
        data.menuTitle = "PACKAGES"
        menuDatas.add(data)

        data = MenuData()
        data.menuImage = R.drawable.tracking_live
        data.menuTitle = "LIVE TRACKING"
        menuDatas.add(data)


        if (!userType.equals("Pilgrim")) {
            data = MenuData()
            data.menuImage = R.drawable.invisibile_eyes
            data.menuTitle = "INVISIBLE PILGRIMS"
            menuDatas.add(data)

            data = MenuData()
            data.menuImage = R.drawable.add_new_user
            data.menuTitle = "Manage Users"
            menuDatas.add(data)

            data = MenuData()
            data.menuImage = R.drawable.add_place
            data.menuTitle = "Add Place"
            menuDatas.add(data)
        }


        data = MenuData()
        data.menuImage = R.drawable.tour_tracking
        data.menuTitle = "MESSAGES"

        data = MenuData()
        data.menuImage = R.drawable.media_play
        data.menuTitle = "MEDIA"
        menuDatas.add(data)


        data = MenuData()
        data.menuImage = R.drawable.share_icon
        data.menuTitle = "SHARE"
        menuDatas.add(data)

        data = MenuData()
        data.menuImage = R.drawable.logout_icon
        data.menuTitle = "LOGOUT"
        menuDatas.add(data)


        menuAdapter = MenuAdapter(this@HomeActivity, menuDatas, 0)
        val manager = LinearLayoutManager(this)
        // The safe calls mean nothing is attached, and no exception is thrown, if the layout has
        // no rview.
        findViewById<RecyclerView>(R.id.rview)?.layoutManager = manager
        findViewById<RecyclerView>(R.id.rview)?.adapter = menuAdapter

    }


    private fun setupNav() {
        // Shows at most the first two space-separated words, so "Ann Marie Smith" becomes "Ann
        // Marie". split always returns at least one element, so name[0] exists even for a single
        // word.
        val name = Prefs.getString("name", "").split(" ")
        if (name.size > 1) {
            findViewById<robotoRegular>(R.id.text_user_name_nav).text = "${name[0]} ${name[1]}"
        } else {
            findViewById<robotoRegular>(R.id.text_user_name_nav).text = name[0]
        }
        Glide.with(this@HomeActivity)
            .load(Prefs.getString("profile_image", ""))
            .apply(options)
            .into(findViewById<CircleImageView>(R.id.profile_image_user))

    }

    /**
     * Reports only whether the GPS provider is enabled. Network-based location is not considered.
     */
    private fun checkGPSstatus(): Boolean {
        val locationManager: LocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    }

    /**
     * Checks again on every resume, because the user may have changed location settings while the
     * activity was in the background.
     */
    override fun onResume() {
        super.onResume()

        val isGPSEnable = checkGPSstatus()
        setGPSStatus(isGPSEnable)
    }

    private fun setGPSStatus(isGPSEnable: Boolean) {
        // The suffix appears only when "visibility" is 1. With GPS on and visibility 1 the text is
        // "GPS ENABLED | Status: Online". With GPS off it is "Turn on Location Services" whatever
        // the visibility.
        val gpsStatus = "GPS ENABLED" + (if (Prefs.getInt("visibility", 0) == 1) " | Status: Online" else "")
        findViewById<robotoRegular>(R.id.txt_gps_status).text = if (!isGPSEnable) "Turn on Location Services" else gpsStatus
        findViewById<ImageView>(R.id.image_gps).setColorFilter(Color.parseColor(if (isGPSEnable) "#4CAF50" else "#FF5252"))
    }

    /**
     * Asks the server whether the user belongs to a group, posting the stored token to the stored
     * end_point plus "users/check". The progress dialog is dismissed on every outcome.
     */
    private fun checkUserInGroup() {
        val soService = ApiUtils.getSOService()
        val token = Prefs.getString("token", "")
        val url = Prefs.getString("end_point", "") + "users/check"
        val pd = Utils.progressDialog(this@HomeActivity, null, "Please wait for a moment...")
        pd.show()
        soService.userInGroup(url, token).enqueue(object : Callback<UserGroupResponse> {
            override fun onResponse(call: Call<UserGroupResponse>?, response: Response<UserGroupResponse>?) {
                pd.dismiss()

                if (response?.isSuccessful!!) {
                    // On success, inGroup and GroupId are stored, with GroupId 0 meaning no group.
                    // The menu adapter is then redrawn so rows are rebound after these values
                    // change.
                    if (response.body()?.success!!) {
                        Prefs.putBoolean("inGroup", true)
                        Prefs.putInt("GroupId", response.body()?.groupId?.groupId!!)
                        menuAdapter?.notifyDataSetChanged()
                    } else {
                        Prefs.putBoolean("inGroup", false)
                        Prefs.putInt("GroupId", 0)
                        menuAdapter?.notifyDataSetChanged()
                    }
                } else {
                    Toast.makeText(this@HomeActivity, "General error detected, please try again!", Toast.LENGTH_LONG).show()
                }

            }

            override fun onFailure(call: Call<UserGroupResponse>?, t: Throwable?) {
                pd.dismiss()
                Toast.makeText(this@HomeActivity, "General error detected, please try again!", Toast.LENGTH_LONG).show()
            }
        })
    }


    /**
     * Sends the current user's details to the server and uses the reply to build the drawer menu.
     * The menu is built only on a successful response. On an unsuccessful HTTP status the dialog
     * just closes, and on failure a toast is shown; in both cases no menu is created.
     */
    private fun userInfo() {
        val soService = ApiUtils.getSOService()
        val token = Prefs.getString("token", "")
        val pd = Utils.progressDialog(this@HomeActivity, null, "Please wait for a moment...")
        pd.show()


        val emptyBody = Utils.getSimpleTextBody("")
        // The coordinates prefer "clat"/"clng", fall back to "mlat"/"mlng", and then fall back to
        // "0.0".
        val latBody = Utils.getSimpleTextBody(Prefs.getString("clat", Prefs.getString("mlat", "0.0")))
        val lngBody = Utils.getSimpleTextBody(Prefs.getString("clng", Prefs.getString("mlng", "0.0")))
        val ipBody = Utils.getSimpleTextBody(NetworkInfoUtils.getIPAddress(true))
        // The stored "fcm_token" is used when present; otherwise the token currently held by
        // FirebaseInstanceId is sent.
        val tokenBody = Utils.getSimpleTextBody(Prefs.getString("fcm_token", FirebaseInstanceId.getInstance().token))
        soService.userInit(token = token, location = emptyBody, lat = latBody, lng = lngBody, ip_address_update = ipBody, fcmToken = tokenBody).enqueue(object : Callback<UserInfo> {
            override fun onResponse(call: Call<UserInfo>?, response: Response<UserInfo>?) {
                pd.dismiss()
                if (response?.isSuccessful!!) {
                    // The same first user type is shown, saved under "userType" and used to build
                    // the menu; a missing type counts as "Pilgrim".
                    val userType = response.body()?.usertypes?.getOrNull(0)?.name ?: "Pilgrim"
                    findViewById<robotoRegular>(R.id.text_email_nav).text = userType
                    Prefs.putString("userType", userType)
                    setUpMenu(userType)
                    // Called only after setUpMenu, so the adapter that checkUserInGroup refreshes
                    // already exists.
                    checkUserInGroup()
                }

            }

            override fun onFailure(call: Call<UserInfo>?, t: Throwable?) {
                pd.dismiss()
                Toast.makeText(this@HomeActivity, "General error detected, please try again!", Toast.LENGTH_LONG).show()
            }
        })
    }

    private var doubleBackToExitPressedOnce = false

    /**
     * The first press sets the flag and shows a snackbar. A second press within 2000 ms calls
     * finishAffinity, which finishes every activity below this one in the task. Otherwise the
     * delayed reset clears the flag and the cycle restarts.
     */
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            finishAffinity()
            return
        }
        doubleBackToExitPressedOnce = true
        Snackbar.make(window.decorView.rootView, "Press back again to exit!!", Snackbar.LENGTH_LONG)
            .show()

        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }


    /**
     * Assigned only in setUpMenu, so reading it before userInfo succeeds throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var menuDatas: ArrayList<MenuData>
    internal var recyclerView: RecyclerView? = null

    private var mLocationService: LocationUpdatesService? = null
    /**
     * Tracks whether the service is currently bound, so onStop unbinds only when a connection is
     * live.
     */
    private var mBound: Boolean = false

    // Monitors the state of the connection to the service.
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast to LocalBinder works only because the service runs in this process and
            // returns its local binder. Location updates are requested as soon as the connection
            // is made.
            val binder = service as LocationUpdatesService.LocalBinder
            mLocationService = binder.service
            mBound = true
            mLocationService?.requestLocationUpdates()
        }

        // Clears the service reference and the bound flag when the connection is lost.
        override fun onServiceDisconnected(name: ComponentName) {
            mLocationService = null
            mBound = false
        }
    }

    override fun onStart() {
        super.onStart()
        // Binds through the application context, and onStop unbinds through that same context, as
        // Android requires for a matching unbind.
        applicationContext.bindService(Intent(this, LocationUpdatesService::class.java), mServiceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        ObservableObject.getInstance().deleteObserver(this)
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()

        if (mBound) {
            // Unbind from the service.
            mBound = false
            applicationContext.unbindService(mServiceConnection)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.home, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_refresh) {
            // Refresh reloads whatever page the WebView is currently showing.
            webView?.reload()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Callable from outside the activity. It unbinds first, then uses the reference it still holds
     * to ask the service to remove location updates.
     */
    fun stopLocationService() {
        unbindService(mServiceConnection)
        mLocationService?.removeLocationUpdates()
    }
}
