/*
 * Reuses all of MemberAdapter except the map: rows tapped here zoom PrivateMapsActivity's map,
 * read at tap time, instead of MapsActivity's, with the same drawer and binding.
 */
package app.wi.lakhanipilgrimage.adapter

import android.content.Context
import android.support.v4.widget.DrawerLayout

import app.wi.lakhanipilgrimage.activities.PrivateMapsActivity
import app.wi.lakhanipilgrimage.model.Member

import com.google.android.gms.maps.GoogleMap

/** MemberAdapter for the invisible pilgrims' screen, centring that screen's map. */
class MemberAdapterPrivate(context: Context, members: MutableList<Member>, selectedPosition: Int, drawer: DrawerLayout) :
    MemberAdapter(context, members, selectedPosition, drawer) {

    override fun map(): GoogleMap = PrivateMapsActivity.mMap
}
