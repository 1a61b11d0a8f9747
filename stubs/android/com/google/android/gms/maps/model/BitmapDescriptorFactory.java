// Stand-in for Google Maps' BitmapDescriptorFactory; like the real one, it refuses a null bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        if (bitmap == null) throw new NullPointerException("bitmap must not be null");
        return new BitmapDescriptor(bitmap);
    }
}
