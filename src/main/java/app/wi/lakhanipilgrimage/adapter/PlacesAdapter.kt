/*
 * Binds each place's name and type name into rows of a mutable list that is held by reference.
 * Whole-list replacement goes through show, while addItem and the remove control edit that same
 * list in place, so callers that passed the list see those edits. Tapping a row zooms
 * MapPickActivity's map to level 15 on the place when its coordinates parse. Removal updates the
 * list before the listener is told.
 */
package app.wi.lakhanipilgrimage.adapter

import android.content.Context
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import app.wi.lakhanipilgrimage.R
import app.wi.lakhanipilgrimage.activities.MapPickActivity
import app.wi.lakhanipilgrimage.interfaces.PlaceRemoveListener
import app.wi.lakhanipilgrimage.model.Place

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng

/**
 * Drawer list of places. A tap closes the drawer and centres the map on the place; the remove
 * control drops the row and hands the place to the listener.
 */
class PlacesAdapter(
    private val context: Context,
    private var places: MutableList<Place>,
    selectedPosition: Int,
    private val drawer: DrawerLayout,
    private val removeListener: PlaceRemoveListener
) : RecyclerView.Adapter<PlacesAdapter.ViewHolder>() {

    fun addPlaces(list: MutableList<Place>) = show(list)

    fun filteredMember(list: MutableList<Place>) = show(list)

    /** New places go on top, as the list shows the newest first. */
    fun addItem(place: Place) {
        places.add(0, place)
        // Redraws the whole list rather than just the inserted row.
        notifyDataSetChanged()
    }

    private fun show(list: MutableList<Place>) {
        places = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_place, parent, false))

    override fun getItemCount(): Int = places.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val place = places[position]
        holder.name.text = place.place_name
        holder.type.text = place.type_name
        holder.itemView.setOnClickListener {
            drawer.closeDrawer(GravityCompat.START)
            // Missing or unparsable coordinates skip the camera move.
            val lat = place.lat?.toDoubleOrNull()
            val lng = place.lng?.toDoubleOrNull()
            if (lat != null && lng != null) {
                try {
                    // A map not yet set throws UninitializedPropertyAccessException, which is
                    // caught so the tap only closes the drawer.
                    MapPickActivity.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 15f))
                } catch (e: UninitializedPropertyAccessException) {
                }
            }
        }
        holder.remove.setOnClickListener {
            // Looks the place up now instead of using position, since earlier removals shift the
            // rows while this listener keeps the position from its bind.
            val index = places.indexOf(place)
            // A place already gone gives -1: nothing is removed, but the listener is still called.
            if (index >= 0) {
                places.removeAt(index)
                notifyItemRemoved(index)
            }
            removeListener.onPlaceRemoved(place)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.place_name)
        val type: TextView = itemView.findViewById(R.id.place_type)
        val remove: ImageView = itemView.findViewById(R.id.place_remove)
    }
}
