package app.wi.lakhanipilgrimage.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * Bound service (Home binds it): the same per-fix work as TrackingService, between
 * requestLocationUpdates and removeLocationUpdates or the last unbind.
 */
class LocationUpdatesService : Service() {

    inner class LocalBinder : Binder() {
        val service: LocationUpdatesService
            get() = this@LocationUpdatesService
    }

    private val binder = LocalBinder()
    private val tracker by lazy { FixTracker(this) }

    override fun onBind(intent: Intent?): IBinder = binder

    fun requestLocationUpdates() = tracker.start()

    fun removeLocationUpdates() = tracker.stop()

    override fun onDestroy() {
        removeLocationUpdates()
        super.onDestroy()
    }
}
