/*
 * Shows one user's profile, fetched by id from the server, and lets either the signed-in owner
 * edit it or another viewer share it as text. onCreate reads the "from" extra, and init reads the
 * "userId" extra, picks owner or viewer mode and calls viewUserProfile. Its callback fills the
 * fields and stores user, isPrivate, selectedDate and imageUrl, which onClick later reads to send
 * an update through updateProfile or to build the text for shareInfoIntent. A picked picture goes
 * through ImageTask for compression and then uploadImage, which replaces imageUrl, so the new
 * picture reaches the profile only with the next update. The options menu toggles privacy through
 * showAlertDialogForOnlineStatus and setUserOnlineOffline.
 */
package app.wi.lakhanipilgrimage.activities

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import app.wi.lakhanipilgrimage.R
import app.wi.lakhanipilgrimage.Utils
import app.wi.lakhanipilgrimage.api.ApiUtils
import app.wi.lakhanipilgrimage.model.Profile
import app.wi.lakhanipilgrimage.model.SuccessResponse
import app.wi.lakhanipilgrimage.model.User

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.features.ReturnMode
import com.kaopiz.kprogresshud.KProgressHUD
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.pixplicity.easyprefs.library.Prefs
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import cz.msebera.android.httpclient.Header

import id.zelory.compressor.Compressor

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_profile.*

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own click listener and date listener, so onClick and onDateSet receive every button
 * tap and picked date on this screen.
 */
class ProfileActivity : AppCompatActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Keeps two forms of the picked date: dd-MM-yyyy text in et_dob for display, and
     * year-month-day in selectedDate for updateProfile, with a 1-based month and no zero padding.
     * For example, monthOfYear 0 and dayOfMonth 5 make et_dob end in "05-01-..." while
     * selectedDate ends in "-1-5".
     */
    override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // The picker's month is zero-based like Calendar, so the raw value goes to calendar.set
        // and only the selectedDate string gets the +1.
        val month = monthOfYear + 1
        val calendar = Calendar.getInstance()
        calendar.set(year, monthOfYear, dayOfMonth)
        val dateFormat = SimpleDateFormat("dd-MM-yyyy").format(calendar.time)
        selectedDate = year.toString() + "-" + month + "-" + dayOfMonth
        et_dob.setText(dateFormat)
    }

    /**
     * The last profile loaded by viewUserProfile; it stays null until a successful response, and
     * the share text reads its email.
     */
    private var user: User? = null
    /**
     * The id of the profile on screen, taken from the "userId" extra and compared as a string with
     * the stored int id to decide owner mode.
     */
    private var userId: String? = null
    /**
     * Sent as the dob part of every update; it comes from the server's dob or from the picker, and
     * it stays empty if neither has set it.
     */
    private var selectedDate: String = ""
    /**
     * The "from" extra; the value "map" makes the Up button reopen MapsActivity instead of simply
     * closing.
     */
    private var routeSwitcher = ""
    private var passPortNum = ""
    private var name = ""
    private var bloodGroup = ""
    private var emergencyContact = ""
    private var cellNoLocal = ""
    private var cellNoTour = ""
    private var dob = ""
    /**
     * Location, lat and lng never change here, and these fixed values go out with every profile
     * update.
     */
    private val location = ""
    private val lat = "0.0"
    private val lng = "0.0"
    /**
     * Empty until the loaded profile has an image or an upload succeeds; every update sends it, so
     * an update without a new upload resends the current picture.
     */
    private var imageUrl = ""
    /**
     * The server's privacy flag for the shown profile, where 1 means private; the share text
     * treats null or any other value as public.
     */
    private var isPrivate: Int? = 0
    /**
     * Shared Glide request for the profile picture, with the avatar drawable both while loading
     * and when loading fails.
     */
    val options = RequestOptions()
            .centerCrop()
            .placeholder(R.drawable.avatar)
            .error(R.drawable.avatar)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .priority(Priority.HIGH)
    private val radioItems = arrayOf("AB+", "AB-", "A+", "A-", "B+", "B-", "O+", "O-", "Don't Know Yet")
    /**
     * When true, the share text ends with a map query link built from the "lat" and "lng" intent
     * extras.
     */
    private var comingFromInvisibleTracker: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        routeSwitcher = intent.getStringExtra("from")
        init()
    }

    /**
     * Wires every clickable view to onClick, then sets up owner mode or viewer mode before loading
     * the profile.
     */
    private fun init() {
        btn_editprofile.setOnClickListener(this)
        btn_update_profile.setOnClickListener(this)
        btn_back_arrow.setOnClickListener(this)
        call_emergency.setOnClickListener(this)
        call_local.setOnClickListener(this)
        call_tour.setOnClickListener(this)
        select_bg.setOnClickListener(this)
        select_dob.setOnClickListener(this)
        img_pic_change.setOnClickListener(this)
        userId = intent.getStringExtra("userId")
        comingFromInvisibleTracker = intent.getBooleanExtra("comingFromInvisibleTracker", false)
        // Prefs defaults to 0, so when no id is stored the extra is compared against "0".
        if (userId == Prefs.getInt("userId", 0).toString()) {
            supportActionBar?.title = "My Profile"
            select_bg.isClickable = true
            select_dob.isClickable = true
        } else {
            supportActionBar?.title = "Pilgrim Info"
            // In viewer mode the update button is relabelled; onClick checks that exact label to
            // choose sharing over updating, so the label here and the check there must stay in
            // step.
            img_pic_change.visibility = View.INVISIBLE
            btn_update_profile.text = "SHARE INFO"
            select_bg.isClickable = false
            select_dob.isClickable = false
        }
        // The profile is fetched only when online; when offline the fields stay empty and no
        // message is shown.
        if (Utils.isOnline(this)) {
            viewUserProfile(userId!!)
        }
    }

    /**
     * Dispatches by comparing the tapped view with each known view; a view matching none of them
     * does nothing.
     */
    override fun onClick(v: View?) {
        if (v == btn_editprofile) {
            // Unlocks the text fields for typing, blood group and date of birth included; the
            // menu's edit item unlocks all of these except those two.
            et_passport.isEnabled = true
            et_name.isEnabled = true
            et_blood_group.isEnabled = true
            et_emergency_contact.isEnabled = true
            et_cell_no_local.isEnabled = true
            et_cell_tour.isEnabled = true
            et_dob.isEnabled = true
            et_passport.requestFocus()
        } else if (v == btn_update_profile) {
            // Copies the current field text into the fields first, because both the update and the
            // share branch below read them.
            cellNoLocal = et_cell_no_local.text.toString()
            cellNoTour = et_cell_tour.text.toString()
            name = et_name.text.toString()
            emergencyContact = et_emergency_contact.text.toString()
            passPortNum = et_passport.text.toString()
            bloodGroup = et_blood_group.text.toString()
            // Any label other than "SHARE INFO" means owner mode, so the edited values are sent to
            // the server.
            if (btn_update_profile.text.toString() != "SHARE INFO") {
                updateProfile(
                        cellNoLocal,
                        cellNoTour,
                        name,
                        location,
                        lat,
                        lng,
                        emergencyContact,
                        bloodGroup,
                        passPortNum,
                        selectedDate
                )
            } else {
                // Builds the share text in a fixed order: passport, name, email, tour cell, local
                // cell, emergency contact, DOB, blood group and the optional map link. Empty
                // fields are skipped, except name and email, which are always written.
                val stringBuilder = StringBuilder()
                stringBuilder.append("Please find listed your requested pilgrim information:")
                stringBuilder.append("\n")
                stringBuilder.append("\n")
                if (!et_passport.text.isNullOrEmpty()) {
                    stringBuilder.append("Passport#: ${et_passport.text.toString()}")
                    stringBuilder.append("\n")
                }
                stringBuilder.append("Name: $name")
                stringBuilder.append("\n")
                // Email is shown for a public profile; for a private one it is shown only when the
                // viewer's stored userType is not "Pilgrim", and the default "none" counts as not
                // "Pilgrim".
                if (isPrivate == null || isPrivate != 1) {
                    stringBuilder.append("Email: ${user?.email}")
                    stringBuilder.append("\n")
                } else {
                    if (Prefs.getString("userType", "none") != "Pilgrim") {
                        stringBuilder.append("Email: ${user?.email}")
                        stringBuilder.append("\n")
                    }
                }
                // The same privacy rule as for email decides whether phone numbers, emergency
                // contact and DOB are included.
                if (isPrivate == null || isPrivate != 1) {
                    if (!et_cell_tour.text.isNullOrEmpty()) {
                        stringBuilder.append("Cell (Tour)#: ${et_cell_tour.text.toString()}")
                        stringBuilder.append("\n")
                    }
                    if (!et_cell_no_local.text.isNullOrEmpty()) {
                        stringBuilder.append("Cell (Local)#: ${et_cell_no_local.text.toString()}")
                        stringBuilder.append("\n")
                    }
                    if (!et_emergency_contact.text.isNullOrEmpty()) {
                        stringBuilder.append("Emergency Contact: ${et_emergency_contact.text.toString()}")
                        stringBuilder.append("\n")
                    }
                    if (!et_dob.text.isNullOrEmpty()) {
                        stringBuilder.append("DOB: ${et_dob.text.toString()}")
                        stringBuilder.append("\n")
                    }
                } else {
                    if (Prefs.getString("userType", "none") != "Pilgrim") {
                        if (!et_cell_tour.text.isNullOrEmpty()) {
                            stringBuilder.append("Cell (Tour)#: ${et_cell_tour.text.toString()}")
                            stringBuilder.append("\n")
                        }
                        if (!et_cell_no_local.text.isNullOrEmpty()) {
                            stringBuilder.append("Cell (Local)#: ${et_cell_no_local.text.toString()}")
                            stringBuilder.append("\n")
                        }
                        if (!et_emergency_contact.text.isNullOrEmpty()) {
                            stringBuilder.append("Emergency Contact: ${et_emergency_contact.text.toString()}")
                            stringBuilder.append("\n")
                        }
                        if (!et_dob.text.isNullOrEmpty()) {
                            stringBuilder.append("DOB: ${et_dob.text.toString()}")
                            stringBuilder.append("\n")
                        }
                    }
                }
                // Blood group is included whenever it is filled in, whatever the privacy setting.
                if (!et_blood_group.text.isNullOrEmpty()) {
                    stringBuilder.append("Blood Group: ${et_blood_group.text.toString()}")
                    stringBuilder.append("\n")
                }
                if (comingFromInvisibleTracker) {
                    // The coordinates come from the intent extras, not from the fixed lat and lng
                    // fields sent with updates.
                    stringBuilder.append("https://www.google.com/maps?q=" + intent.getStringExtra("lat") + "," + intent.getStringExtra("lng"))
                    stringBuilder.append("\n")
                }
                shareInfoIntent(stringBuilder.toString())
            }
        } else if (v == btn_back_arrow) {
            finish()
        } else if (v == call_emergency) {
            // All three call buttons work the same way: a non-empty number opens the call or
            // message dialog, and an empty one only shows a toast.
            if (!et_emergency_contact.text.isNullOrEmpty()) {
                showUserCallDialog("Please select your desired action.", et_emergency_contact.text.toString())
            } else {
                Toast.makeText(this, "Phone number is required", Toast.LENGTH_LONG).show()
            }
        } else if (v == call_local) {
            if (!et_cell_no_local.text.isNullOrEmpty()) {
                showUserCallDialog("Please select your desired action.", et_cell_no_local.text.toString())
            } else {
                Toast.makeText(this, "Phone number is required", Toast.LENGTH_LONG).show()
            }
        } else if (v == call_tour) {
            if (!et_cell_tour.text.isNullOrEmpty()) {
                showUserCallDialog("Please select your desired action.", et_cell_tour.text.toString())
            } else {
                Toast.makeText(this, "Phone number is required", Toast.LENGTH_LONG).show()
            }
        } else if (v == select_bg) {
            Utils.listDialogForBloodGroup(this, et_blood_group)
        } else if (v == select_dob) {
            // The picker opens on today's date, and the chosen date comes back through onDateSet
            // because this activity is the listener.
            val now = Calendar.getInstance()
            val dpd = DatePickerDialog.newInstance(
                    this,
                    now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH)
            )
            dpd.setAccentColor(resources.getColor(R.color.colorPrimaryDark))
            dpd.show(fragmentManager, "Datepickerdialog")
        } else if (v == img_pic_change) {
            requestFileFromGallery()
        }
    }

    /**
     * Sends the profile fields as text parts with the stored token. On a true status it opens
     * HomeActivity, saves the name and imageUrl to Prefs and closes this screen; otherwise it
     * shows a toast.
     */
    private fun updateProfile(
            cellNoLocal: String,
            cellNoTour: String,
            name: String,
            location: String,
            lat: String,
            lng: String,
            emergencyContact: String,
            bloodGroup: String,
            passPortNum: String,
            dob: String
    ) {
        val mAPIService = ApiUtils.getSOService()
        val token = Prefs.getString("token", "")
        val pd = Utils.progressDialog(this, null, "Please wait...")
        pd.show()
        // Arguments are positional: passport goes before blood group here, although this method's
        // parameters list them the other way round, so keep the order matched to the service
        // declaration.
        mAPIService.updateProfile(
                token,
                Utils.getSimpleTextBody(cellNoLocal),
                Utils.getSimpleTextBody(cellNoTour),
                Utils.getSimpleTextBody(name),
                Utils.getSimpleTextBody(location),
                Utils.getSimpleTextBody(lat),
                Utils.getSimpleTextBody(lng),
                Utils.getSimpleTextBody(emergencyContact),
                Utils.getSimpleTextBody(passPortNum),
                Utils.getSimpleTextBody(bloodGroup),
                Utils.getSimpleTextBody(dob),
                Utils.getSimpleTextBody("LKP01"),
                Utils.getSimpleTextBody(imageUrl)
        ).enqueue(object : Callback<SuccessResponse> {
            override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                pd.dismiss()
                // A successful HTTP reply with a false status shows the server's own message; a
                // non-2xx reply shows a generic error.
                if (response.isSuccessful) {
                    if (response.body()?.status!!) {
                        // HomeActivity is started before finish so that it takes this screen's
                        // place.
                        startActivity(Intent(this@ProfileActivity, HomeActivity::class.java))
                        Prefs.putString("name", et_name.text.toString())
                        Prefs.putString("profile_image", imageUrl)
                        finish()
                    } else {
                        Toast.makeText(this@ProfileActivity, response.body()?.message, Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this@ProfileActivity, "General error detected, please try again!", Toast.LENGTH_LONG).show()
                }
            }

            // Network and parsing failures end here; the progress dialog is dismissed on every
            // path.
            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                pd.dismiss()
                Toast.makeText(this@ProfileActivity, "Something went wrong", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Builds the full request URL from the stored end_point, so end_point must end with a slash:
     * end_point "E/" and id "42" give "E/user/view/42".
     */
    private fun viewUserProfile(userId: String) {
        val mAPIService = ApiUtils.getSOService()
        val token = Prefs.getString("token", "")
        val viewProfileUrl = "${Prefs.getString("end_point", "")}user/view/${userId}"
        Log.d("test", "test")
        val pd = Utils.progressDialog(this, null, "Please wait for a moment...")
        pd.show()
        mAPIService.viewProfile(viewProfileUrl, token).enqueue(object : Callback<Profile> {

            override fun onResponse(call: Call<Profile>, response: Response<Profile>) {
                pd.dismiss()
                if (response.isSuccessful) {
                    // A true success flag fills every field from the returned user, while a false
                    // one shows the server's message instead.
                    if (response.body()?.success!!) {
                        user = response.body()?.user
                        et_passport.setText(user?.passportNo)
                        et_cell_no_local.setText(user?.cellNoLocal)
                        et_cell_tour.setText(user?.cellNoTour)
                        et_name.setText(user?.name)
                        et_emergency_contact.setText(user?.emergencyContact)
                        et_dob.setText(user?.dob)
                        // Kept so that the share text and the privacy menu dialog know the current
                        // privacy setting.
                        isPrivate = user?.privacy
                        // For a private profile, the owner sees the email and the lock icon. A
                        // viewer of type "Pilgrim" gets the privacy block and email hidden. Other
                        // viewer types, and everyone viewing a public profile, see the email.
                        if (user?.privacy == 1) {
                            if (userId == Prefs.getInt("userId", 0).toString()) {
                                et_email.setText(user?.email)
                                btn_privacy_lock.visibility = View.VISIBLE
                            } else {
                                if (Prefs.getString("userType", "none") == "Pilgrim") {
                                    privacy_layout.visibility = View.GONE
                                    et_email.visibility = View.INVISIBLE
                                    btn_privacy_lock.visibility = View.INVISIBLE
                                } else {
                                    et_email.setText(user?.email)
                                }
                            }
                        } else {
                            et_email.setText(user?.email)
                        }
                        // The server's dob string is kept as is, so an update without a new pick
                        // sends it back unchanged; picking a date replaces it with the
                        // year-month-day form.
                        if (user?.dob != null) {
                            selectedDate = user?.dob!!
                        }
                        et_blood_group.setText(user?.bloodGroup)
                        text_user_name.setText(user?.name)
                        header_email.setText(user?.email)
                        // A missing or empty image URL falls back to the avatar drawable set in
                        // options.
                        Glide.with(this@ProfileActivity).load(user?.profileImage).apply(options).into(profile_image)
                        // imageUrl is replaced only by a non-empty server value, so a profile
                        // without a picture leaves it empty.
                        if (!user?.profileImage.isNullOrEmpty()) {
                            imageUrl = user?.profileImage!!
                        }
                    } else {
                        Toast.makeText(this@ProfileActivity, response.body()?.message, Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this@ProfileActivity, "General error detected, please try again!", Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<Profile>, t: Throwable) {
                pd.dismiss()
                Toast.makeText(this@ProfileActivity, "General error detected, please try again!", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Starts a plain-text send intent directly, without a chooser, so the system resolves which
     * app receives it.
     */
    private fun shareInfoIntent(info: String) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, info)
            type = "text/plain"
        }
        startActivity(sendIntent)
    }

    /**
     * Offers two actions for the number: Call opens the dialer with the number filled in
     * (ACTION_DIAL does not place the call itself), and Message hands it to sendMessage.
     */
    private fun showUserCallDialog(message: String, number: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message).setTitle("Contact Now")
        builder.setPositiveButton("Call", DialogInterface.OnClickListener { dialog, id ->
            dialog?.dismiss()
            val callUserAction = Intent(Intent.ACTION_DIAL)
            callUserAction.data = Uri.parse("tel:" + number)
            startActivity(callUserAction)
        })
                .setNegativeButton("Message", DialogInterface.OnClickListener { dialog, which ->
                    dialog?.dismiss()
                    sendMessage(number)
                })
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Opens the SMS app through the legacy sms MIME type, with the number in "address" and an
     * empty body.
     */
    private fun sendMessage(number: String) {
        val smsIntent = Intent(Intent.ACTION_VIEW)
        smsIntent.type = "vnd.android-dir/mms-sms"
        smsIntent.putExtra("address", number)
        smsIntent.putExtra("sms_body", "")
        startActivity(smsIntent)
    }

    /**
     * The edit menu appears only for the owner, using the same id comparison as init but reading
     * the extra again.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        if (intent.getStringExtra("userId").equals(Prefs.getInt("userId", 0).toString())) {
            inflater.inflate(R.menu.profile_menu, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Coming from the map, Up finishes this screen and starts MapsActivity again; any
            // other route just finishes.
            if (routeSwitcher == "map") {
                Intent(this, MapsActivity::class.java).let {
                    finish()
                    startActivity(it)
                }
            } else {
                finish()
            }
            return true
        } else if (item.itemId == R.id.action_edite_profile) {
            et_passport.isEnabled = true
            et_name.isEnabled = true
            et_emergency_contact.isEnabled = true
            et_cell_no_local.isEnabled = true
            et_cell_tour.isEnabled = true
            et_passport.requestFocus()
            return true
        } else if (item.itemId == R.id.action_edite_priavcy) {
            // The current flag is passed so the dialog can offer the opposite state; no flag counts
            // as public.
            showAlertDialogForOnlineStatus("Update your privacy status.", isPrivate ?: 0)
        }
        // The privacy item falls through to super after showing its dialog; the other handled
        // items return true themselves.
        return super.onOptionsItemSelected(item)
    }

    /**
     * The picked image is shown right away as a local preview; compression and upload then run
     * through ImageTask, and only a successful upload changes imageUrl.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val image = ImagePicker.getFirstImageOrNull(data)
            Glide.with(this).load(image.path).apply(options).into(profile_image)
            Log.d("fileName", image.path)
            Log.d("fileName", image.path)
            // The path is trimmed before it is handed to ImageTask as its only parameter.
            ImageTask().execute(image.path.trim())
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Opens the picker for one image, camera allowed; the result arrives in onActivityResult.
     */
    private fun requestFileFromGallery() {
        ImagePicker.create(this) // Activity or Fragment
                .returnMode(ReturnMode.ALL)
                .folderMode(true) // folder mode
                .toolbarFolderTitle("Select Image") // folder selection title
                .toolbarImageTitle("Tap to select") // image selection title
                .toolbarArrowColor(Color.WHITE) // Toolbar 'up' arrow color
                .single() // single image selection
                .theme(R.style.ImagePickerTheme)
                .limit(1) // max images that can be selected
                .showCamera(true) // show camera or not
                .imageDirectory("Camera")   // directory name for captured image
                .start() // start image picker activity
    }

    /**
     * Posts the file as the multipart part "file" to end_point plus "user/profileImage", sending
     * the raw token as the Authorization header. On a true "success" it stores the returned url in
     * imageUrl and in Prefs under "profileImage"; the profile itself changes only when the update
     * button sends imageUrl.
     */
    private fun uploadImage(file: File) {
        val mAsyncHttpClient = AsyncHttpClient()
        val mRequestParams = RequestParams()
        mRequestParams.put("file", file)
        val pd = Utils.progressDialog(this, null, "Uploading Image...")
        val mToken = Prefs.getString("token", "")
        mAsyncHttpClient.addHeader("Authorization", "$mToken")
        mAsyncHttpClient.post("${Prefs.getString("end_point", "")}user/profileImage", mRequestParams, object : JsonHttpResponseHandler() {

            // The dialog appears when the request starts, and onFinish dismisses it after
            // whichever success or failure callback runs.
            override fun onStart() {
                super.onStart()
                pd.show()
            }

            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                super.onSuccess(statusCode, headers, response)
                if (response?.getBoolean("success")!!) {
                    imageUrl = response.getString("url")
                    Prefs.putString("profileImage", imageUrl)
                } else {
                    Toast.makeText(this@ProfileActivity, "Could not upload profile", Toast.LENGTH_LONG).show()
                }
                Log.d("tag", response.toString())
            }

            // A JSON array reply counts as a failed upload.
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONArray?) {
                super.onSuccess(statusCode, headers, response)
                Toast.makeText(this@ProfileActivity, "Could not upload profile", Toast.LENGTH_LONG).show()
                Log.d("tag", response.toString())
            }

            // A plain-string reply is only logged, with no message to the user.
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, responseString: String?) {
                super.onSuccess(statusCode, headers, responseString)
                Log.d("tag", responseString.toString())
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable?, errorResponse: JSONObject?) {
                super.onFailure(statusCode, headers, throwable, errorResponse)
                Toast.makeText(this@ProfileActivity, "Could not upload profile", Toast.LENGTH_LONG).show()
                Log.d("tag", errorResponse.toString())
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseString: String?, throwable: Throwable?) {
                super.onFailure(statusCode, headers, responseString, throwable)
                Toast.makeText(this@ProfileActivity, "Could not upload profile", Toast.LENGTH_LONG).show()
                Log.d("tag", responseString.toString())
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable?, errorResponse: JSONArray?) {
                super.onFailure(statusCode, headers, throwable, errorResponse)
                Toast.makeText(this@ProfileActivity, "Could not upload profile", Toast.LENGTH_LONG).show()
                Log.d("tag", errorResponse.toString())
            }

            override fun onFinish() {
                super.onFinish()
                pd.dismiss()
            }
        })
    }

    /**
     * Compresses the picked file off the main thread and passes the result to uploadImage. As an
     * inner class it keeps a reference to this activity while it runs.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class ImageTask : AsyncTask<String, Void, File>() {

        var pd: KProgressHUD? = null
        private var compressedImage: File? = null

        override fun onPreExecute() {
            super.onPreExecute()
            pd = Utils.progressDialog(this@ProfileActivity, null, "Please wait for a moment...")
            pd?.show()
        }

        override fun doInBackground(vararg params: String): File? {
            try {
                // Scales the image to fit within 640 by 480 and writes a PNG into the public
                // Pictures directory; PNG is lossless, so Bitmap.compress ignores the quality
                // value of 50.
                compressedImage = Compressor(this@ProfileActivity).setMaxWidth(640).setMaxHeight(480).setQuality(50)
                        .setCompressFormat(Bitmap.CompressFormat.PNG)
                        .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES).absolutePath)
                        .compressToFile(File(params[0]))
            } catch (e: NullPointerException) {
                // compressedImage stays null; onPostExecute tells the user on the main thread.
            }

            // Returns null when compression threw, which onPostExecute reports as a failed upload.
            return compressedImage
        }

        /**
         * This runs on the main thread. The upload shows its own dialog, and this one is dismissed
         * after the upload has been queued, or after a failed compression is reported.
         */
        override fun onPostExecute(result: File?) {
            super.onPostExecute(result)
            if (result != null) uploadImage(result)
            else Toast.makeText(this@ProfileActivity, "Image can not be upload, please try again", Toast.LENGTH_LONG).show()
            pd?.dismiss()
        }
    }

    /**
     * Despite its name, this toggles privacy: a current value of 1 labels the button "Disable" and
     * sends "0", and any other value labels it "Enable" and sends "1".
     */
    private fun showAlertDialogForOnlineStatus(title: String, visibility: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(title).setTitle("Privacy Status")
        builder.setPositiveButton(if (visibility == 1) "Disable" else "Enable", DialogInterface.OnClickListener { dialog, id ->
            dialog?.dismiss()
            if (visibility == 1) {
                setUserOnlineOffline("0")
            } else {
                setUserOnlineOffline("1")
            }
        }).setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which ->
            dialog?.dismiss()
        })

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Sends the new privacy code with the stored token and, on a true status, updates isPrivate
     * and the lock icon from the server's reply.
     */
    private fun setUserOnlineOffline(code: String) {
        val mAPIService = ApiUtils.getSOService()
        val pd = Utils.progressDialog(this, null, "please wait for a moment..")
        pd.show()
        val token = Prefs.getString("token", "")
        mAPIService.isPrivate(
                token,
                Utils.getSimpleTextBody(code)
        ).enqueue(object : Callback<SuccessResponse> {

            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                pd.dismiss()
                Toast.makeText(this@ProfileActivity, "Something went wrong!", Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                pd.dismiss()
                if (response.isSuccessful) {
                    if (response.body()?.status!!) {
                         // The visibility returned by the server, not the code that was sent,
                         // becomes the new state.
                         isPrivate = response.body()!!.visibility
                         // A value of 1 shows the lock icon and 0 hides it; null or any other
                         // value leaves the icon as it was.
                         if(isPrivate == null || isPrivate != 1){
                             if(isPrivate!=null && isPrivate == 0){
                                 btn_privacy_lock.visibility = View.INVISIBLE
                             }
                         }else{
                             btn_privacy_lock.visibility = View.VISIBLE
                         }
                    } else {
                        Toast.makeText(this@ProfileActivity, "setting user privacy failed", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this@ProfileActivity, "General error detected, please try again!", Toast.LENGTH_LONG).show()
                }
            }

        })
    }

}
