/*
 * Menu row: a drawable id in menuImage, which defaults to 0, and its title.
 */
package app.wi.lakhanipilgrimage.model

class MenuData {
    var menuImage: Int = 0
    var menuTitle: String = ""
}
