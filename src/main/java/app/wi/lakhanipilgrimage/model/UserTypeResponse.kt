/*
 * User type list reply: a success flag, a message and the types.
 */
package app.wi.lakhanipilgrimage.model

class UserTypeResponse {
    var success: Boolean? = null
    var message: String? = null
    var types: List<UserType>? = null
}
