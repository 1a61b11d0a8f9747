/*
 * Shows a Google map of places loaded from a server and lets the user pick and add new places or
 * delete existing ones. fetchPlaces gets the list through Retrofit and draws each place as a
 * marker, using an icon bitmap rendered from a layout. It also hands the list to a drawer adapter,
 * which the search box filters. hashMarkers links a place_name to its marker, so a removal from
 * the list can find the matching marker and delete it on the server and the map. Location runs as
 * a chain of callbacks: setupLocationManager connects the client, onConnected checks settings, and
 * a passed check (directly or through onActivityResult) calls setInitialLocation to pin and centre
 * the first fix. Camera moves keep mapLat/mapLng current, and the floating button sends these to
 * MapLocationPickResultActivity, which reports new places back through onPlaceAdded.
 */
package app.wi.lakhanipilgrimage.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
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
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import app.rubbickcube.sido.fonts.robotoRegular
import app.rubbickcube.sido.fonts.robotoThin
import app.wi.lakhanipilgrimage.R
import app.wi.lakhanipilgrimage.Utils
import app.wi.lakhanipilgrimage.adapter.PlacesAdapter
import app.wi.lakhanipilgrimage.interfaces.PlaceAddListener
import app.wi.lakhanipilgrimage.interfaces.PlaceRemoveListener
import app.wi.lakhanipilgrimage.model.GenericResponse
import app.wi.lakhanipilgrimage.model.MyResponse
import app.wi.lakhanipilgrimage.model.Place
import app.wi.lakhanipilgrimage.retrofit.IAPI
import app.wi.lakhanipilgrimage.retrofit.RetrofitBuilder
import app.wi.lakhanipilgrimage.service.LocationUpdatesService

import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoQuery
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment
import com.google.android.gms.location.places.ui.PlaceSelectionListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.FirebaseApp

import de.hdodenhof.circleimageview.CircleImageView

import java.io.Serializable

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class MapPickActivity : AppCompatActivity(), OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    LocationListener, PlaceAddListener, PlaceRemoveListener {
    /**
     * Finds the marker by place_name in hashMarkers, which fetchPlaces and onPlaceAdded fill, then
     * asks the server to delete by place_id. The `!!` operators make a null place, or a name with
     * no marker entry, throw here before any request is sent.
     */
    override fun onPlaceRemoved(place: Place?) {
        val marker = hashMarkers.get(place!!.place_name)
        removePlaceFromServer(place.place_id, marker = marker!!)
    }

    private fun removePlaceFromServer(placeId: String, marker: Marker) {
        // The dialog is shown for the whole call, and both callbacks dismiss it first, so it
        // closes whatever the outcome.
        val progressDialog = Utils.progressDialog(this, "", "Deleting")
        progressDialog.show()
        val api = RetrofitBuilder.getClient(this).create(IAPI::class.java)
        // On Android, Retrofit delivers enqueue callbacks on the main thread, so the marker and
        // Toast calls inside can touch the UI directly.
        api.removePlace(placeId).enqueue(object : Callback<GenericResponse> {
            override fun onResponse(call: Call<GenericResponse>, response: Response<GenericResponse>) {
                progressDialog.dismiss()
                val rsp = response.body()
                // The marker comes off the map only after the server confirms. On an error status,
                // an error flag or a network failure it stays, matching the server.
                if (rsp != null && !rsp.isError()){
                    marker.remove()
                    Toast.makeText(this@MapPickActivity,"Location removed successfully", Toast.LENGTH_SHORT).show()
                }
                else
                    Toast.makeText(this@MapPickActivity,"Error while deleting", Toast.LENGTH_SHORT).show()
            }

            // Transport failures show the throwable's localized message rather than a fixed text.
            override fun onFailure(call: Call<GenericResponse>, t: Throwable) {
                progressDialog.dismiss()
                Toast.makeText(this@MapPickActivity,t.localizedMessage, Toast.LENGTH_SHORT).show()
            }

        })
    }

    /**
     * The single movable pin for the picked spot. Location fixes, autocomplete selections and
     * camera moves each remove it and put a new one in its place.
     */
    var currentMarker: Marker? = null
    private lateinit var mLocationService: LocationUpdatesService

    /**
     * These are held statically, so they outlive a single instance, and each onCreate/onMapReady
     * overwrites them. Being lateinit, reading mMap before onMapReady has run throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var mMap: GoogleMap
        lateinit var cardView: CardView
        lateinit var floatingButton: FloatingActionButton
    }

    private var offline: Int = 0
    private var online: Int = 0
    private var geoFire: GeoFire? = null
    private var geoQuery: GeoQuery? = null
    /**
     * Latest fused-location fix, set in setInitialLocation's callback. While it is null the
     * my-location button does nothing.
     */
    private var mLastLocation: Location? = null
    private var mBound = false
    /**
     * Builds the icon for the place's icon_name with the same mapping as fetchPlaces, appends the
     * place to the adapter, adds its marker and records it under place_name. A second place with
     * an existing name replaces the earlier entry in hashMarkers, so only the newest marker with
     * that name can be removed later.
     */
    override fun onPlaceAdded(place: Place?) {
        var createdMarker: Bitmap? = null
        when (place!!.icon_name) {
            "restaurant" -> {
                createdMarker = createCustomMarkerForPoint(this, place.place_name, R.drawable.icon_restaurant)
            }
            "building" -> {
                createdMarker = createCustomMarkerForPoint(this, place.place_name, R.drawable.icon_government_building)
            }
            "mosque" -> {
                createdMarker = createCustomMarkerForPoint(this, place.place_name, R.drawable.icon_mosque)
            }
            "shrine" -> {
                createdMarker = createCustomMarkerForPoint(this, place.place_name, R.drawable.icon_shrine)
            }
            "toilet" -> {
                createdMarker = createCustomMarkerForPoint(this, place.place_name, R.drawable.icon_toilet)
            }
            "hospital" -> {
                createdMarker = createCustomMarkerForPoint(this, place.place_name, R.drawable.icon_hospital)
            }
            "bus" -> {
                createdMarker = createCustomMarkerForPoint(this, place.place_name, R.drawable.icon_bus)
            }
            "flag" -> {
                createdMarker = createCustomMarkerForPoint(this, place.place_name, R.drawable.icon_flag)
            }
            "taxi" -> {
                createdMarker = createCustomMarkerForPoint(this, place.place_name, R.drawable.icon_taxi)
            }
            "guest" -> {
                createdMarker = createCustomMarkerForPoint(this, place.place_name, R.drawable.icon_restroom)
            }
            "train" -> {
                createdMarker = createCustomMarkerForPoint(this, place.place_name, R.drawable.icon_train)
            }
            "lakhani_map" -> {
                createdMarker = createCustomMarkerForPoint(this, place.place_name, R.drawable.icon_lakhani_map)
            }
        }
        placesAdapter?.addItem(place)

        val marker = mMap.addMarker(MarkerOptions().position(LatLng(place.lat!!.toDouble(), place.lng!!.toDouble()))
            .title(place.place_name)
            .icon(BitmapDescriptorFactory.fromBitmap(createdMarker))
            .snippet(place.type_name))
        hashMarkers.put(place.place_name, marker)

    }

    /**
     * The camera target, updated on every camera move and on autocomplete selection. These, not
     * the GPS fix, are what the floating button sends as the picked position.
     */
    var mapLat: Double? = null
    var mapLng: Double? = null
    /**
     * Coordinates of the last fused fix. goToMyLocation centres on these.
     */
    var lat: Double? = null
    var lng: Double? = null
    private var zoom: Float = 0f

    val pointA = LatLng(31.9948973, 44.3102761)
    val pointD = LatLng(32.6176003, 44.0398756)
    val pointB = LatLng(32.6163712, 44.0324185)
    val pointC = LatLng(32.6171635, 44.0361415)
    private var googleApiClient: GoogleApiClient? = null
    private var request: LocationRequest? = null
    var bangaloreRoute: MutableList<LatLng>? = mutableListOf()
    /**
     * Keyed by place_name. This is the only link from a list entry back to its map marker for
     * removal.
     */
    val hashMarkers = hashMapOf<String, Marker>()
    var visibility = 0
    /**
     * The full list from the last successful fetch. Search filtering runs over it, and the adapter
     * gets it through addPlaces.
     */
    private var places = mutableListOf<Place>()
    private var countPlaces = mutableListOf<Place>()
    private var placesAdapter: PlacesAdapter? = null
    private var filterPlaceList = mutableListOf<Place>()
    /**
     * Request code that ties the settings dialog started in createLocationRequest to the branch
     * that handles it in onActivityResult.
     */
    private var REQUEST_CHECK_SETTINGS = 1000
    val markers = hashMapOf<String, Marker>()

    /**
     * On a 2xx response with no error flag, this draws one marker per place, then passes the list
     * to the adapter and starts location setup. An error flag shows a dialog whose OK closes the
     * activity. A non-2xx response only shows a toast, and only while online. A network failure
     * always shows a toast.
     */
    private fun fetchPlaces() {
        val progressDialog = Utils.progressDialog(this, null, "Please wait for a moment...")
        progressDialog.show()
        val api = RetrofitBuilder.getClient(this).create(IAPI::class.java)
        api.getPlaces().enqueue(object : Callback<MyResponse> {
            @SuppressLint("MissingPermission")
            override fun onResponse(call: Call<MyResponse>?, response: Response<MyResponse>?) {
                progressDialog.dismiss()
                if (response!!.isSuccessful) {
                    filterPlaceList = mutableListOf()
                    // The `!!` makes a 2xx response with an empty body throw here.
                    if (response.body()!!.isError())
                        showAlertDialog(response.body()?.message)
                    else {
                        places = response.body()!!.data
                        for (place in response.body()!!.data) {
                            var createdMarker: Bitmap? = null
                            // Same icon_name mapping as onPlaceAdded. A name not listed leaves
                            // createdMarker null, and the marker gets the default pin.
                            when (place.icon_name) {
                                "restaurant" -> {
                                    createdMarker = createCustomMarkerForPoint(this@MapPickActivity, place.place_name, R.drawable.icon_restaurant)
                                }
                                "building" -> {
                                    createdMarker = createCustomMarkerForPoint(this@MapPickActivity, place.place_name, R.drawable.icon_government_building)
                                }
                                "mosque" -> {
                                    createdMarker = createCustomMarkerForPoint(this@MapPickActivity, place.place_name, R.drawable.icon_mosque)
                                }
                                "shrine" -> {
                                    createdMarker = createCustomMarkerForPoint(this@MapPickActivity, place.place_name, R.drawable.icon_shrine)
                                }
                                "toilet" -> {
                                    createdMarker = createCustomMarkerForPoint(this@MapPickActivity, place.place_name, R.drawable.icon_toilet)
                                }
                                "hospital" -> {
                                    createdMarker = createCustomMarkerForPoint(this@MapPickActivity, place.place_name, R.drawable.icon_hospital)
                                }
                                "bus" -> {
                                    createdMarker = createCustomMarkerForPoint(this@MapPickActivity, place.place_name, R.drawable.icon_bus)
                                }
                                "flag" -> {
                                    createdMarker = createCustomMarkerForPoint(this@MapPickActivity, place.place_name, R.drawable.icon_flag)
                                }
                                "taxi" -> {
                                    createdMarker = createCustomMarkerForPoint(this@MapPickActivity, place.place_name, R.drawable.icon_taxi)
                                }
                                "guest" -> {
                                    createdMarker = createCustomMarkerForPoint(this@MapPickActivity, place.place_name, R.drawable.icon_restroom)
                                }
                                "train" -> {
                                    createdMarker = createCustomMarkerForPoint(this@MapPickActivity, place.place_name, R.drawable.icon_train)
                                }
                                "lakhani_map" -> {
                                    createdMarker = createCustomMarkerForPoint(this@MapPickActivity, place.place_name, R.drawable.icon_lakhani_map)
                                }
                            }

                            // Markers are added to mMap, so this callback needs onMapReady to have
                            // stored the map first.
                            val marker = mMap.addMarker(MarkerOptions().position(LatLng(place.lat!!.toDouble(), place.lng!!.toDouble()))
                                .title(place.place_name)
                                .icon(createdMarker?.let { BitmapDescriptorFactory.fromBitmap(it) })
                                .snippet(place.type_name))
                            // Keyed the same way as in onPlaceAdded, so onPlaceRemoved finds
                            // loaded and added places alike.
                            hashMarkers.put(place.place_name, marker)
                        }
                        // The reversal happens after the loop has drawn the markers. It changes
                        // only the order the adapter receives, for example server order A, B, C is
                        // listed as C, B, A.
                        places.reverse()
                        placesAdapter?.addPlaces(places)
                        // Also called from onMapReady. setupLocationManager builds the client once
                        // and reconnects it on each call.
                        setupLocationManager()
                    }
                } else {
                    if (Utils.isOnline(this@MapPickActivity))
                        Toast.makeText(this@MapPickActivity, "General error detected, please try again!", Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<MyResponse>?, t: Throwable?) {
                progressDialog.dismiss()
                Toast.makeText(this@MapPickActivity, "General error detected, please try again!", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Wires the on-screen controls. Each text change refilters the drawer list. The cancel icon
     * clears the text, which fires the watcher with an empty query.
     */
    private fun init() {
        findViewById<FloatingActionButton>(R.id.myLocation).setOnClickListener {
            if (mLastLocation != null)
                goToMyLocation(mLastLocation)
        }
        findViewById<ImageView>(R.id.location_direction).setOnClickListener {
        }
        // afterTextChanged runs once per edit with the whole current text, so filtering always
        // uses the complete query rather than a single keystroke.
        findViewById<EditText>(R.id.et_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                filterdList(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        findViewById<ImageView>(R.id.search_cancel).setOnClickListener {
            findViewById<EditText>(R.id.et_search).setText("")
        }

        // The right-hand drawer button is hidden, so only the left drawer can be reached.
        val btnArchive = findViewById<ImageView>(R.id.menu_drawer_right)
        btnArchive.visibility = View.INVISIBLE
    }

    /**
     * Matches by lowercase substring on place_name. For example, "MOS" becomes "mos", which is
     * found in "grand mosque", so "Grand Mosque" is kept. An empty query is contained in every
     * name, so clearing the field restores the full list. A null place_name throws at `!!`.
     */
    private fun filterdList(query: String) {
        val filterList = mutableListOf<Place>()
        for (place in places) {
            Log.e("Place", place.place_name!!.toLowerCase() + " -> " + query.toLowerCase())
            if (place.place_name!!.toLowerCase().contains(query.toLowerCase())) {
                Log.e("Place", place.place_name + " ->" + query)
                filterList.add(place)
            }
        }

        // Filtering reads places, the full list from fetchPlaces. Before that call completes the
        // list is empty, so every query yields nothing.
        placesAdapter?.filteredMember(filterList)
    }

    /**
     * Stores the map in the companion for every marker method. If neither location permission is
     * granted it returns early, so the my-location layer, location setup and the camera listener
     * are not set up in that case.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {

            return
        }
        mMap.isMyLocationEnabled = true
        mMap.uiSettings.isZoomControlsEnabled = true // Show zoom buttons
        mMap.uiSettings.isCompassEnabled = true // Show compass button (finds true north if user rotates the map)
        Utils.changeMyLocation(findViewById<View>(R.id.map))
        setupLocationManager()

        // Taps on the map are only logged. They do not move the pin or change mapLat/mapLng.
        mMap.setOnMapClickListener {

            Log.e("LatLng", it.latitude.toString())
            Log.e("LatLng", it.longitude.toString())

        }
        // Keeps mapLat/mapLng at the camera target. The pin follows the camera only after one
        // exists, from a fix or an autocomplete pick. Each move removes it and adds a new
        // draggable pin at the new target.
        mMap.setOnCameraChangeListener {
            mapLat = it.target.latitude
            mapLng = it.target.longitude
            if (currentMarker != null) {
                currentMarker?.remove()
                currentMarker = mMap.addMarker(MarkerOptions().position(it.target).draggable(true))
            }

        }
    }

    /**
     * Builds the client only once and calls connect on every call. The chain then continues in
     * onConnected, or stops in onConnectionFailed.
     */
    private fun setupLocationManager() {
        if (googleApiClient == null) {
            googleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
        }
        googleApiClient?.connect()

    }

    /**
     * Asks for high-accuracy fixes with at least 1 m of movement between them, no faster than
     * every 10000 ms, and at most 3 updates. It then checks whether the device settings meet this
     * request. setAlwaysShow(true) makes the settings dialog appear without a "never" choice.
     */
    private fun createLocationRequest() {
        request = LocationRequest()
        request?.apply {
            smallestDisplacement = 1f
            fastestInterval = 10000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            numUpdates = 3
        }
        val builder = LocationSettingsRequest.Builder().addLocationRequest(request!!)
        builder.setAlwaysShow(true)

        val task = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        task.setResultCallback(object : ResultCallback<LocationSettingsResult> {
            override fun onResult(result: LocationSettingsResult) {
                val status = result.status
                // SUCCESS moves straight on to updates. RESOLUTION_REQUIRED opens the system
                // dialog, whose answer arrives in onActivityResult. Any other status code ends the
                // chain here.
                when (status.statusCode) {
                    LocationSettingsStatusCodes.SUCCESS ->
                        setInitialLocation()
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        try {
                            status.startResolutionForResult(this@MapPickActivity, REQUEST_CHECK_SETTINGS)
                        } catch (e: IntentSender.SendIntentException) { }
                    }
                }
            }
        })
    }

    /**
     * Accepting the settings dialog starts updates the same way a passed settings check does.
     * Cancelling finishes the activity, because the screen needs a current position. Other request
     * codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            when (resultCode) {
                RESULT_OK -> {
                    setInitialLocation()
                    Toast.makeText(this, "Location enabled by user!", Toast.LENGTH_LONG).show()
                }
                RESULT_CANCELED -> {
                    finish()
                    Toast.makeText(this, "You can not use Lakhani Pilgrim without your current location.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Needs createLocationRequest to have set request and a connected googleApiClient. Returns
     * early without a location permission. Each fix stores the location in mLastLocation and
     * lat/lng, adds a draggable pin at that point and jumps the camera there at zoom level 15. It
     * then disconnects the client.
     */
    private fun setInitialLocation() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
            if (currentMarker != null) {
                currentMarker?.remove()
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, object : com.google.android.gms.location.LocationListener {
                override fun onLocationChanged(location: android.location.Location) {
                    mLastLocation = location
                    lat = mLastLocation?.latitude
                    lng = mLastLocation?.longitude
                    val cameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(mLastLocation!!.latitude, mLastLocation!!.longitude), 15f)
                    currentMarker = mMap.addMarker(MarkerOptions().position(LatLng(mLastLocation!!.latitude, mLastLocation!!.longitude)).draggable(true))
                    mMap.moveCamera(cameraUpdate)
                    googleApiClient?.disconnect()
                }
            })

    }

    /**
     * Settings checks and fused updates both need a connected client, so the chain continues only
     * from here.
     */
    override fun onConnected(bundle: Bundle?) {
        createLocationRequest()
    }

    /**
     * Only a toast is shown. No retry is made, so the map stays without a located pin.
     */
    override fun onConnectionFailed(result: ConnectionResult) {
        Toast.makeText(this, "Google api client is not connected", Toast.LENGTH_LONG).show()
    }

    /**
     * The home item opens the left drawer. Every item returns true, so none reaches the superclass
     * handler.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                findViewById<DrawerLayout>(R.id.drawer_layout_maps).openDrawer(GravityCompat.START)

                return true
            }
        }
        return true
    }

    override fun onConnectionSuspended(i: Int) {}

    /**
     * These listener methods are left empty. Positions arrive through the fused listener in
     * setInitialLocation instead.
     */
    override fun onLocationChanged(location: android.location.Location?) {}
    override fun onProviderEnabled(provider: String?) {}

    override fun onProviderDisabled(provider: String?) {}

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    /**
     * Order matters here. The layout and static views come first, because the listeners and
     * adapter below look them up. The map is then requested asynchronously, and the places fetch
     * starts only when online. Otherwise an alert is shown whose OK finishes the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)

        FirebaseApp.initializeApp(this)
        floatingButton = findViewById(R.id.floatingActionButton)
        floatingButton.visibility = View.VISIBLE
        cardView = findViewById(R.id.place_cardview)

        // Registers this activity as the static PlaceAddListener before launching, so the result
        // screen can call onPlaceAdded. The Serializable cast picks the putExtra overload for a
        // nullable Double. Nothing opens until mapLat and mapLng are both set, that is, after a
        // camera move or an autocomplete pick.
        floatingButton.setOnClickListener {
            val intent = Intent(this@MapPickActivity, MapLocationPickResultActivity::class.java)
            MapLocationPickResultActivity.setPlaceAddListener(this)
            intent.putExtra("lat", mapLat as Serializable?)
            intent.putExtra("lng", mapLng as Serializable?)
            if (mapLat != null && mapLng != null)
                startActivity(intent)
        }
        cardView.visibility = View.VISIBLE
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.menu_map_activity)
        // With the action bar hidden, the drawer is opened by the menu_drawre_icon view below.
        supportActionBar?.hide()
        // Built with the still-empty places list. Rows arrive later through addPlaces and addItem.
        placesAdapter = PlacesAdapter(this, places, 0, findViewById(R.id.drawer_layout_maps), this)
        if (placesAdapter != null) {
            val layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.rview_pilgrims)?.layoutManager = layoutManager
            findViewById<RecyclerView>(R.id.rview_pilgrims)?.adapter = placesAdapter

        }
        findViewById<ImageView>(R.id.menu_drawre_icon).setOnClickListener {

            findViewById<DrawerLayout>(R.id.drawer_layout_maps).openDrawer(GravityCompat.START)
        }
        findViewById<robotoRegular>(R.id.map_title).text = "PLACES"
        findViewById<EditText>(R.id.et_search).hint = "Enter Place"
        findViewById<robotoThin>(R.id.search).text = "Search Places"

        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)
        init()
        if (Utils.isOnline(this))
            fetchPlaces()
        else
            showAlertDialog("Please check your internet coverage..")

        // PlaceAutocompleteFragment is a framework fragment, so it is found through
        // fragmentManager rather than supportFragmentManager.
        val autocompleteFragment = fragmentManager.findFragmentById(R.id.autocomplete_fragment) as PlaceAutocompleteFragment

        autocompleteFragment.setOnPlaceSelectedListener(object : PlaceSelectionListener{
            // Sets mapLat/mapLng directly from the chosen place, replaces the pin with one titled
            // "You" and jumps the camera there at zoom level 15.
            override fun onPlaceSelected(place: com.google.android.gms.location.places.Place?) {
                mapLat = place!!.latLng.latitude
                mapLng = place.latLng.longitude
                currentMarker?.remove()
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(mapLat!!, mapLng!!), 15f)
                currentMarker = mMap.addMarker(MarkerOptions().position(place.latLng).title("You"))
                mMap.moveCamera(cameraUpdate)
                Log.e("PlaceName", place.name.toString() + " " + place.latLng.latitude + " " + place.latLng.longitude)
            }

            override fun onError(status: Status?) {

            }
        })
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Every message shown this way ends the activity when OK is pressed. The dialog keeps its
     * default cancelable setting, so the back key dismisses it without finishing. A null message
     * shows a dialog with no text.
     */
    private fun showAlertDialog(message: String?) {
        val builder = AlertDialog.Builder(this@MapPickActivity)
        builder.setMessage(message).setTitle(null)
        builder.setPositiveButton("OK") { dialog, which ->
            dialog?.dismiss()
            finish()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Moves only when a location was passed and lat/lng are set. It animates rather than jumps to
     * the stored lat/lng at zoom level 15.
     */
    private fun goToMyLocation(mLastLocation: Location?) {
        if (mLastLocation != null && lat != null && lng != null) {
            this.mLastLocation = mLastLocation
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(lat!!, lng!!), 15f)
            mMap.animateCamera(cameraUpdate)
        }
    }

    /**
     * Renders marker_layout into a bitmap, with the name as its text and the image tinted. A null
     * or empty colorCode falls back to "#ff0000", and a malformed code makes parseColor throw
     * IllegalArgumentException. The screen sizes are passed directly as MeasureSpecs. For a width
     * of 1080 the mode bits are zero, which is UNSPECIFIED, so the view takes its content size,
     * and the bitmap uses that measured size.
     */
    fun createCustomMarker(context: Context, profileName: String?, colorCode: String?, profileImage: String): Bitmap {
        val marker = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.marker_layout, null)
        val displayMetrics = DisplayMetrics()
        val name = marker.findViewById<robotoRegular>(R.id.alias_text)
        name.setText(profileName)

        val imageView = marker.findViewById<ImageView>(R.id.marker_image)
        imageView.setColorFilter(Color.parseColor(if (colorCode.isNullOrEmpty()) "#ff0000" else colorCode))

        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        marker.layoutParams = ViewGroup.LayoutParams(43, 50)
        marker.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        marker.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        marker.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(marker.measuredWidth, marker.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        marker.draw(canvas)
        return bitmap
    }

    /**
     * Uses the same inflate, measure, layout and draw steps as createCustomMarker, with
     * marker_layout_points and the given icon drawable. The context must be an Activity, or the
     * cast below throws ClassCastException. Every caller here passes this activity.
     */
    fun createCustomMarkerForPoint(context: Context, name: String?, @DrawableRes image: Int): Bitmap {
        val marker = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.marker_layout_points, null)
        val displayMetrics = DisplayMetrics()
        marker.findViewById<CircleImageView>(R.id.profile_image_marker_place).setImageResource(image)
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        marker.layoutParams = ViewGroup.LayoutParams(60, 80)
        marker.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        marker.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        marker.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(marker.measuredWidth, marker.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        marker.draw(canvas)
        return bitmap
    }


    /**
     * Returns true only when the GPS provider is enabled. Location from the network alone counts
     * as off.
     */
    private fun checkGPSstatus(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }


}
