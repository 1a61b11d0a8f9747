/*
 * PlacesAdapter calls this after dropping a place's row, passing that place.
 */
package app.wi.lakhanipilgrimage.interfaces

import app.wi.lakhanipilgrimage.model.Place

interface PlaceRemoveListener {
    fun onPlaceRemoved(place: Place?)
}
