// Stand-in for Play services' FusedLocationProviderClient: updates come from Android's GPS provider,
// one request per callback.
package com.google.android.gms.location;

import android.content.Context;
import android.os.Looper;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final Map<LocationCallback, GpsUpdates> requests = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        // The request's priority is not used here, unlike Play services, which chooses its
        // location sources by it.
        requests.put(callback, new GpsUpdates(context, request, looper,
                l -> callback.onLocationResult(LocationResult.create(Collections.singletonList(l)))));
    }

    public void removeLocationUpdates(LocationCallback callback) {
        GpsUpdates updates = requests.remove(callback);
        if (updates != null) updates.stop();
    }
}
