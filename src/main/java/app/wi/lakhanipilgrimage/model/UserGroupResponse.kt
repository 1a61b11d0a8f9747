/*
 * Reply whose group_id key holds a nested object that carries its own group_id number, read as
 * groupId.groupId.
 */
package app.wi.lakhanipilgrimage.model

import com.google.gson.annotations.SerializedName

class UserGroupResponse {
    var success: Boolean? = null
    var message: String? = null
    @SerializedName("group_id")
    var groupId: GroupId? = null

    class GroupId {
        @SerializedName("group_id")
        var groupId: Int? = null
    }
}
