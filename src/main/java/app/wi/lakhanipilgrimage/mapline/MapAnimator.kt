package app.wi.lakhanipilgrimage.mapline

import android.animation.ValueAnimator

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

/**
 * Draws a route as a full line plus a second line that grows along it from the first point to
 * the last over two seconds. A new call replaces the previous route.
 */
class MapAnimator private constructor() {

    private var background: Polyline? = null
    private var foreground: Polyline? = null
    private var animator: ValueAnimator? = null

    fun animateRoute(map: GoogleMap, route: List<LatLng>?) {
        animator?.cancel()
        background?.remove()
        foreground?.remove()
        if (route.isNullOrEmpty()) return
        val points = ArrayList(route)
        background = map.addPolyline(PolylineOptions().addAll(points))
        val line = map.addPolyline(PolylineOptions().addAll(points.subList(0, 1)))
        foreground = line
        animator = ValueAnimator.ofInt(1, points.size).apply {
            duration = 2000
            addUpdateListener { line.points = points.subList(0, it.animatedValue as Int) }
            start()
        }
    }

    companion object {
        private val animator = MapAnimator()

        @JvmStatic
        fun getInstance() = animator
    }
}
