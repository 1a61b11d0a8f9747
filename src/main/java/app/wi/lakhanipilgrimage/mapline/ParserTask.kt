package app.wi.lakhanipilgrimage.mapline

import android.os.AsyncTask
import android.util.Log

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions

import org.json.JSONException
import org.json.JSONObject

/**
 * Parses a Google Directions JSON answer in the background (the encoded polylines of the first
 * route's steps) and draws the route on the map. Empty or unreadable JSON draws nothing.
 */
class ParserTask(private val map: GoogleMap) : AsyncTask<String, Void, List<LatLng>>() {

    override fun doInBackground(vararg json: String): List<LatLng> {
        val points = ArrayList<LatLng>()
        try {
            val routes = JSONObject(json[0]).getJSONArray("routes")
            if (routes.length() == 0) return points
            val legs = routes.getJSONObject(0).getJSONArray("legs")
            for (i in 0 until legs.length()) {
                val steps = legs.getJSONObject(i).getJSONArray("steps")
                for (j in 0 until steps.length())
                    decode(steps.getJSONObject(j).getJSONObject("polyline").getString("points"), points)
            }
        } catch (e: JSONException) {
            Log.d("ParserTask", e.toString())
        }
        return points
    }

    override fun onPostExecute(points: List<LatLng>) {
        if (points.isNotEmpty()) map.addPolyline(PolylineOptions().addAll(points))
    }

    /**
     * Google's encoded polyline format: zig-zag coded deltas of 1e-5 degrees in 5-bit chunks.
     */
    private fun decode(encoded: String, into: MutableList<LatLng>) {
        var index = 0
        var lat = 0
        var lng = 0
        fun next(): Int {
            var result = 0
            var shift = 0
            var b: Int
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            return if (result and 1 != 0) (result shr 1).inv() else result shr 1
        }
        while (index < encoded.length) {
            lat += next()
            lng += next()
            into.add(LatLng(lat / 1E5, lng / 1E5))
        }
    }
}
