// Stand-in for ImagePicker: asks the system for one image (ACTION_GET_CONTENT) and reads the
// result's file path. The picker screen's look options are accepted and have no effect.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;
import com.esafirm.imagepicker.model.Image;

public class ImagePicker {
    private static final int REQUEST_CODE = 4721;
    private final Activity activity;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity);
    }

    public ImagePicker returnMode(ReturnMode mode) { return this; }

    public ImagePicker folderMode(boolean folderMode) { return this; }

    public ImagePicker toolbarFolderTitle(String title) { return this; }

    public ImagePicker toolbarImageTitle(String title) { return this; }

    public ImagePicker toolbarArrowColor(int color) { return this; }

    public ImagePicker single() { return this; }

    public ImagePicker theme(int theme) { return this; }

    public ImagePicker limit(int limit) { return this; }

    public ImagePicker showCamera(boolean show) { return this; }

    public ImagePicker imageDirectory(String directory) { return this; }

    public void start() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null;
    }

    public static Image getFirstImageOrNull(Intent data) {
        if (data == null || data.getData() == null) return null;
        // Play services style pickers aside, ImagePicker itself reads the picked images from the
        // result's extras, while this takes the result Uri's path, so a content Uri gives its path
        // part rather than a file path.
        return new Image(data.getData().getPath());
    }
}
