/*
 * Shows a group's members on a map, with live positions from GeoFire, fixed and server-loaded
 * place markers, and a directions route. onCreate wires the list adapter, builds the route,
 * requests the map and creates GeoFire over the "pilgrim" database reference, then loads members
 * with Retrofit. A successful load starts a chain: setupLocationManager connects the
 * GoogleApiClient, onConnected calls createLocationRequest, and a passed settings check reaches
 * setInitialLocation, which requests fused location updates. fireGeoQueryLister keeps three pieces
 * of shared state in step as keys enter, move and leave: the pilgrims list, the adapter and the
 * key-to-marker map. Drawing goes through the companion mMap, which is assigned only in
 * onMapReady.
 */
package app.wi.lakhanipilgrimage.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.ServiceConnection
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
import android.os.IBinder
import android.support.annotation.DrawableRes
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v4.widget.DrawerLayout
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
import app.wi.lakhanipilgrimage.LatLngInterpolator
import app.wi.lakhanipilgrimage.R
import app.wi.lakhanipilgrimage.Utils
import app.wi.lakhanipilgrimage.adapter.MemberAdapter
import app.wi.lakhanipilgrimage.api.ApiUtils
import app.wi.lakhanipilgrimage.mapline.MapAnimator
import app.wi.lakhanipilgrimage.mapline.ParserTask
import app.wi.lakhanipilgrimage.model.Member
import app.wi.lakhanipilgrimage.model.MyResponse
import app.wi.lakhanipilgrimage.model.Pilgrim
import app.wi.lakhanipilgrimage.retrofit.IAPI
import app.wi.lakhanipilgrimage.retrofit.RetrofitBuilder
import app.wi.lakhanipilgrimage.service.LocationUpdatesService

import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.firebase.geofire.GeoQuery
import com.firebase.geofire.GeoQueryEventListener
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
import com.google.firebase.FirebaseApp
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.kaopiz.kprogresshud.KProgressHUD
import com.pixplicity.easyprefs.library.Prefs

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The map, GoogleApiClient and LocationManager callbacks all land on this activity; its
 * LocationManager callbacks have empty bodies.
 */
class MapsActivity : AppCompatActivity(), OnMapReadyCallback,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    LocationListener {

    /**
     * Built in onCreate over the "pilgrim" reference; fireGeoQueryLister queries it.
     */
    var geoFire: GeoFire? = null
    /**
     * Each new query replaces this one. Its listeners are removed before replacement, on reload
     * and in onDestroy, so an old query stops touching markers.
     */
    private var geoQuery: GeoQuery? = null
    /**
     * Stays null until the first successful member fetch calls setupLocationManager. onResume uses
     * its non-null state to decide whether to reload.
     */
    var googleApiClient: GoogleApiClient? = null
    /**
     * fireGeoQueryLister uses it as the query centre and force-unwraps it. openMapdirection uses
     * it as the destination, and both buttons in init do nothing while it is null.
     */
    var mLastLocation: Location? = null
    /**
     * mServiceConnection sets this on bind and clears it on unbind.
     */
    private var mLocationService: LocationUpdatesService? = null
    private var mBound = false
    var memberAdapter: MemberAdapter? = null
    /**
     * createLocationRequest builds it and setInitialLocation reuses it, so it is non-null whenever
     * setInitialLocation runs from the settings chain.
     */
    private var request: LocationRequest? = null
    /**
     * For the signed-in member, 1 means shown and 0 hidden. The visibility dialog offers the
     * opposite state, for example 1 offers "Offline".
     */
    var visibility = 0
    private var zoom = 0f

    /**
     * plotLine puts fixed markers at these four points: A and D get the hotel icon, B and C the
     * mosque icon.
     */
    val pointA = LatLng(31.9948973, 44.3102761)
    val pointD = LatLng(32.6176003, 44.0398756)
    val pointB = LatLng(32.6163712, 44.0324185)
    val pointC = LatLng(32.6171635, 44.0361415)

    /**
     * Only onKeyMoved sets these, for the signed-in member's own key. goToMyLocation needs both,
     * so the camera button does nothing until that key has moved.
     */
    var lat: Double?=null
    var lng: Double?=null
    /**
     * createRoute fills it and startAnim hands it to MapAnimator.
     */
    var bangaloreRoute: MutableList<LatLng>? = ArrayList()

    val userMap = HashMap<Int, Member>()

    /**
     * Each fetch replaces it with the server list in reversed order. GeoFire callbacks match keys
     * to it by id string, and the search filter reads it.
     */
    internal var pilgrims: MutableList<Member> = ArrayList()
    private var countPilgrims: MutableList<Member> = ArrayList()
    private var filterPilgrimList: MutableList<Member> = ArrayList()

    /**
     * The same request code links the settings resolution in createLocationRequest to
     * onActivityResult.
     */
    private var REQUEST_CHECK_SETTINGS = 1000


    /**
     * The order matters. Firebase is initialised before the database lookup, and the adapter is
     * attached over the still-empty list. The route exists before any animation. GeoFire is
     * created before the member fetch that can lead to a query.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)

        // FirebaseApp must be initialised before FirebaseDatabase.getInstance is called below.
        FirebaseApp.initializeApp(this)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.menu_map_activity)
        // The action bar is hidden, so the drawer opens from the menu icon wired in init.
        supportActionBar?.hide()

        // The adapter starts with the empty pilgrims list. Later data reaches it through
        // addPilgrims or refreshMemberList, because each fetch replaces the list object.
        memberAdapter = MemberAdapter(
            this@MapsActivity,
            pilgrims,
            0,
            findViewById(R.id.drawer_layout_maps))

        if (memberAdapter != null) {
            val mLayoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.rview_pilgrims)
                ?.layoutManager = mLayoutManager
            findViewById<RecyclerView>(R.id.rview_pilgrims)
                ?.adapter = memberAdapter
        }


        createRoute()


        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        val ref = FirebaseDatabase.getInstance().getReference("pilgrim")
        geoFire = GeoFire(ref)
        init()

        // With no connection, the dialog's OK button finishes the activity, so nothing else loads.
        if (Utils.isOnline(this@MapsActivity))
            fetchPilgrims()
        else {
            showAlertDialog("Please check your internet coverage..")
        }
    }


    /**
     * Sets up the screen's click and text listeners. The location buttons check mLastLocation at
     * click time rather than at setup.
     */
    private fun init() {

        findViewById<FloatingActionButton>(R.id.myLocation).setOnClickListener {
            if (mLastLocation != null)
                goToMyLocation(mLastLocation)
        }

        findViewById<ImageView>(R.id.location_direction).setOnClickListener {
            if (mLastLocation != null)
                openMapdirection()
        }

        // Every edit re-filters the whole member list, not the list the adapter is currently
        // showing.
        findViewById<EditText>(R.id.et_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                filterdList(s.toString())

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })


        // Clearing the text fires afterTextChanged with "", which every name contains, so the full
        // list comes back.
        findViewById<ImageView>(R.id.search_cancel).setOnClickListener {
            findViewById<EditText>(R.id.et_search).setText("")
        }


        findViewById<ImageView>(R.id.menu_drawre_icon).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout_maps).openDrawer(Gravity.START)
        }

        findViewById<ImageView>(R.id.menu_drawer_right).setOnClickListener {
            showPopUpMenu(this@MapsActivity, findViewById(R.id.menu_drawer_right))
        }

    }


    /**
     * Without either location permission, the method returns before my-location, the marker click
     * listener and the map-loaded callback are set. On that path no route and no fixed place
     * markers are drawn, and marker taps are not handled.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        )
            return

        mMap.isMyLocationEnabled = true
        mMap.uiSettings.isZoomControlsEnabled = true
        mMap.uiSettings.isCompassEnabled = true

        Utils.changeMyLocation(findViewById(R.id.map))

        // Member markers carry snippet "user" and the member id as title. Tapping one closes this
        // screen and opens ProfileActivity for that id; any other marker only toasts its title.
        // Returning true consumes the tap, so the map's default camera move and info window don't
        // happen.
        mMap.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {
                if (Utils.isOnline(this@MapsActivity)) {
                    if (marker.title != null)
                        if (marker.snippet.equals("user")) {
                            finish()
                            // Titles set in onKeyEntered are plain ids, so removing "m" leaves
                            // them unchanged, for example "42" stays "42".
                            val id = marker.title.replace("m", "")
                            val intent = Intent(this@MapsActivity, ProfileActivity::class.java)
                            intent.putExtra("userId", id)
                            intent.putExtra("from", "map")
                            startActivity(intent)

                        } else {
                            Toast.makeText(this@MapsActivity, marker.title, Toast.LENGTH_LONG).show()
                        }

                } else {
                    showAlertDialog("Internet connection is required to proceed..")
                }
                return true
            }

        })

        // plotLine waits for the map to finish loading before it adds its markers and starts the
        // directions download.
        mMap.setOnMapLoadedCallback(object : GoogleMap.OnMapLoadedCallback {
            override fun onMapLoaded() {
                plotLine()
            }
        })
    }


    override fun onStop() {
        super.onStop()
    }

    /**
     * Removing the query listeners stops GeoFire callbacks from adding markers after the activity
     * is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        geoQuery?.removeAllListeners()
        googleApiClient?.disconnect()
    }

    private var online = 0
    private var offline = 0

    /**
     * The client is built once and connect is called on every call. fetchPilgrimsList disconnects
     * first, so each refresh runs the onConnected chain again.
     */
    private fun setupLocationManager() {

        if (googleApiClient == null) {
            googleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build()
        }
        googleApiClient?.connect()
    }

    /**
     * Builds a high-accuracy request with a 10 s fastest interval and a 1 m smallest displacement,
     * then asks the settings API whether the device meets it. SUCCESS goes straight to
     * setInitialLocation. RESOLUTION_REQUIRED shows the system dialog, whose answer comes back in
     * onActivityResult. Any other status code does nothing further.
     */
    private fun createLocationRequest() {
        request = LocationRequest()
        request?.setFastestInterval(10 * 1000)
        request?.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        // Updates stop after three fixes, so the listener gets at most three locations per
        // request.
        request?.setNumUpdates(3)
        request?.setSmallestDisplacement(1f)
        val settingsRequestBuilder = LocationSettingsRequest.Builder()
        settingsRequestBuilder.addLocationRequest(request!!)
        settingsRequestBuilder.setAlwaysShow(true)
        val result = LocationServices.SettingsApi
            .checkLocationSettings(googleApiClient, settingsRequestBuilder.build())
        result.setResultCallback(object : ResultCallback<LocationSettingsResult> {
            override fun onResult(result: LocationSettingsResult) {

                val status = result.status
                when (status.statusCode) {
                    LocationSettingsStatusCodes.SUCCESS ->
                        setInitialLocation()
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->

                        try {
                            // If the resolution intent can't be sent, the exception is caught and
                            // no location request is made.
                            status.startResolutionForResult(this@MapsActivity,
                                REQUEST_CHECK_SETTINGS)
                        } catch (e: IntentSender.SendIntentException) {

                        }
                }
            }
        })


    }

    /**
     * RESULT_OK continues to setInitialLocation. RESULT_CANCELED closes the screen, because the
     * map needs the user's location.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Check for the integer request code originally supplied to startResolutionForResult().
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            when (resultCode) {
                Activity.RESULT_OK ->
                {
                    setInitialLocation()
                    Toast.makeText(this, "Location enabled by user!", Toast.LENGTH_LONG)
                        .show()
                }
                Activity.RESULT_CANCELED -> {
                    finish()
                    Toast.makeText(
                        this, "You can not use Caravan Guide without your current location.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }


    /**
     * Registers InitialLocationListener with the shared request. It repeats the permission check
     * because the settings answer can arrive asynchronously.
     */
    private fun setInitialLocation() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        )
            return
        LocationServices.FusedLocationApi.requestLocationUpdates(
            googleApiClient, request, InitialLocationListener(this)
        )


    }


    /**
     * Requires mLastLocation to be non-null because of the !! below. GeoFire takes the radius in
     * kilometres, and 50,000 km is more than any distance between two points on Earth, so every
     * key under the reference falls inside the query.
     */
    internal fun fireGeoQueryLister() {

        // Dropping the old query's listeners first keeps two queries from adding markers for the
        // same key.
        if (geoQuery != null)
            geoQuery?.removeAllListeners()

        geoQuery = geoFire?.queryAtLocation(
            GeoLocation(
                mLastLocation?.latitude!!,
                mLastLocation?.longitude!!
            ), 50000.0
        )


        geoQuery?.addGeoQueryEventListener(object : GeoQueryEventListener {
            // Scans members for the id equal to the key; keys with no matching member are ignored.
            // It stores the position as strings, marks the member visible and refreshes the list.
            // Only other members get a marker.
            override fun onKeyEntered(key: String?, location: GeoLocation?) {
                for (i in 0 until pilgrims.size) {
                    if (key?.equals(pilgrims[i].id.toString())!!) {
                        pilgrims[i].lat = location?.latitude.toString()
                        pilgrims[i].lng = location?.longitude.toString()
                        pilgrims[i].visibility = 1
                        if (memberAdapter != null)
                            memberAdapter?.notifyDataSetChanged()
                        val nameArray = pilgrims[i].name.split(" ")
                        if (nameArray.size > 1)
                            "${nameArray[0].substring(0, 1).toUpperCase()}${nameArray[1].substring(
                                0,
                                1
                            ).toUpperCase()}"
                        else
                            Utils.firstTwo(pilgrims[i].name).toUpperCase()

                        // Compares against the stored user id as a string, with 0 when none is
                        // stored, so the signed-in member never gets a marker of their own.
                        if (key != Prefs.getInt("userId", 0).toString()) {
                            val markerBitmap =
                                createCustomMarker(
                                    this@MapsActivity,
                                    pilgrims[i].name, pilgrims[i].colorCode, ""
                                )
                            // The id title and "user" snippet are what the marker click listener
                            // reads to open the profile.
                            val marker = mMap.addMarker(
                                MarkerOptions()
                                    .position(LatLng(
                                        location?.latitude ?: 0.0,
                                        location!!.longitude
                                    ))
                                    .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                                    .title("${pilgrims[i].id}")
                                    .snippet("user"))

                            // Markers are keyed by GeoFire key so onKeyMoved and onKeyExited can
                            // find them. A key entering again (a later fix's query) replaces its
                            // earlier marker.
                            markers[key!!]?.remove()
                            markers[key] = marker
                        }
                        // Only the first member with a matching id is updated.
                        break

                    }
                }
            }

            // For the signed-in member's key it updates lat and lng, which goToMyLocation uses.
            // For any other key it slides that key's stored marker along a spherical path to the
            // new position.
            override fun onKeyMoved(key: String?, location: GeoLocation?) {
                for (i in 0 until pilgrims.size) {
                    if (key?.equals(pilgrims[i].id.toString())!!) {
                        // Only the signed-in user's own key moves the position my-location uses.
                        if (key == Prefs.getInt("userId", 0).toString()) {
                            lat = location?.latitude
                            lng = location?.longitude
                        }
                        pilgrims[i].lat = location?.latitude.toString()
                        pilgrims[i].lng = location?.longitude.toString()
                        if (memberAdapter != null)
                            memberAdapter?.notifyDataSetChanged()

                        if (key != Prefs.getInt("userId", 0).toString()) {
                            val marker = markers[key]
                            val endPosition = LatLng(location!!.latitude, location.longitude)

                            Utils.animateMarkerToICS(marker, endPosition, LatLngInterpolator.Spherical())
                        }
                        break
                    }
                }
            }

            // Keys with no stored marker return at once, and the signed-in member's own key never
            // has one. Any other member is marked hidden, and its marker is removed from the map
            // and from markers.
            override fun onKeyExited(key: String?) {
                val markerRemove: Marker = markers[key] ?: return
                for (i in 0 until pilgrims.size) {
                    if (key?.equals(pilgrims[i].id.toString())!!) {

                        if (key != Prefs.getInt("userId", 0).toString()) {
                            pilgrims[i].visibility = 0
                            if (memberAdapter != null)
                                memberAdapter?.notifyDataSetChanged()
                            markerRemove.remove()
                            markers.remove(key)
                        }
                        break
                    }
                }
            }

            override fun onGeoQueryReady() {

            }

            // Unlike showAlertDialog, this dialog's OK leaves the activity open.
            override fun onGeoQueryError(error: DatabaseError?) {
                AlertDialog.Builder(this@MapsActivity)
                    .setTitle("Error")
                    .setMessage("There was an unexpected error querying GeoFire: " + error?.message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
            }
        })
    }

    /**
     * On bind, it casts the binder to LocationUpdatesService.LocalBinder, keeps the service and
     * starts its updates at once. On unbind, it drops the reference.
     */
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as LocationUpdatesService.LocalBinder
            mLocationService = binder.service
            mBound = true
            mLocationService?.requestLocationUpdates()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mLocationService = null
            mBound = false
        }
    }


    override fun onConnectionSuspended(i: Int) {

    }


    /**
     * The settings check needs a connected client, which is why createLocationRequest starts here
     * and not earlier.
     */
    override fun onConnected(bundle: Bundle?) {

        createLocationRequest()
    }


    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Toast.makeText(this, "Google api client is not connected", Toast.LENGTH_LONG).show()
    }


    override fun onLocationChanged(location: Location?) {

    }

    override fun onProviderEnabled(provider: String?) {

    }

    override fun onProviderDisabled(provider: String?) {

    }

    /**
     * Loads the group's members with the stored token and group id. On success it replaces
     * pilgrims, records the signed-in member's visibility, reverses the order, updates the count,
     * feeds the adapter and then starts the location chain.
     */
    private fun fetchPilgrims() {
        val pd = Utils.progressDialog(
            this@MapsActivity, null,
            "Please wait for a moment..."
        )
        pd.show()
        val mApiService = ApiUtils.getSOService()
        val groupId = Prefs.getInt("GroupId", 0)
        val token = Prefs.getString("token", "")
        val groupIdBody = Utils.getSimpleTextBody(groupId.toString())
        mApiService.fetchPilgrims(
            token,
            groupIdBody
        ).enqueue(object : Callback<Pilgrim> {

            @SuppressLint("MissingPermission")
            override fun onResponse(
                call: Call<Pilgrim>?,
                response: Response<Pilgrim>?
            ) {
                pd.dismiss()

                // A reply with success false shows the server's message in a dialog whose OK
                // closes the screen.
                if (response?.isSuccessful!!) {
                    filterPilgrimList = ArrayList()
                    if (response.body()?.success!!) {
                        // This assigns a new list object, so the adapter, which was built over the
                        // old list, only sees the data through addPilgrims.
                        pilgrims = response.body()?.groupUsers!! as MutableList<Member>

                        for (i in pilgrims.indices) {
                            // The signed-in member's record must have a non-null visibility, or
                            // the !! throws. The value goes both to Prefs and to the field the
                            // visibility dialog reads.
                            if (pilgrims[i].id == Prefs.getInt("userId", 0)) {
                                Prefs.putInt("visibility", pilgrims[i].visibility!!)
                                visibility = pilgrims[i].visibility!!
                            }
                        }
                        // Reverses the server order in place, for example [a, b, c] becomes [c, b,
                        // a]. The visibility scan above doesn't depend on order.
                        pilgrims.reverse()
                        countOnlineOffline(pilgrims)

                        if (memberAdapter != null)
                            memberAdapter?.addPilgrims(pilgrims)

                        // Location tracking starts only after members are known, so GeoFire keys
                        // have ids to match.
                        this@MapsActivity.setupLocationManager()


                    } else showAlertDialog(response.body()?.message)


                } else {
                    // An HTTP error is only reported while online.
                    if (Utils.isOnline(this@MapsActivity))
                        Toast.makeText(
                            this@MapsActivity,
                            "General error detected, please try again!",
                            Toast.LENGTH_LONG
                        ).show()
                }
            }

            override fun onFailure(call: Call<Pilgrim>?, t: Throwable?) {
                pd.dismiss()
                Toast.makeText(
                    this@MapsActivity, "General error detected, please try again!",
                    Toast.LENGTH_LONG
                ).show()
            }
        })

        // Places are requested right away, alongside the member call, not after it completes.
        plotPlaces()
    }


    /**
     * Reloads everything for the refresh item and onResume. It resets the counters and the stored
     * visibility, clears the map and markers, fetches members again and, on success, reconnects
     * the client so the settings check and location request run again.
     */
    private fun fetchPilgrimsList() {
        // Full reset before reloading. mMap.clear() removes every marker and line, including place
        // markers and the route, and markers is emptied to match; places and the route are plotted
        // again right after.
        pilgrims.clear()
        filterPilgrimList.clear()
        mMap.clear()
        markers.clear()
        plotPlaces()
        plotLine()

        // Old listeners go before the new fetch, so the stale query can't put markers back on the
        // cleared map.
        if (geoQuery != null)
            geoQuery?.removeAllListeners()

        this@MapsActivity.online = 0
        offline = 0
        // Visibility stays unset in Prefs until the response finds the signed-in member's record
        // again; if that record is missing, it stays unset.
        Prefs.remove("visibility")
        val pd = Utils.progressDialog(
            this@MapsActivity, null,
            "Please wait for a moment..."
        )
        pd.show()
        val mApiService = ApiUtils.getSOService()
        val groupId = Prefs.getInt("GroupId", 0)
        val token = Prefs.getString("token", "")

        val groupIdBody = Utils.getSimpleTextBody(groupId.toString())

        mApiService.fetchPilgrims(
            token,
            groupIdBody
        ).enqueue(object : Callback<Pilgrim> {
            @SuppressLint("MissingPermission")
            override fun onResponse(
                call: Call<Pilgrim>?,
                response: Response<Pilgrim>?
            ) {
                pd.dismiss()

                if (response?.isSuccessful!!) {
                    filterPilgrimList = ArrayList()
                    if (response.body()?.success!!) {
                        pilgrims = response.body()?.groupUsers!! as MutableList<Member>
                        for (i in pilgrims.indices) {
                            if (pilgrims[i].id == Prefs.getInt("userId", 0)) {
                                Prefs.putInt("visibility", pilgrims[i].visibility!!)
                                visibility = pilgrims[i].visibility!!
                            }
                        }
                        pilgrims.reverse()
                        if (memberAdapter != null)
                            memberAdapter?.refreshMemberList(pilgrims)

                        countOnlineOffline(pilgrims)

                        // Disconnect followed by connect makes onConnected fire again and restart
                        // createLocationRequest.
                        if (googleApiClient != null) {
                            googleApiClient?.disconnect()
                            this@MapsActivity.setupLocationManager()
                        }

                    } else showAlertDialog(response.body()?.message)


                } else
                    Toast.makeText(this@MapsActivity, "Something went wrong..", Toast.LENGTH_LONG).show()

            }

            override fun onFailure(call: Call<Pilgrim>?, t: Throwable?) {
                pd.dismiss()
                Toast.makeText(
                    this@MapsActivity,
                    "General error detected, please try again!",
                    Toast.LENGTH_LONG
                ).show()
            }
        })
    }


    /**
     * Case-insensitive substring match on names, so "ali" matches "Ali Khan". An empty query
     * matches every member.
     */
    private fun filterdList(charText: String) {

        val filteredlist = pilgrims.filter { it.name.toLowerCase(Locale.getDefault()).contains(charText.toLowerCase()) }
        memberAdapter?.filteredMember(filteredlist as MutableList<Member>)

    }


    /**
     * The home item opens the drawer. Every item is reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> findViewById<DrawerLayout>(R.id.drawer_layout_maps).openDrawer(Gravity.START)

        }
        return true
    }


    /**
     * Shows the visibility item, which opens the toggle dialog, and the refresh item, which runs
     * fetchPilgrimsList.
     */
    private fun showPopUpMenu(context: Context, view: View) {

        val popup = PopupMenu(context, view)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.live_tracking, popup.menu)

        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                when (item?.itemId) {
                    R.id.action_isOnline -> showAlertDialogForOnlineStatus(
                        "Please select your desired visibility status.", visibility
                    )
                    R.id.action_refresh -> fetchPilgrimsList()
                    else -> {
                        return false
                    }
                }
                return true
            }
        })
        popup.show()
    }

    /**
     * The positive button offers the opposite of the current state and posts its code: visibility
     * 1 shows "Offline" and posts "0", visibility 0 shows "Online" and posts "1".
     */
    internal fun showAlertDialogForOnlineStatus(title: String, visibility: Int) {
        var text: String? = null
        var postIn: String? = null
        if (visibility == 1) {
            text = "Offline"
            postIn = "0"
        } else if (visibility == 0) {
            text = "Online"
            postIn = "1"
        }


        val builder = android.support.v7.app.AlertDialog.Builder(this@MapsActivity)
        builder.setMessage(title)
            .setTitle("Visibility Status")
        builder.setPositiveButton(text,
            DialogInterface.OnClickListener { dialog, id ->
                dialog?.dismiss()
                setUserOnlineOffline(postIn!!)
            })
            .setNegativeButton("Cancel",
                DialogInterface.OnClickListener { dialog, id ->
                    dialog?.dismiss()
                })
        val dialog = builder.create()
        dialog.show()

    }

    /**
     * Posts the "0" or "1" code with the stored token while a progress dialog is shown.
     */
    private fun setUserOnlineOffline(isOnline: String) {
        val mApiService = ApiUtils.getSOService()
        val dialog =
            Utils.progressDialog(this@MapsActivity, null, "Please wait for a moment..")
        dialog.show()
        val auth = Prefs.getString("token", "")
        val visibilityBody = Utils.getSimpleTextBody(isOnline)
        mApiService.isOnline(
            auth, visibilityBody
        ).enqueue(UserOnlineOfflineCallback(this, dialog, isOnline))
    }

    // Stores the chosen visibility once the server accepts it
    private fun <T> onlineStatusCallback(dialog: KProgressHUD, isOnline: String): Callback<T> =
        object : Callback<T> {
            // The field and Prefs change only on an HTTP success, for example "0" becomes 0. A
            // failure leaves the previous visibility in place.
            override fun onResponse(call: Call<T>?, response: Response<T>?) {
                dialog.dismiss()
                if (response?.isSuccessful == true) {
                    visibility = isOnline.toInt()
                    Prefs.putInt("visibility", visibility)
                } else {
                    Toast.makeText(
                        this@MapsActivity,
                        "General error detected, please try again!",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onFailure(call: Call<T>?, t: Throwable?) {
                dialog.dismiss()
                Toast.makeText(
                    this@MapsActivity,
                    "General error detected, please try again!",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    /**
     * Whatever the message, the OK button also finishes the activity, so this is only used where
     * the screen can't continue.
     */
    private fun showAlertDialog(message: String?) {
        val builder = android.support.v7.app.AlertDialog.Builder(this@MapsActivity)
        builder.setMessage(message)
            .setTitle(null)
        builder.setPositiveButton("OK",
            DialogInterface.OnClickListener { dialog, id ->
                dialog?.dismiss()
                finish()
            })
        builder.create().show()
    }

    /**
     * The camera moves to lat and lng, which the own-key GeoFire position sets, at zoom 15. The
     * argument is only stored as mLastLocation, and its own coordinates are not used for the
     * camera.
     */
    private fun goToMyLocation(mLocation: Location?) {
        if (mLocation != null && lat != null && lng != null) {
            mLastLocation = mLocation

            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                LatLng(lat!!, lng!!), 15f
            )
            mMap.animateCamera(cameraUpdate)
        }

    }

    companion object {
        /**
         * Static and lateinit, so any access before onMapReady assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mMap: GoogleMap
    }


    /**
     * Renders marker_layout offscreen to a bitmap: it sets the name text and tints the image with
     * colorCode. Red is used when colorCode is null or empty. A non-empty colorCode must be a
     * string Color.parseColor accepts, such as "#00ff00", or it throws.
     */
    fun createCustomMarker(
        context: Context,
        profileName: String?,
        colorCode: String?,
        profileImage: String
    ): Bitmap {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val marker = inflater.inflate(R.layout.marker_layout, null)
        val displayMetrics = DisplayMetrics()
        val txtAlias = marker.findViewById<robotoRegular>(R.id.alias_text)
        txtAlias.text = profileName
        val imageMarker = marker.findViewById<ImageView>(R.id.marker_image)
        imageMarker.setColorFilter(Color.parseColor(if (!colorCode.isNullOrEmpty()) colorCode else "#ff0000"))

        (context as Activity).windowManager.defaultDisplay
            .getMetrics(displayMetrics)
        marker.layoutParams = ViewGroup.LayoutParams(43, 50)
        // Screen pixel counts are passed as raw measure specs. With no mode bits set, they read as
        // UNSPECIFIED, so the view measures to its content, and that measured size sets the bitmap
        // size.
        marker.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        marker.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        marker.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(
                marker.measuredWidth, marker.measuredHeight,
                Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        marker.draw(canvas)

        return bitmap
    }

    /**
     * Same offscreen rendering as createCustomMarker, but with marker_layout_points and the given
     * drawable in the circular image.
     */
    fun createCustomMarkerForPoint(
        context: Context,
        name: String?,
        @DrawableRes image: Int
    ): Bitmap {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val marker = inflater.inflate(R.layout.marker_layout_points, null)
        val displayMetrics = DisplayMetrics()
        marker.findViewById<CircleImageView>(R.id.profile_image_marker_place)
                .setImageResource(image)

        (context as Activity).windowManager.defaultDisplay
                .getMetrics(displayMetrics)
        marker.layoutParams = ViewGroup.LayoutParams(60, 80)
        marker.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        marker.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        marker.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(
            marker.measuredWidth, marker.measuredHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        marker.draw(canvas)

        return bitmap
    }


    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    /**
     * Maps a GeoFire key to another member's marker, for moves and exits. fetchPilgrimsList
     * empties it together with the map.
     */
    val markers = HashMap<String, Marker>()

    /**
     * Reports only whether the GPS provider is on; other providers are not checked.
     */
    private fun checkGPSstatus(): Boolean {
        val locationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager

        return locationManager
            .isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Opens a maps directions URL to mLastLocation, for example daddr=32.61,44.03. If no app
     * handles it, a toast is shown.
     */
    private fun openMapdirection() {

        try {
            val daddr = mLastLocation?.latitude.toString() + "," + mLastLocation?.longitude
            val i =
                Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=$daddr"))
            startActivity(i)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this@MapsActivity,
                "GoogleMap services not installed",
                Toast.LENGTH_LONG
            ).show()
        }
    }


    /**
     * On the first resume after onCreate the client is still null, so this reload runs only on
     * later resumes, after a successful first fetch.
     */
    override fun onResume() {
        super.onResume()
        if (googleApiClient != null)
            fetchPilgrimsList()
    }


    /**
     * Sends the given lat, lng and location text as text parts with the stored token.
     */
    internal fun updateLastKnowLocation(lat: String, lng: String, location: String) {
        val mApiService = ApiUtils.getSOService()
        val token = Prefs.getString("token", "")
        val locationBody = Utils.getSimpleTextBody(location)
        val latBody = Utils.getSimpleTextBody(lat)
        val lngBody = Utils.getSimpleTextBody(lng)
        mApiService.updateLastKnownLocation(
            token,
            locationBody,
            latBody,
            lngBody
        ).enqueue(LastKnownLocationCallback())
    }

    /**
     * Builds a callback that does nothing on success or failure.
     */
    private fun <T> lastKnownLocationCallback(): Callback<T> =
        object : Callback<T> {
            override fun onResponse(call: Call<T>?, response: Response<T>?) {
            }

            override fun onFailure(call: Call<T>?, t: Throwable?) {
            }
        }

    /**
     * Shows only the total member count, for example 12 members gives "    USERS: 12".
     */
    private fun countOnlineOffline(pilgrims: MutableList<Member>) {
        val textView = findViewById<robotoRegular>(R.id.text_online)
        textView.text = "    " + "USERS: " + pilgrims.size
    }


    /**
     * Hands the map and the route points to the MapAnimator singleton to animate.
     */
    private fun startAnim() {
        if (mMap != null) {
            MapAnimator.getInstance().animateRoute(mMap, bangaloreRoute)
        } else {
            Toast.makeText(
                applicationContext,
                "Map not ready", Toast.LENGTH_LONG
            ).show()
        }
    }

    fun resetAnimation(v: View) {
        startAnim()
    }


    /**
     * Clears the list before adding, so repeated calls leave exactly these 15 points instead of
     * appending duplicates.
     */
    private fun createRoute() {

        if (bangaloreRoute == null) {
            bangaloreRoute = ArrayList()
        } else {
            bangaloreRoute!!.clear()
        }

        bangaloreRoute!!.add(LatLng(12.922294704121231, 77.61939525604248))
        bangaloreRoute!!.add(LatLng(12.924637088068884, 77.6180648803711))
        bangaloreRoute!!.add(LatLng(12.925557304321782, 77.6200819015503))
        bangaloreRoute!!.add(LatLng(12.927104933097784, 77.62081146240234))
        bangaloreRoute!!.add(LatLng(12.928234277770715, 77.62111186981201))
        bangaloreRoute!!.add(LatLng(12.92990737159723, 77.6218843460083))
        bangaloreRoute!!.add(LatLng(12.9337554448302, 77.62342929840088))
        bangaloreRoute!!.add(LatLng(12.9346338010532, 77.62390136718749))
        bangaloreRoute!!.add(LatLng(12.935177543831987, 77.62437343597412))
        bangaloreRoute!!.add(LatLng(12.934487408564122, 77.62561798095703))
        bangaloreRoute!!.add(LatLng(12.934320102757125, 77.62589693069457))
        bangaloreRoute!!.add(LatLng(12.933860011209374, 77.62572526931763))
        bangaloreRoute!!.add(LatLng(12.934550148212828, 77.62460947036743))
        bangaloreRoute!!.add(LatLng(12.933379005502244, 77.62398719787598))
        bangaloreRoute!!.add(LatLng(12.933065305628435, 77.62390136718749))


    }


    /**
     * Adds the four fixed place markers with snippet "not_user", so tapping them only toasts their
     * title. It then downloads directions JSON in the background. It runs on map load and again
     * after fetchPilgrimsList clears the map.
     */
    private fun plotLine() {

        var markerBitmap =
            createCustomMarkerForPoint(
                this@MapsActivity, "Hotel Qasr Ul Arab", R.drawable.hotel_icon
            )

        mMap.addMarker(
            MarkerOptions()
                .position(pointA)
                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                .title("Hotel Qasr Ul Arab").snippet("not_user")
        )

        markerBitmap =
            createCustomMarkerForPoint(
                this@MapsActivity, "Haram Imam Hussain", R.drawable.mosque_icon
            )

        mMap.addMarker(
            MarkerOptions()
                .position(pointB)
                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                .title("Haram Imam Hussain").snippet("not_user")
        )

        markerBitmap =
            createCustomMarkerForPoint(
                this@MapsActivity, "Haram Hazrat Abbas", R.drawable.mosque_icon
            )

        mMap.addMarker(
            MarkerOptions()
                .position(pointC)
                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                .title("Haram Hazrat Abbas").snippet("not_user")
        )

        markerBitmap =
            createCustomMarkerForPoint(
                this@MapsActivity, "Hotel Al Harith", R.drawable.hotel_icon
            )

        mMap.addMarker(
            MarkerOptions()
                .position(pointD)
                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                .title("Hotel Al Harith").snippet("not_user")
        )



        // The directions resource string is followed by a fixed origin and destination query.
        val url =
            getString(R.string.directions_url) + "json?origin=31.9952975,44.311761&destination=32.6175512,44.0394444&sensor=false&key=YOUR_API_KEY"

        val fetchUrl = FetchUrl()

        // Start downloading json data from Google Directions API
        fetchUrl.execute(url)
    }



    /**
     * Downloads on a worker thread. Errors are logged and an empty string is returned.
     * onPostExecute runs on the main thread and hands the text to ParserTask with the shared map.
     */
    private inner class FetchUrl : AsyncTask<String, Void, String>() {

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // Invokes the thread for parsing the JSON data
            val parserTask = ParserTask(mMap)

            parserTask.execute(result)
        }
        override fun doInBackground(vararg url: String): String {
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
    }



    /**
     * Requests the place list from the server and adds one marker per place. A failed request only
     * shows a toast.
     */
    fun plotPlaces() {
        // Shared across places: an unknown icon name reuses the previous bitmap, or has the default
        // icon when no place before it had one
        var markerBitmap: Bitmap? = null
        val mApiService = RetrofitBuilder.getClient(this).create(
            IAPI::class.java)
        mApiService.getPlaces().enqueue(object : Callback<MyResponse> {

            override fun onFailure(call: Call<MyResponse>, t: Throwable) {
                Toast.makeText(this@MapsActivity,
                    "Something went wrong", Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<MyResponse>, response: Response<MyResponse>) {
                // An error response has no body and plots nothing. Each place's lat and lng strings
                // must parse as doubles.
                for (place in response.body()?.data.orEmpty()) {
                    // Names are matched exactly and case-sensitively, so "Mosque" doesn't match
                    // "mosque". "guest" maps to the restroom icon.
                    when (place.icon_name) {
                        "lakhani_map" -> markerBitmap =
                            createCustomMarkerForPoint(
                                this@MapsActivity, place.place_name, R.drawable.icon_lakhani_map
                            )
                        "restaurant" -> markerBitmap =
                            createCustomMarkerForPoint(
                                this@MapsActivity, place.place_name, R.drawable.icon_restaurant
                            )
                        "building" -> markerBitmap =
                            createCustomMarkerForPoint(
                                this@MapsActivity, place.place_name, R.drawable.icon_government_building
                            )
                        "mosque" -> markerBitmap =
                            createCustomMarkerForPoint(
                                this@MapsActivity, place.place_name, R.drawable.icon_mosque
                            )

                        "shrine" -> markerBitmap =
                            createCustomMarkerForPoint(
                                this@MapsActivity, place.place_name, R.drawable.icon_shrine
                            )

                        "toilet" -> markerBitmap =
                            createCustomMarkerForPoint(
                                this@MapsActivity, place.place_name, R.drawable.icon_toilet
                            )

                        "hospital" -> markerBitmap =
                            createCustomMarkerForPoint(
                                this@MapsActivity, place.place_name, R.drawable.icon_hospital
                            )

                        "bus" -> markerBitmap =
                            createCustomMarkerForPoint(
                                this@MapsActivity, place.place_name, R.drawable.icon_bus
                            )

                        "flag" -> markerBitmap =
                            createCustomMarkerForPoint(
                                this@MapsActivity, place.place_name, R.drawable.icon_flag
                            )

                        "taxi" -> markerBitmap =
                            createCustomMarkerForPoint(
                                this@MapsActivity, place.place_name, R.drawable.icon_taxi
                            )

                        "guest" -> markerBitmap =
                            createCustomMarkerForPoint(
                                this@MapsActivity, place.place_name, R.drawable.icon_restroom
                            )

                        "train" -> markerBitmap =
                            createCustomMarkerForPoint(
                                this@MapsActivity, place.place_name, R.drawable.icon_train
                            )

                    }
                    // These markers are not kept in markers, so only mMap.clear in
                    // fetchPilgrimsList removes them. The "not_user" snippet makes a tap toast the
                    // place name.
                    mMap.addMarker(
                        MarkerOptions()
                            .position(LatLng(place.lat.toDouble(), place.lng.toDouble()))
                            .title(place.place_name)
                            .icon(markerBitmap?.let { BitmapDescriptorFactory.fromBitmap(it) })
                            .snippet("not_user")
                    )
                }
            }

        })
    }

}
