/*
 * Group with a nullable numeric id and a name.
 */
package app.wi.lakhanipilgrimage.model

class Group {
    var id: Int? = null
    var name: String? = null
}
