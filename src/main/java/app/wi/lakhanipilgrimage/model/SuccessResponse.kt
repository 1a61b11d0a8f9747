/*
 * Reply with a status flag, a message and a numeric visibility.
 */
package app.wi.lakhanipilgrimage.model

class SuccessResponse {
    var status: Boolean? = null
    var message: String? = null
    var visibility: Int? = null
}
