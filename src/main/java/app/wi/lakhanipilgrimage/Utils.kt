/*
 * Static helpers that the screens share. The pickers write the chosen label into a TextView and,
 * for groups and actions, into KarwaanApplication's static fields. Other helpers check the network
 * and build plain-text request parts for Retrofit calls, read the device details sent at sign up,
 * and on the map move the location button and slide markers. The @JvmStatic marks let Java callers
 * use these as plain static methods.
 */
package app.wi.lakhanipilgrimage

import android.Manifest
import android.animation.ValueAnimator
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.support.v4.content.ContextCompat
import android.telephony.TelephonyManager
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import app.wi.lakhanipilgrimage.activities.MediaActivity
import app.wi.lakhanipilgrimage.api.ApiUtils
import app.wi.lakhanipilgrimage.model.Group
import app.wi.lakhanipilgrimage.model.MediaLink

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.kaopiz.kprogresshud.KProgressHUD
import com.pixplicity.easyprefs.library.Prefs

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.net.HttpURLConnection
import java.net.URL

object Utils {

    /** Not cancellable; the label is the message, after the title when one is given. */
    @JvmStatic
    fun progressDialog(context: Context, title: String?, message: String?): KProgressHUD =
        KProgressHUD.create(context)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel(if (title.isNullOrEmpty()) message else "$title\n$message")
            .setCancellable(false)

    /**
     * Builds and shows the dialog at once; OK only dismisses it and runs no other callback.
     */
    @JvmStatic
    fun showAlertDialog(context: Context, title: String?, message: String?) {
        AlertDialog.Builder(context).setTitle(title).setMessage(message)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .create().show()
    }

    @JvmStatic
    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // False both when there is no active network and when one exists but is not connected.
        return cm.activeNetworkInfo?.isConnected == true
    }

    /**
     * Null or empty input is rejected before the pattern, which checks only the form of the
     * address, not whether it exists.
     */
    @JvmStatic
    fun isValidEmail(target: CharSequence?): Boolean =
        !target.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(target).matches()

    /**
     * A null text becomes an empty plain-text part, so the part is always present in the request.
     */
    @JvmStatic
    fun getSimpleTextBody(text: String?): RequestBody =
        RequestBody.create(MediaType.parse("text/plain"), text ?: "")

    @Suppress("DEPRECATION")
    @JvmStatic
    fun getImeiValue(context: Context): String? {
        // Without the phone-state permission this returns null instead of throwing; SignUpActivity
        // then sends an empty string.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return null
        // Any exception from the telephony lookup also ends as null.
        return try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun getModel(): String = Build.MODEL

    @JvmStatic
    fun getOSRelease(): String = Build.VERSION.RELEASE

    @Suppress("DEPRECATION")
    @JvmStatic
    fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Compares each running service's class name with serviceClass.name; Int.MAX_VALUE asks
        // for the whole list.
        return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == serviceClass.name }
    }

    /** The body of an HTTP GET on strUrl; call it off the main thread. */
    @JvmStatic
    fun downloadUrl(strUrl: String): String {
        val connection = URL(strUrl).openConnection() as HttpURLConnection
        // Reading inputStream throws on an HTTP error status, and the finally block still closes
        // the connection; the whole body is read into memory.
        try {
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns at most two characters: "abc" gives "ab", "a" gives "a", and null gives an empty
     * string.
     */
    @JvmStatic
    fun firstTwo(str: String?): String = str?.take(2) ?: ""

    /** Moves the map's own my-location button to the bottom right, when the map view has one. */
    @JvmStatic
    fun changeMyLocation(mapView: View?) {
        // Returns with no change when the map view is null or holds no view under that tag.
        val button = mapView?.findViewWithTag<View>("GoogleMapMyLocationButton") ?: return
        // The rules change only when the button sits in a RelativeLayout; other layout params are
        // left alone.
        val params = button.layoutParams as? RelativeLayout.LayoutParams ?: return
        // Clearing the top alignment first stops it clashing with the bottom alignment added next.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
        // The button sits 30 from the right and bottom edges; setMargins takes raw pixels, not dp.
        params.setMargins(0, 0, 30, 30)
        // Setting layoutParams again requests a new layout with the changed rules.
        button.layoutParams = params
    }

    /** Slides the marker from where it is to finalPosition over three seconds. */
    @JvmStatic
    fun animateMarkerToICS(marker: Marker?, finalPosition: LatLng, latLngInterpolator: LatLngInterpolator) {
        if (marker == null) return
        // The start is taken once, so each frame interpolates between fixed ends rather than from
        // the moving marker.
        val start = marker.position
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.addUpdateListener {
            // animatedFraction goes from 0 to 1 through the default interpolator; halfway, at 1.5
            // seconds, it is 0.5.
            marker.position = latLngInterpolator.interpolate(it.animatedFraction, start, finalPosition)
        }
        animator.duration = 3000
        animator.start()
    }

    @JvmStatic
    fun listDialogForBloodGroup(context: Context, textView: TextView) {
        // Picking an item only writes its label into textView; nothing else is stored.
        val groups = arrayOf("A+", "A-", "B+", "B-", "O+", "O-", "AB+", "AB-")
        AlertDialog.Builder(context).setTitle("Select Blood Group")
            .setItems(groups) { _, which -> textView.text = groups[which] }
            .create().show()
    }

    @JvmStatic
    fun showGroupsDialog(context: Context, textView: TextView, groups: List<Group>?) {
        // A null list shows an empty dialog.
        val list = groups ?: emptyList()
        AlertDialog.Builder(context).setTitle("Select Group")
            .setItems(list.map { it.name ?: "" }.toTypedArray()) { _, which ->
                textView.text = list[which].name
                // Stores the id as text for the request; a group without an id leaves an empty
                // string.
                KarwaanApplication.selectedGroupId = list[which].id?.toString() ?: ""
            }
            .create().show()
    }

    @JvmStatic
    fun addRemoveListDialog(context: Context, textView: TextView, button: Button) {
        val actions = arrayOf("Add", "Remove")
        AlertDialog.Builder(context).setTitle("Select Action")
            .setItems(actions) { _, which ->
                textView.text = actions[which]
                // Stores "add" or "remove" in lower case, and the button then reads "ADD USER" or
                // "REMOVE USER".
                KarwaanApplication.action = actions[which].toLowerCase()
                button.text = "${actions[which].toUpperCase()} USER"
            }
            .create().show()
    }

    /** Lists the backend's media links; the chosen one opens in MediaActivity. */
    @JvmStatic
    fun showMediaDialog(context: Context) {
        // The spinner covers the wait and is dismissed in both callbacks.
        val pd = progressDialog(context, null, "Please wait for a moment...")
        pd.show()
        // The address is the stored end_point plus "media"; ApiUtils delivers answers on the main
        // thread, so the callbacks can show dialogs.
        ApiUtils.getSOService().getMedia(Prefs.getString("end_point", "") + "media")
            .enqueue(object : Callback<List<MediaLink>> {
                override fun onResponse(call: Call<List<MediaLink>>, response: Response<List<MediaLink>>) {
                    pd.dismiss()
                    val links = response.body()
                    // An error status gives a null body and ends here with the general toast.
                    if (links == null) {
                        Toast.makeText(context, "General error detected, please try again!", Toast.LENGTH_LONG).show()
                        return
                    }
                    AlertDialog.Builder(context).setTitle("MEDIA")
                        .setItems(links.map { it.title ?: "" }.toTypedArray()) { _, which ->
                            val intent = Intent(context, MediaActivity::class.java)
                            // Title and url are the extras MediaActivity reads for its bar and its
                            // page.
                            intent.putExtra("title", links[which].title)
                            intent.putExtra("url", links[which].url)
                            context.startActivity(intent)
                        }
                        .create().show()
                }

                // Network failures and unreadable answers end here.
                override fun onFailure(call: Call<List<MediaLink>>, t: Throwable) {
                    pd.dismiss()
                    Toast.makeText(context, "General error detected, please try again!", Toast.LENGTH_LONG).show()
                }
            })
    }
}
