package app.wi.lakhanipilgrimage.interfaces

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

/**
 * Receives the fixes MyLocationProvider requested; callback is the request's own, for stopUpdates.
 */
interface ILocationListener {
    fun onLocationReceived(locationResult: LocationResult, callback: LocationCallback)
}
