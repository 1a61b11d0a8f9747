/*
 * Reply whose group_users key fills groupUsers, a mutable list of members.
 */
package app.wi.lakhanipilgrimage.model

import com.google.gson.annotations.SerializedName

class Pilgrim {
    var success: Boolean? = null
    var message: String? = null
    @SerializedName("group_users")
    var groupUsers: MutableList<Member>? = null
}
