/*
 * Single callback that reports an added place, which may be null.
 */
package app.wi.lakhanipilgrimage.interfaces

import app.wi.lakhanipilgrimage.model.Place

interface PlaceAddListener {
    fun onPlaceAdded(place: Place?)
}
