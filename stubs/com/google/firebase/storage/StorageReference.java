// Stand-in for Firebase Storage's StorageReference (not served here): an object is the file
// <files folder>/storage/<path> of this app; its download URL is that file's file:// URI.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String name) {
        return new StorageReference(path.isEmpty() ? name : path + "/" + name);
    }

    // Copies the content behind uri (read through the ContentResolver) into the object's file.
    public Task<Void> putFile(Uri uri) {
        File file = file();
        try (InputStream in = FirebaseInitProvider.applicationContext().getContentResolver().openInputStream(uri)) {
            if (in == null) throw new FileNotFoundException("No content at " + uri);
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Tasks.forResult(null);
        } catch (Exception e) {
            file.delete();
            return Tasks.forException(e);
        }
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.isFile()) return Tasks.forException(new FileNotFoundException("Object does not exist at location " + path));
        return Tasks.forResult(Uri.fromFile(file));
    }

    private File file() {
        return new File(new File(FirebaseInitProvider.applicationContext().getFilesDir(), "storage"), path);
    }
}
