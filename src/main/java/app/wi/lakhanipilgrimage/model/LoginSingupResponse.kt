/*
 * Login or sign-up reply: a status flag, a message, a token and a user.
 */
package app.wi.lakhanipilgrimage.model

class LoginSingupResponse {
    var status: Boolean? = null
    var message: String? = null
    var token: String? = null
    var user: User? = null
}
