// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-process store.
package com.google.firebase.database;

public class DatabaseReference {
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
