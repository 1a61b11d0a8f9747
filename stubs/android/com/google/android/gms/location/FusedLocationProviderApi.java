// Stand-in for Play services' FusedLocationProviderApi: updates come from Android's GPS provider on the
// caller's looper and stop when the client disconnects.
package com.google.android.gms.location;

import android.os.Looper;
import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        GpsUpdates updates = new GpsUpdates(client.getContext(), request, Looper.myLooper(), listener::onLocationChanged);
        client.whenDisconnected(updates::stop);
    }
}
