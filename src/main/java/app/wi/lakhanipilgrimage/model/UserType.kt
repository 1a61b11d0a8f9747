/*
 * User type with a nullable numeric id and a name.
 */
package app.wi.lakhanipilgrimage.model

class UserType {
    var id: Int? = null
    var name: String? = null
}
