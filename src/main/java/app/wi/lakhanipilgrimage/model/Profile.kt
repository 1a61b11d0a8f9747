/*
 * Profile reply: a success flag, a message and the nullable user.
 */
package app.wi.lakhanipilgrimage.model

class Profile {
    var success: Boolean? = null
    var message: String? = null
    var user: User? = null
}
