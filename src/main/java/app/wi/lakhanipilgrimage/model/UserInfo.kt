/*
 * Holder for the list of user types under the usertypes key.
 */
package app.wi.lakhanipilgrimage.model

class UserInfo {
    var usertypes: List<UserType>? = null
}
