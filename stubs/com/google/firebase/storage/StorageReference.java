// Stand-in for Firebase Storage's StorageReference (not served here): an object is the file
// <files folder>/storage/<path> of this app; its download URL is that file's file:// URI with a
// token that each upload of the object changes, as Firebase Storage's download tokens do.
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
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StorageReference {
    // The download token of each object file, by the file's path.
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String name) {
        return new StorageReference(path.isEmpty() ? name : path + "/" + name);
    }

    // Copies the content behind uri (read through the ContentResolver) into the object's file.
    public Task<Void> putFile(Uri uri) {
        // Copies on the calling thread and returns a finished task; Firebase uploads in the
        // background through an UploadTask.
        File file = file();
        try (InputStream in = FirebaseInitProvider.applicationContext().getContentResolver().openInputStream(uri)) {
            if (in == null) throw new FileNotFoundException("No content at " + uri);
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            tokens.put(file.getPath(), UUID.randomUUID().toString());
            return Tasks.forResult(null);
        } catch (Exception e) {
            file.delete();
            return Tasks.forException(e);
        }
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.isFile()) return Tasks.forException(new FileNotFoundException("Object does not exist at location " + path));
        // Tokens live only in memory, so after a restart the same file gets a new token; Firebase
        // keeps it in the object's metadata.
        String token = tokens.computeIfAbsent(file.getPath(), key -> UUID.randomUUID().toString());
        return Tasks.forResult(Uri.fromFile(file).buildUpon().appendQueryParameter("token", token).build());
    }

    private File file() {
        return new File(new File(FirebaseInitProvider.applicationContext().getFilesDir(), "storage"), path);
    }
}
