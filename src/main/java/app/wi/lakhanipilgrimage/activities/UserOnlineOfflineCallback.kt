/*
 * Completes a request that switches the user online or offline, with code "1" meaning online and
 * "0" offline. On success it updates the activity's visibility and adds or removes the user's
 * GeoFire entry, keyed by the stored userId. Once GeoFire confirms, it sets the matching member's
 * visibility and refreshes the member list. Going online also starts TrackingService if it is not
 * running. The progress HUD is dismissed first in every case, and any failure shows a generic
 * toast.
 */
package app.wi.lakhanipilgrimage.activities

import android.content.Intent
import android.os.Handler
import android.util.Log
import android.widget.Toast

import app.wi.lakhanipilgrimage.Utils
import app.wi.lakhanipilgrimage.model.SuccessResponse
import app.wi.lakhanipilgrimage.service.TrackingService

import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.kaopiz.kprogresshud.KProgressHUD
import com.pixplicity.easyprefs.library.Prefs

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * code is compared only with "1" and "0"; for any other value a successful response just dismisses
 * the HUD.
 */
internal class UserOnlineOfflineCallback(private val activity: MapsActivity, private val pd: KProgressHUD, private val code: String) : Callback<SuccessResponse> {

    override fun onFailure(call: Call<SuccessResponse>?, t: Throwable?) {
        pd.dismiss()
        Toast.makeText(activity,
                "General error detected, please try again!", Toast.LENGTH_LONG).show()
    }

    override fun onResponse(call: Call<SuccessResponse>?, response: Response<SuccessResponse>?) {
        Log.e("Response :", response.toString())
        pd.dismiss()
        if (response!!.isSuccessful) {
            if (code == "1") {
                if (!Utils.isMyServiceRunning(TrackingService::class.java, activity)) {
                    Handler().postDelayed({ activity.startService(Intent(activity, TrackingService::class.java)) }, 500)
                }
                activity.visibility = 1
                Prefs.putInt("visibility", activity.visibility)

                // Online path: visibility is saved to Prefs before GeoFire answers, and the
                // location written is the activity's last fix.
                if (null != activity.geoFire) {
                    activity.geoFire?.setLocation(Prefs.getInt("userId", 0).toString(), GeoLocation(activity.mLastLocation!!.latitude, activity.mLastLocation!!.longitude), GeoFire.CompletionListener { key, error ->
                        if (null == error) {
                            val size = activity.pilgrims.size
                            // Only the first list entry whose id equals the stored userId is
                            // updated; the labelled return ends the listener right after the
                            // refresh.
                            for (i in 0 until size) {
                                if (activity.pilgrims[i].id != null && activity.pilgrims[i].id == Prefs.getInt("userId", 0)) {
                                    activity.pilgrims[i].visibility = activity.visibility
                                    activity.memberAdapter?.refreshMemberList(activity.pilgrims)
                                    return@CompletionListener
                                }
                            }

                        }
                    })
                }


            } else if (code == "0") {
                Log.e("Response :", response.toString())
                activity.visibility = 0
                if (null != activity.geoFire) {
                    // Offline path: Prefs keeps the old visibility unless GeoFire reports that the
                    // removal succeeded.
                    activity.geoFire?.removeLocation(Prefs.getInt("userId", 0).toString(), GeoFire.CompletionListener { key, error ->
                        if (null == error) {
                            Prefs.putInt("visibility", activity.visibility)

                            val size = activity.pilgrims.size
                            for (i in 0 until size) {
                                if (activity.pilgrims[i].id != null && activity.pilgrims[i].id == Prefs.getInt("userId", 0)) {
                                    activity.pilgrims[i].visibility = activity.visibility
                                    activity.memberAdapter?.refreshMemberList(activity.pilgrims)
                                    return@CompletionListener
                                }
                            }

                        }
                    })
                }

            }


        } else {
            // A non-2xx response leaves visibility, Prefs and GeoFire untouched.
            Toast.makeText(activity,
                    "General error detected, please try again!", Toast.LENGTH_LONG).show()
        }
    }
}
