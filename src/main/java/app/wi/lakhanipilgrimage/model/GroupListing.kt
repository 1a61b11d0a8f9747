/*
 * Group list reply: a success flag, a message and nullable groups.
 */
package app.wi.lakhanipilgrimage.model

class GroupListing {
    var success: Boolean? = null
    var message: String? = null
    var groups: List<Group>? = null
}
