// Part of the stand-in for Play services' fused location provider: one request handed on to Android's
// LocationManager GPS provider, stopping by itself after the request's number of updates.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import java.util.function.Consumer;

final class GpsUpdates implements android.location.LocationListener {
    private final LocationManager manager;
    private final Consumer<Location> sink;
    private int left;

    GpsUpdates(Context context, LocationRequest request, Looper looper, Consumer<Location> sink) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.sink = sink;
        left = request.getNumUpdates();
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(),
                request.getSmallestDisplacement(), this, looper);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (left <= 0) return;
        if (--left == 0) stop();
        sink.accept(location);
    }

    void stop() {
        left = 0;
        manager.removeUpdates(this);
    }
}
