// Stand-in for Firebase Realtime Database's DatabaseError (not served here). The in-process tree
// never refuses a read, so listeners are never cancelled; the type is what their callbacks name.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
