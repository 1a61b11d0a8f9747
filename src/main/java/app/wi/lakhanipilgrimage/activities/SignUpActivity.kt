/*
 * Fetches the user type list only when needed: the first tap on the type field loads it and opens
 * the picker, and later taps reuse the stored list. The chosen id is kept in userTypeId, which
 * validation requires before anything is sent. Submitting trims and checks the fields in order,
 * then posts them as plain-text parts along with device details and the push token. The screen
 * closes only when the server reports success.
 */
package app.wi.lakhanipilgrimage.activities

import android.app.AlertDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import app.wi.lakhanipilgrimage.R
import app.wi.lakhanipilgrimage.Utils
import app.wi.lakhanipilgrimage.api.ApiUtils
import app.wi.lakhanipilgrimage.model.LoginSingupResponse
import app.wi.lakhanipilgrimage.model.UserType
import app.wi.lakhanipilgrimage.model.UserTypeResponse
import app.wi.lakhanipilgrimage.service.NetworkInfoUtils

import com.google.firebase.iid.FirebaseInstanceId
import com.pixplicity.easyprefs.library.Prefs

import kotlinx.android.synthetic.main.activity_sign_up.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * New member form: name, email, password and a user type from the backend's list. A successful
 * sign up shows the server's message and returns to sign in.
 */
class SignUpActivity : AppCompatActivity() {

    /**
     * Empty until the first successful load; while it stays empty, each tap on the type field
     * fetches again.
     */
    private var userTypes: List<UserType> = emptyList()
    /**
     * Null until a type is picked; validation blocks sign up while it is null.
     */
    private var userTypeId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        supportActionBar?.setTitle(R.string.signup_title)
        tv_user_type.setOnClickListener { if (userTypes.isEmpty()) loadUserTypes() else showUserTypes() }
        btn_signup.setOnClickListener { validateAndSignUp() }
    }

    private fun loadUserTypes() {
        // A tap while offline stops here with a toast and opens no dialog.
        if (!Utils.isOnline(this)) {
            Toast.makeText(this, "Please check your internet and try again", Toast.LENGTH_LONG).show()
            return
        }
        val pd = Utils.progressDialog(this, null, "Please wait for a moment...")
        pd.show()
        ApiUtils.getSOService().userType(Prefs.getString("end_point", "") + "user/types", null)
                .enqueue(object : Callback<UserTypeResponse> {
                    override fun onResponse(call: Call<UserTypeResponse>, response: Response<UserTypeResponse>) {
                        pd.dismiss()
                        val types = response.body()?.types
                        // An empty list also counts as failure; the server's message is shown when
                        // the body has one.
                        if (types.isNullOrEmpty()) {
                            Toast.makeText(this@SignUpActivity, response.body()?.message ?: "General error detected, please try again!", Toast.LENGTH_LONG).show()
                        } else {
                            // The list is stored before the picker opens, so later taps open it
                            // without a request.
                            userTypes = types
                            showUserTypes()
                        }
                    }

                    override fun onFailure(call: Call<UserTypeResponse>, t: Throwable) {
                        pd.dismiss()
                        Toast.makeText(this@SignUpActivity, "Connection error. Please try again", Toast.LENGTH_LONG).show()
                    }
                })
    }

    private fun showUserTypes() {
        AlertDialog.Builder(this).setTitle(R.string.signup_hint_user_type)
                .setItems(userTypes.map { it.name ?: "" }.toTypedArray()) { _, which ->
                    tv_user_type.text = userTypes[which].name
                    // The name shown and the id sent are set together from the same entry, so they
                    // cannot disagree.
                    userTypeId = userTypes[which].id
                }
                .create().show()
    }

    private fun validateAndSignUp() {
        val name = et_signup_name.text.toString().trim()
        val email = et_signup_email.text.toString().trim()
        val password = et_signup_password.text.toString().trim()
        // The checks run in this order and only the first failure is reported; with an empty name
        // and a bad email, only "Name is required" appears.
        val message = when {
            name.isEmpty() -> "Name is required"
            email.isEmpty() -> "Email is required"
            !Utils.isValidEmail(email) -> "Please enter correct email address"
            password.isEmpty() -> "Password is required"
            userTypeId == null -> "Please select user type"
            // Connectivity is checked last, after all the field checks.
            !Utils.isOnline(this) -> "Please check your internet and try again"
            else -> null
        }
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            return
        }
        // Lower-cased like the sign-in screen does, so the same typed password signs in later.
        signUp(name, email.toLowerCase(), password.toLowerCase(), userTypeId.toString())
    }

    private fun signUp(name: String, email: String, password: String, typeId: String) {
        val pd = Utils.progressDialog(this, null, "Signing Up...")
        pd.show()
        // Each value goes as a text/plain part; a missing IMEI is sent as an empty string.
        ApiUtils.getSOService().signup(Utils.getSimpleTextBody(name), Utils.getSimpleTextBody(email)
                , Utils.getSimpleTextBody(password), Utils.getSimpleTextBody(typeId)
                , Utils.getSimpleTextBody(Utils.getImeiValue(this) ?: "")
                , Utils.getSimpleTextBody(Utils.getModel())
                , Utils.getSimpleTextBody(Utils.getOSRelease())
                , Utils.getSimpleTextBody(NetworkInfoUtils.getIPAddress(true))
                , Utils.getSimpleTextBody(Prefs.getString("fcm_token", FirebaseInstanceId.getInstance().token))
        ).enqueue(object : Callback<LoginSingupResponse> {
            override fun onResponse(call: Call<LoginSingupResponse>, response: Response<LoginSingupResponse>) {
                pd.dismiss()
                val body = response.body()
                // Any parsed answer shows the server's message, success or not; a null body shows
                // the general error.
                Toast.makeText(this@SignUpActivity, body?.message ?: "General error detected, please try again!", Toast.LENGTH_LONG).show()
                // Closing needs both an HTTP success status and status true in the body; otherwise
                // the form stays open for another try.
                if (response.isSuccessful && body?.status == true) finish()
            }

            override fun onFailure(call: Call<LoginSingupResponse>, t: Throwable) {
                pd.dismiss()
                // Network failures keep the form and its input so the user can retry.
                Toast.makeText(this@SignUpActivity, "Connection error. Please try again", Toast.LENGTH_LONG).show()
            }
        })
    }
}
