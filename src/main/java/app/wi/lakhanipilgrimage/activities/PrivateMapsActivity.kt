/*
 * Shows the members of the stored group whose visibility is 0 on a Google map, lists them in a
 * searchable drawer and centres the camera on the device. onCreate wires the views and the member
 * adapter, requests the map asynchronously and, when online, connects a GoogleApiClient.
 * onConnected then checks the location settings and requests fused updates, and the camera moves
 * to each fix that arrives. onMapReady turns on map controls, installs the marker click handler
 * and fetches members through Retrofit; once the tiles load, it adds the fixed landmark markers
 * and starts the route download. The map sits in a companion lateinit field so the nested FetchUrl
 * task can hand it to ParserTask, and onMapReady must set it before any marker or camera code
 * runs.
 */
package app.wi.lakhanipilgrimage.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.Toast

import app.rubbickcube.sido.fonts.robotoRegular
import app.wi.lakhanipilgrimage.R
import app.wi.lakhanipilgrimage.Utils
import app.wi.lakhanipilgrimage.adapter.MemberAdapterPrivate
import app.wi.lakhanipilgrimage.api.ApiUtils
import app.wi.lakhanipilgrimage.mapline.ParserTask
import app.wi.lakhanipilgrimage.model.Member
import app.wi.lakhanipilgrimage.model.Pilgrim
import app.wi.lakhanipilgrimage.service.LocationUpdatesService

import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoQuery
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.pixplicity.easyprefs.library.Prefs

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import kotlin.UninitializedPropertyAccessException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The platform LocationListener callbacks below are empty, and positions arrive only through the
 * fused listener registered in setInitialLocation.
 */
class PrivateMapsActivity : AppCompatActivity(), OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener , LocationListener {
    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // If neither location permission is granted, the method stops here, so no controls, click
        // handler, member markers or landmark markers are set up.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        mMap.isMyLocationEnabled = true
        mMap.uiSettings.isZoomControlsEnabled = true
        mMap.uiSettings.isCompassEnabled = true
        Utils.changeMyLocation(findViewById(R.id.map))
        mMap.setOnMarkerClickListener(GoogleMap.OnMarkerClickListener { marker ->
            if (Utils.isOnline(this@PrivateMapsActivity)) {

                // Member markers are titled with the member id (see fetchPilgrims), and every "m"
                // character is stripped before comparing, so a title of "57" stays "57".
                val userId = marker?.title?.replace("m", "")

                marker?.title?.let {
                    // Landmark titles from plotLine are tested first, by substring, and only show
                    // a toast; any other title is treated as a member id.
                    if (it.contains("Hotel Qasr Ul Arab")) {

                        Toast.makeText(this@PrivateMapsActivity, "Hotel Qasr Ul Arab", Toast.LENGTH_LONG).show()

                    } else {
                        if (it.contains("Haram Imam")) {

                            Toast.makeText(this@PrivateMapsActivity, "Haram Imam Hussain (A.S.)", Toast.LENGTH_LONG).show()

                        } else {
                            if (it.contains("Haram Hazrat")) {

                                Toast.makeText(this@PrivateMapsActivity, "Haram Hazrat Abbas (A.S.)", Toast.LENGTH_LONG).show()

                            }else {if (it.contains("Hotel Al Harith")) {

                                Toast.makeText(this@PrivateMapsActivity, "Hotel Al Harith", Toast.LENGTH_LONG).show()

                            }else{
                                var member: Member? = null

                                // This is a linear scan in which the last entry with a matching id
                                // wins. If nothing matches, member stays null, so the lat and lng
                                // extras are null while userId is still sent.
                                for (i in filterPilgrimList.indices) {
                                    if (filterPilgrimList[i].id.toString() == userId) {
                                        member = filterPilgrimList[i]
                                    }
                                }

                                val intent = Intent(this@PrivateMapsActivity, ProfileActivity::class.java)
                                intent.putExtra("lat", member?.lat)
                                intent.putExtra("lng", member?.lng)
                                intent.putExtra("comingFromInvisibleTracker", true)
                                intent.putExtra("userId", userId)
                                intent.putExtra("from", "map")
                                startActivity(intent)
                            } }
                        }
                    }}
            } else {
                showAlertDialog("Internet connection is required to proceed..")
            }

            // Returning true consumes the click, so the map's default info window and camera move
            // do not run.
            true
        })
        fetchPilgrims(mMap)

        // Landmarks and the route are drawn only after the map finishes loading, and the refresh
        // path calls plotLine itself because mMap.clear() removes them.
        mMap.setOnMapLoadedCallback {

            plotLine()
        }
    }

    companion object {
        /**
         * Shared by every instance and by the nested FetchUrl, which holds no outer reference;
         * reading it before onMapReady assigns it throws UninitializedPropertyAccessException.
         */
        lateinit var mMap: GoogleMap
    }

    val userMap = HashMap<Int, Member>()
    /**
     * Holds the latest fused fix, or null until the first update arrives. The my-location and
     * directions buttons do nothing while it is null.
     */
    private var mLastLocation: Location? = null
    private var geoFire: GeoFire? = null
    private var memberAdapter: MemberAdapterPrivate? = null
    private var pilgrims: MutableList<Member> = ArrayList()
    private var countPilgrims: MutableList<Member> = ArrayList()
    /**
     * Members with visibility 0 from the latest fetch, and the source for the drawer, the search
     * filter and the marker click lookup. Each successful response replaces it with a new list,
     * which is why the adapter is handed the list again through refreshMemberList.
     */
    private var filterPilgrimList: MutableList<Member> = ArrayList()
    private var mBound = false
    private var mLocationService: LocationUpdatesService? = null
    private var online = 0
    private var offline = 0
    private var geoQuery: GeoQuery? = null
    private var googleApiClient: GoogleApiClient? = null
    /**
     * lat and lng are copied from each fix, and goToMyLocation needs both to be non-null.
     */
    var lat: Double? = null
    var lng: Double? = null
    private var request: LocationRequest? = null
    private var zoom = 0f
    /**
     * Request code that links the location-settings resolution dialog to onActivityResult.
     */
    private var REQUEST_CHECK_SETTINGS = 1000

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps_private)

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.menu_map_activity)
        // The action bar is hidden, so the drawer is opened from the custom icon wired in init
        // instead.
        supportActionBar?.hide()


        // The adapter starts with the same list object as filterPilgrimList, and later fetches
        // reassign the field and push the new list through refreshMemberList.
        memberAdapter = MemberAdapterPrivate(this, this.filterPilgrimList, 0, findViewById(R.id.drawer_layout_maps))
        if (memberAdapter != null) {
            val layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.rview_pilgrims)?.layoutManager = layoutManager
            findViewById<RecyclerView>(R.id.rview_pilgrims)?.adapter = memberAdapter
        }

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        init()

        // When offline, the client is never connected, so the camera is never centred on the
        // device; the alert's OK button also closes the activity.
        if (Utils.isOnline(this)) {
            setupLocationManager()
        } else {
            showAlertDialog("Please check your internet coverage..")
        }
    }

    private fun init() {

        findViewById<FloatingActionButton>(R.id.myLocation).setOnClickListener {
            if (mLastLocation != null) {
                goToMyLocation(mLastLocation!!)
            }
        }

        findViewById<ImageView>(R.id.location_direction).setOnClickListener {
            if (mLastLocation != null) {
                openMapdirection()
            }
        }

        // Filtering runs after every edit with the full current text. Clearing through
        // search_cancel triggers it with an empty string, which matches every member and restores
        // the whole list.
        findViewById<EditText>(R.id.et_search).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(result: Editable?) {

                filterdList(result.toString())
            }
        })

        findViewById<ImageView>(R.id.search_cancel).setOnClickListener {
            findViewById<EditText>(R.id.et_search).setText("")
        }

        findViewById<ImageView>(R.id.menu_drawre_icon).setOnClickListener {

            findViewById<DrawerLayout>(R.id.drawer_layout_maps).openDrawer(Gravity.START)
        }

        findViewById<ImageView>(R.id.menu_drawer_right).setOnClickListener {
            showPopUpMenu(this, findViewById<ImageView>(R.id.menu_drawer_right))
        }
    }

    private fun setupLocationManager() {

        // The client is built once and reused. connect() leads to onConnected, which calls
        // createLocationRequest, or to onConnectionFailed.
        if (googleApiClient == null) {
            googleApiClient = GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build()
        }

        googleApiClient?.connect()
    }

    private fun createLocationRequest() {

        // The request asks for high-accuracy fixes no faster than every 10000 ms, only after at
        // least 1 m of movement, and stops after 3 updates.
        request = LocationRequest()

        request?.smallestDisplacement = 1f

        request?.fastestInterval = 10000
        request?.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        request?.numUpdates = 3

        val builder = LocationSettingsRequest.Builder().addLocationRequest(request!!)
        // Asks Play services to always show the enable-location dialog when the settings need
        // changing.
        builder.setAlwaysShow(true)

        val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
            override fun onResult(result: LocationSettingsResult) {

                val status = result.status
                // Only SUCCESS and RESOLUTION_REQUIRED are handled; any other status code requests
                // no location updates.
                when (status.statusCode) {

                    LocationSettingsStatusCodes.SUCCESS -> {

                        setInitialLocation()
                    }

                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {

                        // The user's answer comes back to onActivityResult under
                        // REQUEST_CHECK_SETTINGS. If sending the intent fails, the exception is
                        // swallowed and no updates are requested.
                        status.startResolutionForResult(this@PrivateMapsActivity, REQUEST_CHECK_SETTINGS)
                    } catch (e: IntentSender.SendIntentException) {/*ignore the error.*/
                    }
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            when (resultCode) {

                Activity.RESULT_OK -> {

                    setInitialLocation()
                    Toast.makeText(this, "Location enabled by user!", Toast.LENGTH_LONG).show()
                }

                // Declining to enable location closes this screen.
                Activity.RESULT_CANCELED -> {

                    finish()
                    Toast.makeText(this, "You can not use Seatcheck with our your current location.", Toast.LENGTH_LONG).show()
                }

                else -> {

                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun setInitialLocation() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // request must already have been built by createLocationRequest, and both callers (the
        // SUCCESS branch and RESULT_OK) run only after it has been.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, object : com.google.android.gms.location.LocationListener {
            override fun onLocationChanged(location: Location?) {
                mLastLocation = location
                lat = mLastLocation?.latitude
                lng = mLastLocation?.longitude

                // Jumps without animation to the fix at zoom 15.
                val cameraPosition = CameraUpdateFactory.newLatLngZoom(LatLng(mLastLocation?.latitude!!, mLastLocation?.longitude!!), 15f)
                mMap.moveCamera(cameraPosition)
                // Disconnects right after handling a fix, and this class never reconnects the
                // client, so later centring uses the stored lat and lng.
                googleApiClient?.disconnect()
            }
        })
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Toast.makeText(this, "Google api client is not connected", Toast.LENGTH_LONG).show()
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    override fun onProviderEnabled(provider: String?) {

    }

    override fun onConnected(bundle: Bundle?) {
        createLocationRequest()
    }

    override fun onProviderDisabled(provider: String?) {

    }

    override fun onConnectionSuspended(cause: Int) {

    }

    override fun onLocationChanged(location: Location?) {

    }

    @SuppressLint("MissingPermission")
    private fun fetchPilgrims(googleMap: GoogleMap) {
        // The progress dialog is dismissed in both onResponse and onFailure.
        val pd = Utils.progressDialog(this@PrivateMapsActivity, null, "Please wait for a moment...")
        pd.show()
        val api = ApiUtils.getSOService()
        val groupId = Prefs.getInt("GroupId", 0)
        val token = Prefs.getString("token", "")

        val groupIdBody = Utils.getSimpleTextBody(groupId.toString())

        api.fetchPilgrims(token, groupIdBody).enqueue(object : Callback<Pilgrim> {
            override fun onResponse(call: Call<Pilgrim>?, response: Response<Pilgrim>?) {

                pd.dismiss()
                if (response!!.isSuccessful) {
                    filterPilgrimList = ArrayList()
                    val body = response.body()

                    if (body?.success!!) {
                        pilgrims = response.body()?.groupUsers!!
                        // Reverses the list in place, so the server order [A, B, C] shows as [C,
                        // B, A] in the drawer.
                        pilgrims.reverse()

                        for (i in pilgrims.indices) {
                            // Only members whose visibility is 0 are kept for the list and the
                            // markers.
                            if (pilgrims[i].visibility == 0) {
                                filterPilgrimList.add(pilgrims[i])
                            }
                        }
                        countOnlineOffline(filterPilgrimList)
                        // If an UninitializedPropertyAccessException is thrown while refreshing
                        // the adapter or adding markers, it is swallowed, and the members after
                        // that point get no marker.
                        try {
                            memberAdapter?.refreshMemberList(filterPilgrimList)

                            for (i in filterPilgrimList.indices) {
                                val pilgrim = filterPilgrimList[i]
                                // A member without both coordinate strings still appears in the
                                // drawer but gets no marker.
                                if (!pilgrim.lat.isNullOrEmpty() && !pilgrim.lng.isNullOrEmpty()) {

                                    val smallMarker = createCustomMarker(this@PrivateMapsActivity, pilgrim.name, pilgrim.colorCode, "")

                                    googleMap.addMarker(MarkerOptions()
                                            .position(LatLng(pilgrim.lat!!.toDouble(), pilgrim.lng!!.toDouble()))
                                            .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                                            .title(pilgrim.id.toString()))

                                }
                            }


                        } catch (e: UninitializedPropertyAccessException) {

                        }

                    } else {
                        // Shows the server's failure message, and pressing OK closes the activity.
                        showAlertDialog(response.body()?.message)
                    }
                } else {
                    Utils.isOnline(this@PrivateMapsActivity)
                    Toast.makeText(this@PrivateMapsActivity, "General error detected, please try again!", Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<Pilgrim>?, t: Throwable?) {

                pd.dismiss()
                Toast.makeText(this@PrivateMapsActivity, "General error detected, please try again!", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Refresh path started from the popup menu. It empties the lists, the map and the counters,
     * then runs the same fetch as fetchPilgrims against mMap and redraws the landmarks itself.
     */
    private fun fetchPilgrimsList() {
        if (pilgrims.isNotEmpty()) pilgrims.clear()
        if (filterPilgrimList.isNotEmpty()) filterPilgrimList.clear()
        // Removes everything drawn on the map, including the landmark markers, so plotLine runs
        // again after a successful response.
        mMap.clear()
        markers.clear()
        geoQuery?.removeAllListeners()

        online = 0
        offline = 0

        val pd = Utils.progressDialog(this@PrivateMapsActivity, null, "Please wait for a moment...")
        pd.show()
        val api = ApiUtils.getSOService()
        val groupId = Prefs.getInt("GroupId", 0)
        val token = Prefs.getString("token", "")

        val groupIdBody = Utils.getSimpleTextBody(groupId.toString())

        api.fetchPilgrims(token, groupIdBody).enqueue(object : Callback<Pilgrim> {
            override fun onResponse(call: Call<Pilgrim>?, response: Response<Pilgrim>?) {

                pd.dismiss()
                if (response!!.isSuccessful) {
                    filterPilgrimList = ArrayList()
                    val body = response.body()

                    if (body?.success!!) {
                        pilgrims = response.body()?.groupUsers!!
                        pilgrims.reverse()

                        for (i in pilgrims.indices) {
                            if (pilgrims[i].visibility == 0) {
                                filterPilgrimList.add(pilgrims[i])
                            }
                        }

                        // Unlike fetchPilgrims, the adapter is updated before the count label and
                        // outside any try block.
                        memberAdapter?.refreshMemberList(filterPilgrimList)
                        countOnlineOffline(filterPilgrimList)

                        for (i in filterPilgrimList.indices) {
                            val pilgrim = filterPilgrimList[i]
                            if (!pilgrim.lat.isNullOrEmpty() && !pilgrim.lng.isNullOrEmpty()) {

                                val smallMarker = createCustomMarker(this@PrivateMapsActivity, pilgrim.name, pilgrim.colorCode, "")

                                mMap.addMarker(MarkerOptions().position(LatLng(pilgrim.lat!!.toDouble(), pilgrim.lng!!.toDouble()))
                                        .icon(BitmapDescriptorFactory.fromBitmap(smallMarker)).title(pilgrim.id.toString()))

                            }
                        }
                        // Re-adds the landmarks and starts a new route download; a failed response
                        // leaves the map empty.
                        plotLine()
                    } else {
                        showAlertDialog(response.body()?.message)
                    }
                } else {
                    Toast.makeText(this@PrivateMapsActivity, "General error detected, please try again!", Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<Pilgrim>?, t: Throwable?) {

                pd.dismiss()
                Toast.makeText(this@PrivateMapsActivity, "General error detected, please try again!", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Each name and the typed text are lower-cased with the default locale, and the name is checked
     * for containing the text.
     * Empty text matches everyone. Only the adapter's shown list changes; filterPilgrimList is
     * left intact.
     */
    private fun filterdList(charText: String) {

        val temp = ArrayList<Member>()
        for (d in filterPilgrimList) {

            if (d.name.toLowerCase(Locale.getDefault()).contains(charText.toLowerCase(Locale.getDefault()))) {
                temp.add(d)
            }
        }

        memberAdapter?.filteredMember(temp)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Every item reports itself handled, so the superclass implementation never runs.
        return when (item.itemId) {

            android.R.id.home -> {
                findViewById<DrawerLayout>(R.id.drawer_layout_maps).openDrawer(Gravity.START)
                return true
            }

            else -> {
                true
            }
        }
    }

    private fun showPopUpMenu(context: Context, view: View) {

        val overflow = PopupMenu(context, view)
        overflow.menuInflater.inflate(R.menu.live_tracking_private, overflow.menu)
        overflow.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {

            override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
                val id = menuItem?.itemId
                // Only the refresh item is handled; any other item falls through and returns
                // false.
                when (id) {
                    R.id.action_refresh -> {
                        fetchPilgrimsList()
                        return true
                    } else -> {

            }
                }
                return false
            }
        })
        overflow.show()
    }

    private fun showAlertDialog(message: String?) {
        val alertDialogBuilder = AlertDialog.Builder(this@PrivateMapsActivity)
        alertDialogBuilder.setMessage(message).setTitle(null)
        // The OK button dismisses the dialog and finishes the activity, so every alert shown by
        // this class ends the screen.
        alertDialogBuilder.setPositiveButton("OK") { dialog, which ->

            dialog?.dismiss()
            this@PrivateMapsActivity.finish()
        }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Renders marker_layout off-screen into a bitmap, showing the name and an icon tinted with
     * colorCode. Red ("#ff0000") is used when colorCode is null or empty, and a non-empty value
     * must be a string that Color.parseColor accepts, such as "#RRGGBB".
     */
    fun createCustomMarker(context: Context, profileName: String?, colorCode: String?, profileImage: String): Bitmap {

        val marker: View = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.marker_layout, null)
        val mScreenMetrics = DisplayMetrics()
        val txtName = marker.findViewById<robotoRegular>(R.id.alias_text)
        txtName.text = profileName
        val markerImage = marker.findViewById<ImageView>(R.id.marker_image)
        markerImage.setColorFilter(Color.parseColor(if (colorCode.isNullOrEmpty()) "#ff0000" else colorCode))

        (context as Activity).windowManager.defaultDisplay.getMetrics(mScreenMetrics)
        marker.layoutParams = ViewGroup.LayoutParams(43, 50)
        marker.measure(mScreenMetrics.widthPixels, mScreenMetrics.heightPixels)
        marker.layout(0, 0, mScreenMetrics.widthPixels, mScreenMetrics.heightPixels)
        marker.buildDrawingCache()
        // The bitmap takes the measured size, so measure and layout must run first. Drawing onto a
        // Canvas over it captures the view without attaching it to a window.
        val bitmap = Bitmap.createBitmap(marker.measuredWidth, marker.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        marker.draw(canvas)

        return bitmap
    }

    private fun checkGPSstatus(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private fun goToMyLocation(location: Location?) {

        // Does nothing until a fix has set lat and lng; otherwise it animates to them at zoom 15.
        if (location != null && lat != null && lng != null) {
            mLastLocation = location
            val cameraPosition = CameraUpdateFactory.newLatLngZoom(LatLng(lat!!, lng!!), 15f)
            mMap.animateCamera(cameraPosition)
        }
    }

    private fun openMapdirection() {
        try {
            // Passes the last fix as the destination of a maps URL, leaving the handling app to
            // choose the start point. init calls this only when mLastLocation is non-null.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + mLastLocation?.latitude + "," + mLastLocation?.longitude)))
        } catch (e: ActivityNotFoundException) {
            // Reached when no installed app can handle the view intent.
            Toast.makeText(this@PrivateMapsActivity, "GoogleMap services not installed", Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Covers the case where no fix ever arrived, because setInitialLocation otherwise
        // disconnects earlier.
        googleApiClient?.disconnect()
    }

    /**
     * Sends the token plus the place text and coordinates as text bodies, and
     * UpdateLastKnownLocationCallback only logs the outcome.
     */
    private fun updateLastKnowLocation(lat: String, lng: String, location: String) {
        val api = ApiUtils.getSOService()
        val token = Prefs.getString("token", "")
        val locationBody = Utils.getSimpleTextBody(location)
        val latBody = Utils.getSimpleTextBody(lat)
        val lngBody = Utils.getSimpleTextBody(lng)

        api.updateLastKnownLocation(token, locationBody, latBody, lngBody)
                .enqueue(UpdateLastKnownLocationCallback())
    }

    private fun countOnlineOffline(list: List<Member>) {

        val textCount = findViewById<robotoRegular>(R.id.text_online_pirvate)

        // Shows only the size of the list passed in, for example 12 members gives "   INVISIBLE
        // USERS: 12", leading spaces included.
        textCount.text = "   INVISIBLE USERS: " + list.size.toString()
    }

    /**
     * Keyed by String and emptied on each refresh.
     */
    val markers = HashMap<String, Marker>()

    /**
     * Adds four fixed landmark markers whose titles the click handler matches by substring, then
     * downloads a route between fixed coordinates. Each call adds new markers, so a second call
     * without mMap.clear() duplicates them.
     */
    private fun plotLine() {

        // Locations
        val qasrUlArab = LatLng(31.9948973, 44.3102761)

        val hotelAlHarith = LatLng(32.6176003, 44.0398756)
        val haramImamHussain = LatLng(32.6163712, 44.0324185)
        val haramHazratAbbas = LatLng(32.6171635, 44.0361415)
        // Creating custom markers for locations
        val qasrUlArabMarker = createCustomMarkerForPoint(this@PrivateMapsActivity, "Hotel Qasr Ul Arab", R.drawable.hotel_icon)
        mMap.addMarker(MarkerOptions()
                .position(qasrUlArab)
                .icon(BitmapDescriptorFactory.fromBitmap(qasrUlArabMarker))
                .title("Hotel Qasr Ul Arab"))

        val haramImamHussainMarker = createCustomMarkerForPoint(this@PrivateMapsActivity, "Haram Imam Hussain", R.drawable.mosque_icon)
        mMap.addMarker(MarkerOptions()
                .position(haramImamHussain)
                .icon(BitmapDescriptorFactory.fromBitmap(haramImamHussainMarker))
                .title("Haram Imam Hussain"))

        val haramHazratAbbasMarker = createCustomMarkerForPoint(this@PrivateMapsActivity, "Haram Hazrat Abbas", R.drawable.mosque_icon)
        mMap.addMarker(MarkerOptions()
                .position(haramHazratAbbas)
                .icon(BitmapDescriptorFactory.fromBitmap(haramHazratAbbasMarker))
                .title("Haram Hazrat Abbas"))


        val hotelAlHarithMarker = createCustomMarkerForPoint(this@PrivateMapsActivity, "Hotel Al Harith", R.drawable.hotel_icon)
        mMap.addMarker(MarkerOptions()
                .position(hotelAlHarith)
                .icon(BitmapDescriptorFactory.fromBitmap(hotelAlHarithMarker))
                .title("Hotel Al Harith"))


        // Builds the request by appending a JSON query with fixed origin and destination
        // coordinates to the directions_url string resource.
        val url = getString(R.string.directions_url) + "json?origin=31.9952975,44.311761&destination=32.6175512,44.0394444&sensor=false&key=YOUR_API_KEY"

        // A fresh task is created on every call because an AsyncTask instance can be executed only
        // once.
        val fetchUrl = FetchUrl()

        // Start downloading json data from Google Directions API
        fetchUrl.execute(url)
    }

    /**
     * Renders a landmark icon like createCustomMarker does, but from marker_layout_points, with
     * the drawable set in a circular image view and 60×80 layout params.
     */
    fun createCustomMarkerForPoint(context: Context, name: String?, @DrawableRes image: Int): Bitmap {

        val marker: View = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.marker_layout_points, null)
        val mScreenMetrics = DisplayMetrics()
        val iconImage = marker.findViewById<CircleImageView>(R.id.profile_image_marker_place)
        iconImage.setImageResource(image)

        (context as Activity).windowManager.defaultDisplay.getMetrics(mScreenMetrics)
        marker.layoutParams = ViewGroup.LayoutParams(60, 80)
        marker.measure(mScreenMetrics.widthPixels, mScreenMetrics.heightPixels)
        marker.layout(0, 0, mScreenMetrics.widthPixels, mScreenMetrics.heightPixels)
        marker.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(marker.measuredWidth, marker.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        marker.draw(canvas)

        return bitmap
    }

    /**
     * Declared as a nested class rather than an inner one, so it holds no Activity reference and
     * reaches the map only through the companion mMap.
     */
    private class FetchUrl : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg url: String): String {
            // If the download throws, an empty string is returned, and onPostExecute still passes
            // it on to ParserTask.
            var data = ""

            try {
                // Fetching the data from web service
                data = Utils.downloadUrl(url[0])
                Log.d("Background Task data", data)
            } catch (e: Exception) {
                Log.d("Background Task", e.toString())
            }

            return data
        }

        /**
         * Runs on the main thread and gives ParserTask whatever map mMap holds at that moment.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            val parserTask = ParserTask(mMap)
            parserTask.execute(result)
        }

    }

}
