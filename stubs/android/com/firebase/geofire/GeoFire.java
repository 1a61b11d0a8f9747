// Stand-in for GeoFire: locations live in one in-process store (reference path -> key -> location),
// shared by every GeoFire on the same path; listeners are called on the main thread.
package com.firebase.geofire;

import android.os.Handler;
import android.os.Looper;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeoFire {
    public interface CompletionListener {
        void onComplete(String key, DatabaseError error);
    }

    static final Map<String, Map<String, GeoLocation>> STORE = new HashMap<>();
    static final Map<String, List<GeoQuery>> QUERIES = new HashMap<>();

    private final String path;

    public GeoFire(DatabaseReference ref) {
        path = ref.getPath();
    }

    public void setLocation(String key, GeoLocation location, CompletionListener listener) {
        write(key, location, listener);
    }

    public void removeLocation(String key, CompletionListener listener) {
        write(key, null, listener);
    }

    public GeoQuery queryAtLocation(GeoLocation center, double radiusKm) {
        return new GeoQuery(path, center, radiusKm);
    }

    private void write(final String key, GeoLocation location, final CompletionListener listener) {
        synchronized (STORE) {
            Map<String, GeoLocation> keys = locations(path);
            if (location == null) keys.remove(key);
            else keys.put(key, location);
            List<GeoQuery> queries = QUERIES.get(path);
            if (queries != null) {
                for (GeoQuery query : new ArrayList<>(queries)) query.onWrite(key, location);
            }
        }
        // The error passed is always null here, unlike GeoFire, whose completion listener gets a
        // DatabaseError when the database write fails.
        if (listener != null) post(() -> listener.onComplete(key, null));
    }

    static Map<String, GeoLocation> locations(String path) {
        Map<String, GeoLocation> keys = STORE.get(path);
        if (keys == null) {
            keys = new HashMap<>();
            STORE.put(path, keys);
        }
        return keys;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
