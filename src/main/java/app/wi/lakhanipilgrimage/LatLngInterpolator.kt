/*
 * Defines how to find a point between two positions, with one spherical implementation that
 * follows the shortest path over the globe rather than a straight line in degrees.
 */
package app.wi.lakhanipilgrimage

import com.google.android.gms.maps.model.LatLng

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Gives the point a fraction (0..1) of the way from a to b; used to slide markers.
 */
interface LatLngInterpolator {
    fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

    /**
     * Along the great circle through a and b.
     */
    class Spherical : LatLngInterpolator {
        override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
            val lat1 = Math.toRadians(a.latitude)
            val lng1 = Math.toRadians(a.longitude)
            val lat2 = Math.toRadians(b.latitude)
            val lng2 = Math.toRadians(b.longitude)
            // Haversine term: the central angle below comes out near 0.01745 radians for points
            // one degree of latitude apart.
            val h = sin((lat2 - lat1) / 2).let { it * it } +
                    cos(lat1) * cos(lat2) * sin((lng2 - lng1) / 2).let { it * it }
            val angle = 2 * asin(sqrt(h))
            // Coinciding points would make sin(angle) zero in the weights below, so a is returned
            // unchanged.
            if (angle < 1E-9) return a
            // At fraction 0, wa is 1 and wb is 0, giving a; at fraction 1 the result is b.
            val wa = sin((1 - fraction) * angle) / sin(angle)
            val wb = sin(fraction * angle) / sin(angle)
            val x = wa * cos(lat1) * cos(lng1) + wb * cos(lat2) * cos(lng2)
            val y = wa * cos(lat1) * sin(lng1) + wb * cos(lat2) * sin(lng2)
            val z = wa * sin(lat1) + wb * sin(lat2)
            return LatLng(Math.toDegrees(atan2(z, sqrt(x * x + y * y))), Math.toDegrees(atan2(y, x)))
        }
    }
}
