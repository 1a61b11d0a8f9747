/*
 * Sets up the whole process and holds state the screens share. onCreate configures the Prefs
 * library on the default shared preferences and starts Firebase before any screen runs. The static
 * fields carry the group list and the manage-users choices from one screen to the next.
 */
package app.wi.lakhanipilgrimage;

import android.app.Application;
import android.content.ContextWrapper;

import com.google.firebase.FirebaseApp;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.List;

import app.wi.lakhanipilgrimage.model.Group;

public class KarwaanApplication extends Application {

    private static List<Group> groupList = new ArrayList<>();
    /** Group picked in the manage-users dialog, sent as group_id. */
    public static String selectedGroupId = "";
    /** "add" or "remove", sent as the manage-users action. */
    public static String action = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Prefs has to be built here before any Prefs.getString call, such as the end_point
        // lookups in Utils and the screens.
        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
        FirebaseApp.initializeApp(this);
    }

    public static List<Group> getGroupList() {
        return groupList;
    }

    public static void setGroupList(List<Group> list) {
        groupList = list;
    }
}
