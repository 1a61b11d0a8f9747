/*
 * Drives a navigation-drawer menu list in which each row shows a title, an image and a radio
 * button. Tapping a radio button marks that row as checked, rebinds every row, and then dispatches
 * on the row's title to open a screen, show a dialog or start a server call. Server calls go
 * through ApiUtils with the session token from Prefs, and each shows a progress indicator that
 * both callbacks dismiss. The "inGroup" flag written by checkUserInGroup is read back in
 * onBindViewHolder to show or hide the extra icon on row 3. Logout runs in order: confirmation
 * dialog, offline-status request, GeoFire location removal, local storage wipe and return to
 * SplashActivity.
 */
package app.wi.lakhanipilgrimage.adapter

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import app.rubbickcube.sido.fonts.robotoRegular
import app.wi.lakhanipilgrimage.KarwaanApplication
import app.wi.lakhanipilgrimage.R
import app.wi.lakhanipilgrimage.Utils
import app.wi.lakhanipilgrimage.activities.MapPickActivity
import app.wi.lakhanipilgrimage.activities.MapsActivity
import app.wi.lakhanipilgrimage.activities.PackagesActivity
import app.wi.lakhanipilgrimage.activities.PrivateMapsActivity
import app.wi.lakhanipilgrimage.activities.ProfileActivity
import app.wi.lakhanipilgrimage.activities.SplashActivity
import app.wi.lakhanipilgrimage.api.ApiUtils
import app.wi.lakhanipilgrimage.model.GroupListing
import app.wi.lakhanipilgrimage.model.MenuData
import app.wi.lakhanipilgrimage.model.SuccessResponse
import app.wi.lakhanipilgrimage.model.UserGroupResponse
import app.wi.lakhanipilgrimage.service.ObservableObject
import app.wi.lakhanipilgrimage.service.TrackingService

import com.firebase.geofire.GeoFire
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.kaopiz.kprogresshud.KProgressHUD
import com.orhanobut.hawk.Hawk
import com.pixplicity.easyprefs.library.Prefs
import com.squareup.picasso.Picasso

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * lastCheckedPosition is the row whose radio button is drawn checked. The ViewHolder click
 * listener changes it, and getItemCount and binding read menuDatas by index.
 */
class MenuAdapter(private val context: Context, private val menuDatas: List<MenuData>, private var lastCheckedPosition: Int) : RecyclerView.Adapter<MenuAdapter.ViewHolder>() {

    /**
     * Stays null until the logout dialog is confirmed. setUserOnlineOffline only removes the
     * location and completes logout when this is non-null, so showLogoutDialog assigns it first.
     */
    var geoFire: GeoFire? = null
    /**
     * Points at the "pilgrim" node of the Firebase database, and the GeoFire instance created at
     * logout is built on it.
     */
    val ref: DatabaseReference

    /**
     * Hawk is initialised for every new adapter, so the Hawk.delete and Hawk.deleteAll calls in
     * the logout path have storage ready.
     */
    init {
        Hawk.init(context).build()
        ref = FirebaseDatabase.getInstance().getReference("pilgrim")
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing the parent with attachToRoot false gives the row RecyclerView layout params
        // without adding it to the parent yet.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.menu_single_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return menuDatas.size
    }


    /**
     * Exactly one row is drawn checked, the one equal to lastCheckedPosition, or none if it is out
     * of range. For example, with six rows and lastCheckedPosition 2, only row 2 is checked. Any
     * exception while binding is caught and printed, so the row is left partly bound instead of
     * crashing the list.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {


            val data = menuDatas.get(position)
            holder.textMenu.text = data.menuTitle
            holder.rbSelection.isChecked = position == lastCheckedPosition

            // Only the row at index 3 can show imgTwo, and only while Prefs "inGroup" is false.
            // checkUserInGroup rewrites that flag and calls notifyDataSetChanged, so the icon
            // follows each check result.
            if (position == 3) {
                if (!Prefs.getBoolean("inGroup", false))
                    holder.imgTwo.visibility = View.VISIBLE
                else
                    holder.imgTwo.visibility = View.INVISIBLE
            } else {
                // Other rows reset the icon explicitly, because a recycled holder may still carry
                // VISIBLE from an earlier row 3 binding.
                holder.imgTwo.visibility = View.INVISIBLE
            }


            // The click dispatch matches this title against exact string literals, including case,
            // so a title that matches none of them does nothing on tap.
            holder.rbSelection.tag = data.menuTitle

            // fit() makes Picasso resize the image to the ImageView's measured size.
            Picasso.with(context).load(data.menuImage).fit().into(holder.imageMenu)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Sends an implicit ACTION_SEND plain-text intent through the adapter's context without a
     * chooser, so the system resolves the handler.
     */
    fun shareApp() {
        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.putExtra(Intent.EXTRA_TEXT, "Checkout Lakhani Pilgrimage mobile app to facilitate pilgrims around the world: \nhttps://play.google.com/store/apps/details?id=app.wi.lakhanipilgrimage")
        share.type = "text/plain"
        context.startActivity(share)
    }

    /**
     * YES builds GeoFire on ref before requesting offline status "0", since the removal and the
     * rest of logout depend on geoFire being set. No only closes the dialog.
     */
    fun showLogoutDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setMessage("Are you sure to logout?").setTitle("Logout")
        builder.setPositiveButton("YES", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog?.dismiss()
                geoFire = GeoFire(ref)
                setUserOnlineOffline("0")
            }
        })
                .setNegativeButton("No", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog?.dismiss()
                    }
                })
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Asks the server whether the user belongs to a group. The URL is the stored end_point with
     * "users/check" appended and no separator, so the stored base must already end where the path
     * begins. The context parameter shadows the adapter's field and is used for the dialog, toasts
     * and navigation. liveTracking chooses MapsActivity when true and PrivateMapsActivity when
     * false.
     */
    fun checkUserInGroup(context: Context, liveTracking: Boolean) {

        val mService = ApiUtils.getSOService()
        val token = Prefs.getString("token", "")
        val url = Prefs.getString("end_point", "") + "users/check"
        val progressDialog = Utils.progressDialog(context, null, "Please wait for a moment...")
        progressDialog.show()
        val request = mService.userInGroup(url, token)
        request.enqueue(object : Callback<UserGroupResponse> {
            override fun onFailure(call: Call<UserGroupResponse>?, t: Throwable?) {
                progressDialog.dismiss()
                Toast.makeText(context, "General error detected, please try again!", Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<UserGroupResponse>?, response: Response<UserGroupResponse>?) {
                progressDialog.dismiss()
                // Any HTTP error response shows the generic toast and leaves the stored group
                // state unchanged.
                if (response?.isSuccessful!!) {
                    if (response.body()?.success!!) {
                        // A positive answer stores the flag and the group id before navigating, so
                        // screens opened next can read "GroupId" from Prefs.
                        Prefs.putBoolean("inGroup", true)
                        Prefs.putInt("GroupId", response.body()?.groupId?.groupId!!)
                        // Rebinding now hides row 3's icon to match the new flag.
                        notifyDataSetChanged()
                        if (liveTracking) {
                            val intent = Intent(context, MapsActivity::class.java)
                            context.startActivity(intent)
                        } else {
                            val intent = Intent(context, PrivateMapsActivity::class.java)
                            context.startActivity(intent)
                        }
                    } else {
                        // A negative answer resets the group to false and 0 and rebinds, so row 3
                        // shows its icon again.
                        Prefs.putBoolean("inGroup", false)
                        Prefs.putInt("GroupId", 0)
                        notifyDataSetChanged()
                        Toast.makeText(context, "You are not assign to any group", Toast.LENGTH_LONG).show()
                    }
                } else
                    Toast.makeText(context, "General error detected, please try again!", Toast.LENGTH_LONG).show()
            }
        })
    }


    /**
     * Sends the status string as a plain text body. In the code shown it is called only with "0"
     * from the logout dialog. Logout continues only when the HTTP call succeeds, the body status
     * is true and geoFire is set. A false status shows a toast and leaves the user logged in.
     */
    private fun setUserOnlineOffline(online: String) {

        val mService = ApiUtils.getSOService()
        val progressDialog = Utils.progressDialog(context, null, "please wait for a moment..")
        progressDialog.show()
        val token = Prefs.getString("token", "")

        val onlineBody = Utils.getSimpleTextBody(online)
        val request = mService.isOnline(token, onlineBody)
        request.enqueue(object : Callback<SuccessResponse> {
            override fun onFailure(call: Call<SuccessResponse>?, t: Throwable?) {
                progressDialog.dismiss()
                Toast.makeText(context, "General error detected, please try again!", Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<SuccessResponse>?, response: Response<SuccessResponse>?) {
                progressDialog.dismiss()
                if (response?.isSuccessful!!) {
                    if (response.body()?.status!!) {
                        if (geoFire != null) {
                            // The key is the stored userId as a string, or "0" if none is stored.
                            // It is read when the call is made, before either completion branch
                            // clears Prefs.
                            geoFire?.removeLocation(Prefs.getInt("userId", 0).toString(), object : GeoFire.CompletionListener {
                                override fun onComplete(key: String?, error: DatabaseError?) {
                                    // Remembered login credentials survive the logout (the password stays in Hawk); everything else is wiped
                                    if (error == null) {
                                        if (Prefs.getBoolean("rememberAuth", false)) {
                                            // The email must be read before clear() wipes it, then
                                            // written back together with the flag so the next
                                            // login can prefill it.
                                            val rememberedEmail = Prefs.getString("Remail", "")
                                            Prefs.clear()
                                            Prefs.putString("Remail", rememberedEmail)
                                            Prefs.putBoolean("rememberAuth", true)

                                        } else {
                                            // Hawk is fully wiped only when credentials are not
                                            // remembered. In the remembering branch only "isLogin"
                                            // is removed below.
                                            Hawk.deleteAll()
                                            Prefs.clear()
                                        }
                                        // The tracking service is stopped before leaving so it
                                        // does not keep running after the session data is cleared.
                                        context.stopService(Intent(context, TrackingService::class.java))
                                        Hawk.delete("isLogin")
                                        val intent = Intent(context, SplashActivity::class.java)
                                        // CLEAR_TOP removes activities above an existing
                                        // SplashActivity in the task, and NEW_TASK lets the start
                                        // work from this context. The current activity is finished
                                        // right after.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                                        context.startActivity(intent)
                                        (context as Activity).finish()
                                    } else {
                                        // A failed location removal still logs the user out with
                                        // the same cleanup. Only the point where "isLogin" is
                                        // deleted differs.
                                        if (Prefs.getBoolean("rememberAuth", false)) {
                                            val rememberedEmail = Prefs.getString("Remail", "")
                                            Prefs.clear()
                                            Prefs.putString("Remail", rememberedEmail)
                                            Prefs.putBoolean("rememberAuth", true)

                                        } else {
                                            Hawk.deleteAll()
                                            Prefs.clear()
                                        }
                                        context.stopService(Intent(context, TrackingService::class.java))
                                        val intent = Intent(context, SplashActivity::class.java)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                                        context.startActivity(intent)
                                        (context as Activity).finish()
                                        Hawk.delete("isLogin")
                                    }
                                }

                            })
                        }
                    } else {
                        // Reached when the server answers but reports status false.
                        Toast.makeText(context, "setting user online/offline failed", Toast.LENGTH_LONG).show()

                    }
                } else
                    Toast.makeText(context, "General error detected, please try again!", Toast.LENGTH_LONG).show()
            }
        })

    }

    /**
     * Only the GPS provider is checked, so a device with only network location enabled returns
     * false and gets the enable-GPS alert.
     */
    fun checkGPSstatus(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Shows the add/remove-user dialog and refreshes the shared group list at the same time. The
     * list may still be the old one, or empty, until that response arrives. Validation runs in
     * this order: email present, email format, group chosen, action chosen. The first failure
     * shows a toast and keeps the dialog open.
     */
    fun showAddUserDialog() {
        val dialogBuilder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)

        val dialogLayout = inflater.inflate(R.layout.add_new_user_dialog, null)
        dialogBuilder.setView(dialogLayout)
        val dialog = dialogBuilder.create()
        dialog.setCancelable(true)
        // The window background is replaced so the rounded_corner drawable frames the custom
        // layout.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_corner)
        dialog.show()

        // The fetch runs each time the dialog opens and writes into KarwaanApplication, which the
        // group button reads later.
        getGroupListing()

        dialogLayout.findViewById<ImageView>(R.id.btn_group).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The group list is read when the button is tapped, not when the dialog opens, so
                // it picks up the result of the fetch above if it has arrived.
                Utils.showGroupsDialog(context, dialogLayout.findViewById<robotoRegular>(R.id.et_group)!!, KarwaanApplication.getGroupList())
            }

        })
        dialogLayout.findViewById<ImageView>(R.id.btn_action).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val et = dialogLayout.findViewById<robotoRegular>(R.id.et_action)
                Utils.addRemoveListDialog(context, et!!, dialogLayout.findViewById<Button>(R.id.dialog_btn_yes_change)!!)
            }
        })
        dialogLayout.findViewById<Button>(R.id.dialog_btn_yes_change).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Emptiness is checked on the untrimmed text, so a whitespace-only entry passes
                // this check and is left to isValidEmail. Trimming happens only when the email is
                // sent.
                if (dialogLayout.findViewById<EditText>(R.id.et_email).text.toString().isEmpty()) {
                    Toast.makeText(context, "Email is required", Toast.LENGTH_LONG).show()
                    return
                }
                if (!Utils.isValidEmail(dialogLayout.findViewById<EditText>(R.id.et_email).text.toString())) {
                    Toast.makeText(context, "Please enter correct email address", Toast.LENGTH_LONG).show()
                    return
                }
                if (dialogLayout.findViewById<robotoRegular>(R.id.et_group).text.toString().isEmpty()) {
                    Toast.makeText(context, "Please select any group", Toast.LENGTH_LONG).show()
                    return
                }
                if (dialogLayout.findViewById<robotoRegular>(R.id.et_action).text.toString().isEmpty()) {
                    Toast.makeText(context, "Please select your action", Toast.LENGTH_LONG).show()
                    return
                }
                // Group and action come from KarwaanApplication's stored selections, not from the
                // text shown in the fields.
                addRemoveUser(dialogLayout.findViewById<EditText>(R.id.et_email).text.toString().trim(), KarwaanApplication.selectedGroupId, KarwaanApplication.action)


                // The dialog closes as soon as the request is queued. The outcome appears later in
                // an alert shown by addRemoveUser.
                dialog.dismiss()
            }

        })
        dialogLayout.findViewById<ImageView>(R.id.dialog_btn_no_change).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dialog.dismiss()
            }
        })
    }

    /**
     * Shows a cancellable HUD while groups load. On success the groups are stored in
     * KarwaanApplication. A false success flag shows the server's message, and an HTTP error or a
     * transport failure shows a generic toast.
     */
    private fun getGroupListing() {
        val kp = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Fetching groups..")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show()

        val mService = ApiUtils.getSOService()

        val token = Prefs.getString("token", "")
        val request = mService.getGroups(token)
        request.enqueue(object : Callback<GroupListing> {
            override fun onResponse(call: Call<GroupListing>?, response: Response<GroupListing>?) {
                kp.dismiss()
                if (response?.isSuccessful!!) {
                    if (response.body()?.success!!) {
                        KarwaanApplication.setGroupList(response.body()?.groups)
                    } else {
                        Toast.makeText(context, response.body()?.message, Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(context, "Something went wrong!", Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<GroupListing>?, t: Throwable?) {
                kp.dismiss()
                Toast.makeText(context, "Something went wrong!", Toast.LENGTH_LONG).show()
            }

        })
    }


    /**
     * Sends email, group id and action as three plain text parts. Whatever the status or HTTP
     * result, the server's message is shown in an alert. Only a transport failure shows the fixed
     * message instead.
     */
    private fun addRemoveUser(email: String, groupId: String, action: String) {
        val kp = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait...")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show()

        val mService = ApiUtils.getSOService()

        val token = Prefs.getString("token", "")
        val emailBody = Utils.getSimpleTextBody(email)
        val groupIdBody = Utils.getSimpleTextBody(groupId)
        val actionBody = Utils.getSimpleTextBody(action)
        val request = mService.addRemoveUser(token, emailBody, groupIdBody, actionBody)
        request.enqueue(object : Callback<SuccessResponse> {
            override fun onResponse(call: Call<SuccessResponse>?, response: Response<SuccessResponse>?) {
                kp.dismiss()
                if (response?.isSuccessful!!) {
                    if (response.body()?.status!!) {
                        Utils.showAlertDialog(context, null, response.body()?.message)
                    } else {
                        Utils.showAlertDialog(context, null, response.body()?.message)
                    }
                } else {
                    Utils.showAlertDialog(context, null, response.body()?.message)
                }
            }

            override fun onFailure(call: Call<SuccessResponse>?, t: Throwable?) {
                kp.dismiss()
                Utils.showAlertDialog(context, null, "General error detected, please try again!")
            }

        })
    }


    /**
     * Caches the row's views once per holder. The dispatch listener is attached only to the radio
     * button, so taps elsewhere in the row start no action.
     */
    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal var textMenu: TextView
        internal var imageMenu: ImageView
        internal var imgTwo: ImageView
        internal var llMenu: LinearLayout
        internal var rbSelection: RadioButton

        init {

            itemView.isClickable = true
            textMenu = itemView.findViewById(R.id.text_menu)
            imageMenu = itemView.findViewById(R.id.image_menu)
            imgTwo = itemView.findViewById(R.id.img_two)
            llMenu = itemView.findViewById(R.id.ll_menu_item)
            rbSelection = itemView.findViewById(R.id.rb_selection)
            rbSelection.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The tapped position is stored and every row is rebound, so the previously
                    // checked row clears and only this one shows checked.
                    lastCheckedPosition = adapterPosition
                    notifyItemRangeChanged(0, menuDatas.size)
                    // The tag holds the menu title set in onBindViewHolder
                    when (v?.tag as String) {
                        "PROFILE" -> {

                            // Opens the profile for the stored user id, or "0" if none is stored,
                            // with "from" set to "home".
                            ObservableObject.getInstance().updateValue("closeDrawer")
                            val intent = Intent(context, ProfileActivity::class.java)
                            intent.putExtra("userId", Prefs.getInt("userId", 0).toString())
                            intent.putExtra("from", "home")
                            context.startActivity(intent)
                        }
                        "MEDIA" -> {

                            // The media dialog runs 300 ms later, after the "closeDrawer" update
                            // posted on the next line.
                            Handler().postDelayed({ Utils.showMediaDialog(context) }, 300)
                            ObservableObject.getInstance().updateValue("closeDrawer")
                        }
                        "What's New" -> {
                            // This entry only posts the close update.
                            ObservableObject.getInstance().updateValue("closeDrawer")
                        }

                        "INVISIBLE PILGRIMS" -> {
                            // GPS is checked when the delayed block runs. On success
                            // checkUserInGroup with false leads to PrivateMapsActivity.
                            Handler().postDelayed({
                                if (checkGPSstatus(context))
                                    checkUserInGroup(context, false)
                                else {
                                    Utils.showAlertDialog(context, null, "Please enable your GPS in order to process..")
                                }
                            }, 300)
                            ObservableObject.getInstance().updateValue("closeDrawer")

                        }
                        "LIVE TRACKING" -> {
                            Handler().postDelayed({
                            }, 300)
                            ObservableObject.getInstance().updateValue("closeDrawer")

                            // Unlike the invisible entry, this runs at once. It needs GPS and API
                            // level 21 or higher, and on success checkUserInGroup with true opens
                            // MapsActivity.
                            if (checkGPSstatus(context)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    checkUserInGroup(context, true)
                                } else {
                                    Utils.showAlertDialog(context, null, "This device doesn't support live tracking feature..")
                                }
                            } else
                                Utils.showAlertDialog(context, null, "Please enable your GPS in order to process..")


                        }


                        "LOGOUT" -> {

                            // The logout confirmation appears after a 300 ms delay, behind the
                            // close update posted below.
                            Handler().postDelayed({ showLogoutDialog() }, 300)
                            ObservableObject.getInstance().updateValue("closeDrawer")

                        }
                        "SHARE" -> {

                            // This is the only entry that posts no "closeDrawer" update. It shares
                            // the app after a 300 ms delay.
                            Handler().postDelayed({
                                shareApp()
                            }, 300)


                        }
                        "Add Place" -> {
                            // Opens the place picker immediately after asking for the drawer to
                            // close.
                            ObservableObject.getInstance().updateValue("closeDrawer")
                            val intent = Intent(context, MapPickActivity::class.java)
                            context.startActivity(intent)
                        }
                        "PACKAGES" -> {
                            // Opens the packages screen immediately after the close update.
                            ObservableObject.getInstance().updateValue("closeDrawer")
                            val intent = Intent(context, PackagesActivity::class.java)
                            context.startActivity(intent)
                        }
                        "Manage Users" -> {
                            ObservableObject.getInstance().updateValue("closeDrawer")
                            // The add/remove-user dialog and its group fetch start 300 ms after
                            // the close update.
                            Handler().postDelayed({
                                showAddUserDialog()
                            }, 300)
                        }
                    }
                }
            })
        }

    }
}
