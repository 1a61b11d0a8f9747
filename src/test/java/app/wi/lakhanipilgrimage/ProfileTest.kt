/*
 * Tests the profile screen for the signed-in user's own profile and for another member's. profile
 * signs in and sets "userType". It then opens ProfileActivity with "userId" and "from" extras,
 * plus any the caller adds, and waits until no dialog is showing, which is taken as the sign that
 * loading has finished. Own-profile tests cover editing, the blood-group list and date picker,
 * saving to the Backend and preferences, the privacy toggle and photo upload. Other-profile tests
 * cover the read-only view, share text that leaves out private fields when a pilgrim views them
 * but not when a group leader does, and the call or message choice.
 */
package app.wi.lakhanipilgrimage

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import app.wi.lakhanipilgrimage.activities.HomeActivity
import app.wi.lakhanipilgrimage.activities.ProfileActivity
import com.pixplicity.easyprefs.library.Prefs
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

class ProfileTest : JobTest() {

    private fun profile(viewer: String, userId: Int, userType: String = "Pilgrim", extras: Intent.() -> Unit = {}): ProfileActivity {
        signIn(viewer)
        Prefs.putString("userType", userType)
        // The user id travels as a string extra, even though callers pass an Int.
        val intent = Intent(app, ProfileActivity::class.java).putExtra("userId", userId.toString()).putExtra("from", "home")
        val profile = start(ProfileActivity::class.java, intent.apply(extras))
        idle()
        return profile
    }

    /**
     * Waits until every shown dialog is closed, which is the point at which the profile's request
     * has finished.
     */
    private fun idle() = waitFor { ShadowDialog.getShownDialogs().none { it.isShowing } }

    private fun ProfileActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ProfileActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun ProfileActivity.sharedText(): String {
        click(R.id.btn_update_profile)
        // On another member's profile this button shares the details, and the share text is read
        // from EXTRA_TEXT of the started intent.
        return nextStarted(this)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /**
     * Takes the most recent AlertDialog and throws if none has been shown.
     */
    private fun alert() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()

    @Test
    fun ownProfileEditedAndUpdatedReturnsHome() {
        val me = profile("pilgrim@lakhani.test", 1)
        assertEquals("My Profile", me.supportActionBar!!.title)
        assertEquals("Ali Raza Khan", me.text(R.id.et_name))
        assertEquals("AB1234567", me.text(R.id.et_passport))
        assertEquals("03001234567", me.text(R.id.et_cell_no_local))
        assertEquals("pilgrim@lakhani.test", me.text(R.id.header_email))
        // Fields stay disabled until the edit button is tapped.
        assertFalse(me.findViewById<View>(R.id.et_name).isEnabled)

        me.click(R.id.btn_editprofile)
        assertTrue(me.findViewById<View>(R.id.et_name).isEnabled)
        me.findViewById<TextView>(R.id.et_name).text = "Ali Raza"
        me.click(R.id.select_bg)
        val groups = ShadowAlertDialog.getLatestAlertDialog()
        // The blood-group list has eight entries, and item 5 is "O-".
        assertEquals(8, groups.listView.adapter.count)
        shadowOf(groups).clickOnItem(5)
        assertEquals("O-", me.text(R.id.et_blood_group))
        me.click(R.id.select_dob)
        // The date picker fragment appears asynchronously, so the test waits until it is resumed
        // before using it.
        waitFor { me.fragmentManager.findFragmentByTag("Datepickerdialog")?.isResumed == true }
        val picker = me.fragmentManager.findFragmentByTag("Datepickerdialog") as DatePickerDialog
        // The month is zero-based, so (2000, 2, 5) means 5 March. The field shows "05-03-2000" and
        // the Backend stores the unpadded "2000-3-5".
        picker.onDayOfMonthSelected(2000, 2, 5)
        picker.dialog.findViewById<View>(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick()
        assertEquals("05-03-2000", me.text(R.id.et_dob))

        me.click(R.id.btn_update_profile)
        waitFor { me.isFinishing }
        // Saving your own profile starts HomeActivity and finishes the profile screen.
        assertEquals(HomeActivity::class.java.name, nextStarted(me)!!.component!!.className)
        assertEquals("Ali Raza", Prefs.getString("name", ""))
        val stored = backend.user("pilgrim@lakhani.test")
        assertEquals("Ali Raza", stored["name"].asString)
        assertEquals("O-", stored["blood_group"].asString)
        assertEquals("2000-3-5", stored["dob"].asString)
        // An unchanged field is still sent and kept.
        assertEquals("03001234567", stored["cell_no_local"].asString)
    }

    @Test
    fun privacyTurnsOnAndOffWithLock() {
        // This user has no privacy value yet, which counts as public.
        val me = profile("umrah@lakhani.test", 4)
        val lock = me.findViewById<View>(R.id.btn_privacy_lock)
        // First pass: the positive button reads "Enable" and privacy becomes 1. Second pass: it
        // reads "Disable" and privacy becomes 0. The lock is visible at 1 and invisible at 0.
        for ((label, privacy) in listOf("Enable" to 1, "Disable" to 0)) {
            shadowOf(me).clickMenuItem(R.id.action_edite_priavcy)
            val choice = alert().getButton(DialogInterface.BUTTON_POSITIVE)
            assertEquals(label, choice.text.toString())
            choice.performClick()
            // Waits for both the stored privacy value and the closing of every dialog, so the
            // lock's visibility is read after the answer.
            waitFor { backend.user("umrah@lakhani.test")["privacy"]?.asInt == privacy && ShadowDialog.getShownDialogs().none { it.isShowing } }
            assertEquals(if (privacy == 1) View.VISIBLE else View.INVISIBLE, lock.visibility)
        }
    }

    @Test
    fun pickedPhotoIsCompressedUploadedAndSaved() {
        val me = profile("pilgrim@lakhani.test", 1)
        me.click(R.id.img_pic_change)
        // The change-photo tap asks for content with ACTION_GET_CONTENT, and the test answers with
        // the file URI of an 800x600 PNG written to the cache directory.
        val ask = shadowOf(me).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, ask.intent.action)
        val photo = File(app.cacheDir, "photo.png")
        val bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(me).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        waitFor { Prefs.getString("profileImage", "").isNotEmpty() }
        // After upload the image URL, named after user id 1 with a png ending, is kept in the
        // "profileImage" preference.
        assertEquals("http://localhost:8089/api/images/1.png", Prefs.getString("profileImage", ""))
        idle()
        me.click(R.id.btn_update_profile)
        waitFor { me.isFinishing }
        // The update then stores the same URL on the Backend record and in the separate
        // "profile_image" preference.
        assertEquals("http://localhost:8089/api/images/1.png", backend.user("pilgrim@lakhani.test")["profile_image"].asString)
        assertEquals("http://localhost:8089/api/images/1.png", Prefs.getString("profile_image", ""))
    }

    @Test
    fun othersProfileSharesAndCallsOrMessages() {
        val other = profile("pilgrim@lakhani.test", 2)
        assertEquals("Pilgrim Info", other.supportActionBar!!.title)
        // The photo change control is hidden on someone else's profile.
        assertEquals(View.INVISIBLE, other.findViewById<View>(R.id.img_pic_change).visibility)
        assertEquals("leader@lakhani.test", other.text(R.id.et_email))
        val shared = other.sharedText()
        // The share text starts with a fixed heading, then passport, name and email, and ends with
        // the blood group.
        assertTrue(shared.startsWith("Please find listed your requested pilgrim information:\n\nPassport#: CD7654321\nName: Sara Lakhani\nEmail: leader@lakhani.test\n"))
        assertTrue(shared.contains("Cell (Local)#: 03111234567\n"))
        assertTrue(shared.endsWith("Blood Group: O+\n"))

        other.click(R.id.call_local)
        // Calling offers a choice: the positive button dials a tel: URI, and the negative button
        // opens a view intent with the number in the "address" extra.
        assertEquals("Please select your desired action.", dialogMessage())
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dial = nextStarted(other)!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:03111234567", dial.data.toString())
        other.click(R.id.call_tour)
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sms = nextStarted(other)!!
        assertEquals(Intent.ACTION_VIEW, sms.action)
        assertEquals("0557654321", sms.getStringExtra("address"))
    }

    @Test
    fun shareTextHidesPrivateFieldsFromPilgrimsOnly() {
        // These extras make the share text end with a maps link built from the given lat and lng.
        val byPilgrim = profile("pilgrim@lakhani.test", 3) {
            putExtra("comingFromInvisibleTracker", true).putExtra("lat", "21.419").putExtra("lng", "39.829")
        }
        // When a pilgrim views the profile, the privacy layout is gone and the email is invisible.
        // Email, cells, emergency contact and birth date are also left out of the share text.
        assertEquals(View.GONE, byPilgrim.findViewById<View>(R.id.privacy_layout).visibility)
        assertEquals(View.INVISIBLE, byPilgrim.findViewById<View>(R.id.et_email).visibility)
        assertEquals("Please find listed your requested pilgrim information:\n\nPassport#: EF1122334\nName: Hamid Shah\n" +
            "Blood Group: A-\nhttps://www.google.com/maps?q=21.419,39.829\n", byPilgrim.sharedText())

        // A "Group Leader" sees email, both cell entries shown, the emergency contact and birth
        // date. There is no tour cell line, and no maps link because no coordinates were passed.
        val byLeader = profile("leader@lakhani.test", 3, "Group Leader").sharedText()
        assertTrue(byLeader.contains("Email: hidden@lakhani.test\nCell (Local)#: 03211234567\nEmergency Contact: 03217654321\nDOB: 1990-1-30\n"))
        assertFalse(byLeader.contains("Cell (Tour)") || byLeader.contains("maps"))

        // User 4 has no emergency number, so tapping it only shows the required-number toast.
        val empty = profile("pilgrim@lakhani.test", 4)
        empty.click(R.id.call_emergency)
        assertEquals("Phone number is required", toast())
    }
}
