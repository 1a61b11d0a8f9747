/*
 * Gives out one shared instance through getMyLocationProvider and uses it to start and stop fused
 * location updates. getUserLocation builds a high-accuracy request, registers a callback that
 * forwards each result to the listener together with itself, and returns that callback.
 */
package app.wi.lakhanipilgrimage.dataprovider

import android.app.Activity

import app.wi.lakhanipilgrimage.interfaces.ILocationListener

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult

/**
 * Starts and stops high-accuracy location updates on a fused client; fixes arrive on the
 * activity's main thread. getUserLocation returns the callback that stopUpdates takes.
 */
class MyLocationProvider private constructor() {

    fun getUserLocation(activity: Activity, client: FusedLocationProviderClient, listener: ILocationListener): LocationCallback {
        // Fixes come at most once a second; no regular interval is set, so the request's default
        // applies.
        val request = LocationRequest.create()
            .setFastestInterval(1000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Passing this lets the listener stop the updates from inside onLocationReceived.
                listener.onLocationReceived(result, this)
            }
        }
        client.requestLocationUpdates(request, callback, activity.mainLooper)
        return callback
    }

    fun stopUpdates(client: FusedLocationProviderClient, callback: LocationCallback) {
        client.removeLocationUpdates(callback)
    }

    companion object {
        private val provider = MyLocationProvider()

        @JvmStatic
        fun getMyLocationProvider() = provider
    }
}
