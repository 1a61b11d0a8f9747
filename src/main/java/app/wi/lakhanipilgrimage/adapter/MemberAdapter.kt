/*
 * Binds each member's name and an online label, with one colour when visibility is 1 and another
 * otherwise. The three list setters all replace the backing list by reference and redraw every
 * row. Tapping a row closes the start drawer and, when both lat and lng parse as numbers, zooms
 * the map from map() to level 15 on that point. Subclasses override map() to aim at another
 * screen's map.
 */
package app.wi.lakhanipilgrimage.adapter

import android.content.Context
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.wi.lakhanipilgrimage.R
import app.wi.lakhanipilgrimage.activities.MapsActivity
import app.wi.lakhanipilgrimage.model.Member

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

/**
 * Drawer list of group members with their online state. A tap closes the drawer and centres the
 * map on the member when their position is known.
 */
open class MemberAdapter(
    private val context: Context,
    private var members: MutableList<Member>,
    selectedPosition: Int,
    private val drawer: DrawerLayout
) : RecyclerView.Adapter<MemberAdapter.ViewHolder>() {

    /** The map the rows centre; read on tap, as it is set only once the map is ready. */
    protected open fun map(): GoogleMap = MapsActivity.mMap

    /**
     * addPilgrims, refreshMemberList and filteredMember all do the same thing; the list is kept as
     * given, not copied.
     */
    fun addPilgrims(list: MutableList<Member>) = show(list)

    fun refreshMemberList(list: MutableList<Member>) = show(list)

    fun filteredMember(list: MutableList<Member>) = show(list)

    private fun show(list: MutableList<Member>) {
        members = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_member, parent, false))

    override fun getItemCount(): Int = members.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val member = members[position]
        val online = member.visibility == 1
        holder.name.text = member.name
        holder.status.text = if (online) "Online" else "Offline"
        // Fully opaque ARGB values; toInt keeps their bits as a negative Int, as setTextColor
        // expects.
        holder.status.setTextColor(if (online) 0xFF2E7D32.toInt() else 0xFF9E9E9E.toInt())
        holder.itemView.setOnClickListener {
            drawer.closeDrawer(GravityCompat.START)
            // Coordinates arrive as strings; a value like "" or "n/a" gives null, and the tap then
            // only closes the drawer.
            val lat = member.lat?.toDoubleOrNull()
            val lng = member.lng?.toDoubleOrNull()
            if (lat != null && lng != null) {
                try {
                    // An UninitializedPropertyAccessException from reading the map is caught and
                    // ignored, so the tap then only closes the drawer.
                    map().animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 15f))
                } catch (e: UninitializedPropertyAccessException) {
                }
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.member_name)
        val status: TextView = itemView.findViewById(R.id.member_status)
    }
}
