/*
 * Dismisses the dialog it is attached to when any button is pressed.
 */
package app.wi.lakhanipilgrimage.activities

import android.content.DialogInterface

internal class DismissDialogClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
