// Stand-in for GeoFire's GeoQuery: reports keys of the in-process store that enter, move in and
// leave a circle (radius in km) to its listeners on the main thread.
package com.firebase.geofire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeoQuery {
    private final String path;
    private final GeoLocation center;
    private final double radiusKm;
    private final List<GeoQueryEventListener> listeners = new ArrayList<>();
    private final Map<String, GeoLocation> inside = new HashMap<>();

    GeoQuery(String path, GeoLocation center, double radiusKm) {
        this.path = path;
        this.center = center;
        this.radiusKm = radiusKm;
    }

    public void addGeoQueryEventListener(final GeoQueryEventListener listener) {
        synchronized (GeoFire.STORE) {
            if (listeners.isEmpty()) {
                inside.clear();
                for (Map.Entry<String, GeoLocation> e : GeoFire.locations(path).entrySet()) {
                    if (contains(e.getValue())) inside.put(e.getKey(), e.getValue());
                }
                List<GeoQuery> queries = GeoFire.QUERIES.get(path);
                if (queries == null) {
                    queries = new ArrayList<>();
                    GeoFire.QUERIES.put(path, queries);
                }
                queries.add(this);
            }
            // Adding the same listener again is accepted here and doubles its events, unlike
            // GeoFire, which throws IllegalArgumentException for a listener already added.
            listeners.add(listener);
            for (final Map.Entry<String, GeoLocation> e : new HashMap<>(inside).entrySet()) {
                post(listener, () -> listener.onKeyEntered(e.getKey(), e.getValue()));
            }
            post(listener, listener::onGeoQueryReady);
        }
    }

    public void removeAllListeners() {
        synchronized (GeoFire.STORE) {
            listeners.clear();
            inside.clear();
            List<GeoQuery> queries = GeoFire.QUERIES.get(path);
            if (queries != null) queries.remove(this);
        }
    }

    void onWrite(final String key, final GeoLocation location) {
        GeoLocation before = inside.get(key);
        boolean now = location != null && contains(location);
        if (now) inside.put(key, location);
        else inside.remove(key);
        for (final GeoQueryEventListener l : listeners) {
            if (before == null && now) post(l, () -> l.onKeyEntered(key, location));
            else if (before != null && !now) post(l, () -> l.onKeyExited(key));
            else if (before != null && !before.sameAs(location)) post(l, () -> l.onKeyMoved(key, location));
        }
    }

    private boolean contains(GeoLocation location) {
        return center.distanceKm(location) <= radiusKm;
    }

    private void post(final GeoQueryEventListener listener, final Runnable event) {
        GeoFire.post(() -> {
            if (listeners.contains(listener)) event.run();
        });
    }
}
