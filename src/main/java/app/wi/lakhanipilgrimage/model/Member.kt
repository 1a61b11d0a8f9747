package app.wi.lakhanipilgrimage.model

import com.google.gson.annotations.SerializedName

class Member {
    var id: Int? = null
    var name: String = ""
    var lat: String? = null
    var lng: String? = null
    /** 1 online (shown on the live map), 0 invisible. */
    var visibility: Int? = null
    @SerializedName("color_code")
    var colorCode: String? = null
}
