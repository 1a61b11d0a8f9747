/*
 * Keeps location tracking running inside a started service and hands the per-fix work to
 * FixTracker. onCreate starts FixTracker and onDestroy stops it, so fixes arrive only while the
 * service exists. Each fix comes in on the main looper through the LocationCallback and is stored
 * in Prefs as the clat and clng strings. Only while Prefs visibility equals 1 is the fix also
 * written to GeoFire under pilgrim/userId and sent to the backend with the saved token.
 */
package app.wi.lakhanipilgrimage.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.IBinder
import android.os.Looper

import app.wi.lakhanipilgrimage.Utils
import app.wi.lakhanipilgrimage.activities.LastKnownLocationCallback
import app.wi.lakhanipilgrimage.api.ApiUtils

import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.firebase.database.FirebaseDatabase
import com.pixplicity.easyprefs.library.Prefs

/**
 * Background tracking while started (startService), until stopped.
 */
class TrackingService : Service() {

    /**
     * Lazy, so the location client is first built in onCreate, once the service has a context.
     */
    private val tracker by lazy { FixTracker(this) }

    override fun onCreate() {
        super.onCreate()
        tracker.start()
    }

    /**
     * START_STICKY asks the system to recreate the service after it has been killed, which runs
     * onCreate again and restarts the tracker.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onDestroy() {
        tracker.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

/**
 * Requests fixes (at most one per 5 s) for TrackingService and LocationUpdatesService. Each fix
 * is kept in Prefs "clat"/"clng"; while Prefs "visibility" is 1 it is also written to GeoFire
 * under "pilgrim"/userId and reported to the backend as the last known location.
 */
internal class FixTracker(context: Context) {

    private val client = LocationServices.getFusedLocationProviderClient(context)

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            keep(result.lastLocation)
        }
    }

    fun start() {
        // setFastestInterval caps delivery at one fix per 5000 ms.
        val request = LocationRequest.create()
            .setFastestInterval(5000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        // Fixes are delivered on the main looper, and stop must pass this same callback object to
        // remove them.
        client.requestLocationUpdates(request, callback, Looper.getMainLooper())
    }

    fun stop() = client.removeLocationUpdates(callback)

    private fun keep(location: Location) {
        val lat = location.latitude.toString()
        val lng = location.longitude.toString()
        Prefs.putString("clat", lat)
        Prefs.putString("clng", lng)
        // The fix is stored in Prefs even while offline; a visibility other than 1 only skips the
        // sharing steps below.
        if (Prefs.getInt("visibility", 0) != 1) return
        // When userId is missing from Prefs it falls back to 0, so the GeoFire key becomes "0".
        GeoFire(FirebaseDatabase.getInstance().getReference("pilgrim"))
            .setLocation(Prefs.getInt("userId", 0).toString(), GeoLocation(location.latitude, location.longitude), null)
        ApiUtils.getSOService().updateLastKnownLocation(
            Prefs.getString("token", ""),
            Utils.getSimpleTextBody(""),
            Utils.getSimpleTextBody(lat),
            Utils.getSimpleTextBody(lng)
        ).enqueue(LastKnownLocationCallback())
    }
}
