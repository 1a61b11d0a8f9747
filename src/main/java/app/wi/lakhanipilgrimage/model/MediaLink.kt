/*
 * Media link: a title shown to the user and the url it opens.
 */
package app.wi.lakhanipilgrimage.model

class MediaLink {
    var title: String? = null
    var url: String? = null
}
