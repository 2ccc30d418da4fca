// Stand-in for Firebase Realtime Database (not served here): every instance reaches the one tree
// this process keeps (see Query). Paths are slash separated; empty parts are ignored.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        // Path characters are not checked here; Firebase rejects paths containing '.', '#', '$',
        // '[' or ']'.
        return new DatabaseReference(Query.split(path));
    }
}
