/*
 * User profile fields. The SerializedName annotations let Gson map snake_case JSON keys, such as
 * profile_image and blood_group, onto these camel-case properties. Every field is nullable, so a
 * key that is absent from the JSON leaves its field null.
 */
package app.wi.lakhanipilgrimage.model

import com.google.gson.annotations.SerializedName

class User {
    var id: Int? = null
    var name: String? = null
    var email: String? = null
    /** 0 while the account is not verified. */
    var status: Int? = null
    @SerializedName("profile_image")
    var profileImage: String? = null
    @SerializedName("passport_no")
    var passportNo: String? = null
    @SerializedName("cell_no_local")
    var cellNoLocal: String? = null
    @SerializedName("cell_no_tour")
    var cellNoTour: String? = null
    @SerializedName("emergency_contact")
    var emergencyContact: String? = null
    var dob: String? = null
    @SerializedName("blood_group")
    var bloodGroup: String? = null
    /** 1 when the profile is private. */
    var privacy: Int? = null
}
