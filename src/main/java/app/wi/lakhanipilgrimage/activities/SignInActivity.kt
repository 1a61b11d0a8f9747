/*
 * Signs a user in: the click handler checks the email and password fields, then login sends them
 * with device details through the SOService call, and the callback stores the returned user and
 * token in Prefs before opening HomeActivity. Remembered credentials persist across launches, with
 * the email in Prefs and the password in Hawk, and init fills the fields from them when the
 * rememberAuth flag is set. Hawk must be initialised in init before rememberedPassword or the
 * callback uses it. Accounts whose user status is 0 are stopped at an alert, and no token is
 * stored for them.
 */
package app.wi.lakhanipilgrimage.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast

import app.wi.lakhanipilgrimage.R
import app.wi.lakhanipilgrimage.Utils
import app.wi.lakhanipilgrimage.api.ApiUtils
import app.wi.lakhanipilgrimage.api.SOService
import app.wi.lakhanipilgrimage.model.LoginSingupResponse
import app.wi.lakhanipilgrimage.service.NetworkInfoUtils

import com.google.firebase.iid.FirebaseInstanceId
import com.orhanobut.hawk.Hawk
import com.pixplicity.easyprefs.library.Prefs

import kotlinx.android.synthetic.main.activity_sign_in.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignInActivity : AppCompatActivity(), View.OnClickListener {

    private var isRemember: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        init()
    }


    private fun init() {
        // Must run before rememberedPassword below and before the login callback, since both read
        // or write Hawk.
        Hawk.init(this).build()
        btn_login.setOnClickListener(this)
        new_memeber.setOnClickListener(this)
        txtForgetPass.setOnClickListener(this)

        // The fields are filled before the checkbox listener is attached, so setting isChecked to
        // true here does not trigger that listener.
        if (Prefs.getBoolean("rememberAuth", false)) {

            et_email.setText(Prefs.getString("Remail", ""))
            et_password.setText(rememberedPassword())
            chk_remember.isChecked = true

        }
        // Each toggle writes rememberAuth at once, so unticking the box turns off prefilling on
        // the next launch even if the user never signs in.
        chk_remember.setOnCheckedChangeListener { _, isChecked ->
            this.isRemember = isChecked
            Prefs.putBoolean("rememberAuth", isChecked)
        }
    }

    /**
     * Moves a password left under Rpassword in Prefs into Hawk and removes the Prefs entry, so
     * later calls read it only from Hawk. Returns an empty string when neither store has one.
     */
    private fun rememberedPassword(): String {
        if (Prefs.contains("Rpassword")) {
            Hawk.put("Rpassword", Prefs.getString("Rpassword", ""))
            Prefs.remove("Rpassword")
        }
        return Hawk.get("Rpassword", "")
    }

    override fun onClick(v: View?) {
        // The checks run in order: empty email, email format, empty password, then connectivity.
        // The first one that fails shows a toast and stops.
        if (v == btn_login) {
            if (et_email.text.toString().trim().isEmpty()) {
                Toast.makeText(this, "Email is required", Toast.LENGTH_LONG).show()
                return
            }
            if (!Utils.isValidEmail(et_email.text.toString().trim())) {
                Toast.makeText(this, "Please enter correct email address", Toast.LENGTH_LONG).show()
                return
            }

            if (et_password.text.toString().trim().isEmpty()) {
                Toast.makeText(this, "Password is required", Toast.LENGTH_LONG).show()
                return
            }

            if (Utils.isOnline(this)) {
                login(et_email.text.toString().trim().toLowerCase(), et_password.text.toString().trim().toLowerCase())
            } else {
                Toast.makeText(this, "Please check your internet and try again", Toast.LENGTH_LONG).show()
            }
        } else if (v == new_memeber) {
            startActivity(Intent(this@SignInActivity, SignUpActivity::class.java))
        } else if (v == txtForgetPass) {
            val i = Intent(this@SignInActivity, MediaActivity::class.java)
            i.putExtra("title", "Forgot Password")
            // Opens MediaActivity on the stored forgot_password URL, with "#" used when that key
            // was never saved.
            i.putExtra("url", Prefs.getString("forgot_password", "#"))
            startActivity(i)
        }
    }


    private fun login(email: String, password: String) {
        val mAPIService: SOService = ApiUtils.getSOService()
        val pd = Utils.progressDialog(this, null, "Signing In...")
        pd.show()
        // A null IMEI is sent as an empty string. The FCM default is read from FirebaseInstanceId
        // on every call, even when fcm_token is already stored.
        mAPIService.login(Utils.getSimpleTextBody(email), Utils.getSimpleTextBody(password)
                , Utils.getSimpleTextBody(Utils.getImeiValue(this@SignInActivity) ?: "")
                , Utils.getSimpleTextBody(Utils.getModel())
                , Utils.getSimpleTextBody(Utils.getOSRelease())
                , Utils.getSimpleTextBody(NetworkInfoUtils.getIPAddress(true))
                , Utils.getSimpleTextBody(Prefs.getString("fcm_token", FirebaseInstanceId.getInstance().token))
        )
                .enqueue(object : Callback<LoginSingupResponse> {

                    override fun onResponse(call: Call<LoginSingupResponse>?, response: Response<LoginSingupResponse>?) {
                        pd.dismiss()
                        // Both response and status are unwrapped with !!, so a null response or a
                        // missing status throws a NullPointerException instead of showing a toast.
                        if (response!!.isSuccessful) {
                            if (response.body()?.status!!) {
                                val intent = Intent(this@SignInActivity, HomeActivity::class.java)
                                // Together with finish() below, these flags remove the sign-in
                                // screen from the back stack once HomeActivity opens.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

                                // The id, name and email are required here, but profile_image is
                                // optional and is only written when present.
                                Prefs.putInt("userId", response.body()?.user?.id!!)
                                Prefs.putString("name", response.body()?.user?.name!!)
                                Prefs.putString("email", response.body()?.user?.email!!)
                                if (response.body()?.user?.profileImage != null) {
                                    Prefs.putString("profile_image", response.body()?.user?.profileImage!!)
                                }

                                // remember the credentials for the next sign in
                                if (chk_remember.isChecked) {
                                    Prefs.putString("Remail", response.body()?.user?.email!!)
                                    // The raw field text is stored here, so the remembered
                                    // password keeps its original case and spacing, not the
                                    // lowercased value that was sent.
                                    Hawk.put("Rpassword", et_password.text.toString())
                                }

                                // a user status of 0 means the account has not been activated yet
                                if (response.body()?.user?.status != null && response.body()?.user?.status == 0) {
                                    // The profile fields and remembered credentials are already
                                    // saved at this point, but token and isLogin are not, and the
                                    // activity stays open.
                                    Utils.showAlertDialog(this@SignInActivity, "Non-Verified Account.", "Before you can login, you must click activation link sent to you by email.")
                                } else {
                                    // Stored with a prefix. For example, token "abc" is saved as
                                    // "bearer abc", and a null token is saved as "bearer null".
                                    Prefs.putString("token", "bearer ${response.body()?.token}")
                                    Hawk.put("isLogin", true)
                                    Toast.makeText(this@SignInActivity, "Welcome Onboard!", Toast.LENGTH_LONG).show()
                                    startActivity(intent)
                                    finish()
                                }
                            } else {
                                Toast.makeText(this@SignInActivity, "Invalid username or password", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            Toast.makeText(this@SignInActivity, "General error detected, please try again!", Toast.LENGTH_LONG).show()
                        }
                    }

                    // Handles transport failures such as no connection, as opposed to error HTTP
                    // statuses, which reach the else branch in onResponse.
                    override fun onFailure(call: Call<LoginSingupResponse>?, t: Throwable?) {
                        pd.dismiss()
                        Toast.makeText(this@SignInActivity, "Connection error. Please try again", Toast.LENGTH_LONG).show()
                    }
                })
    }
}
