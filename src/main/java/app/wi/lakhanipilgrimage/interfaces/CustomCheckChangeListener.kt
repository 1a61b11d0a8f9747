/*
 * Callback for a changed check state, passing a nullable type and icon name.
 */
package app.wi.lakhanipilgrimage.interfaces

interface CustomCheckChangeListener {
    fun onCheckStateChanged(type: String?, icon_name: String?)
}
