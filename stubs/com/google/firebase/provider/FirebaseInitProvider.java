// Stand-in for Firebase's FirebaseInitProvider (not served here): as in the real library, the
// manifest declares this provider so that it is created at start-up and keeps the application
// context, which storage and instance id need. It serves no data.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FirebaseInitProvider extends ContentProvider {
    private static Context context;

    public static Context applicationContext() {
        if (context == null) throw new IllegalStateException("FirebaseInitProvider is not declared in the manifest");
        return context;
    }

    @Override
    public boolean onCreate() {
        context = getContext().getApplicationContext();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
