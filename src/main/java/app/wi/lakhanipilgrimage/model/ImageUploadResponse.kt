/*
 * Upload reply: a success flag and the url of the stored image.
 */
package app.wi.lakhanipilgrimage.model

class ImageUploadResponse {
    var success: Boolean? = null
    var url: String? = null
}
