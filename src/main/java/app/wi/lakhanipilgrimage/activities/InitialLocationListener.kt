/*
 * Handles a location fix for the map screen. It stores the position on the activity and centres
 * the map on it at zoom 15. It then either asks for a visibility choice or starts tracking. After
 * that it starts the geo query, saves the coordinates to preferences, reports them to the backend
 * and disconnects the activity's location client.
 */
package app.wi.lakhanipilgrimage.activities

import android.content.Intent
import android.location.Location
import android.os.Handler

import app.wi.lakhanipilgrimage.Utils
import app.wi.lakhanipilgrimage.service.TrackingService

import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.pixplicity.easyprefs.library.Prefs

internal class InitialLocationListener(private val activity: MapsActivity) : LocationListener {

    override fun onLocationChanged(location: Location?) {
        activity.mLastLocation = location
        activity.lat = activity.mLastLocation?.latitude
        activity.lng = activity.mLastLocation?.longitude
        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                LatLng(activity.mLastLocation!!.latitude, activity.mLastLocation!!.longitude), 15f)
        MapsActivity.mMap.moveCamera(cameraUpdate)

        // With visibility 0 the user is asked to pick a status; any other value starts
        // TrackingService 500 ms later unless it is already running.
        if (activity.visibility == 0) {
            activity.showAlertDialogForOnlineStatus("Please select your desired visibility status.", activity.visibility)
        } else if (!Utils.isMyServiceRunning(TrackingService::class.java, activity)) {
            Handler().postDelayed({ activity.startService(Intent(activity, TrackingService::class.java)) }, 500)
        }

        //register geofire
        activity.fireGeoQueryLister()

        // Coordinates are stored as strings, so a null location would be saved as the text "null".
        Prefs.putString("mlat", activity.mLastLocation?.latitude.toString())
        Prefs.putString("mlng", activity.mLastLocation?.longitude.toString())

        //update user location on backend server
        activity.updateLastKnowLocation(activity.mLastLocation?.latitude.toString(), activity.mLastLocation?.longitude.toString(), "")
        activity.googleApiClient?.disconnect()
    }

}
