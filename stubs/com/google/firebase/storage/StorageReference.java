// Stand-in for the Firebase Storage library, which is not served: a path in the storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** pathString may hold several names split by '/'. */
    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** Copies the bytes of a file: URI (what the app passes) to this path. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(storage.mainHandler, new File(uri.getPath()), new File(storage.folder, path));
    }

    /** A file: URI of the stored copy; fails where nothing is stored. */
    public Task<Uri> getDownloadUrl() {
        final File stored = new File(storage.folder, path);
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        storage.mainHandler.post(() -> {
            if (stored.isFile()) source.setResult(Uri.fromFile(stored));
            else source.setException(new FileNotFoundException("Object does not exist at location."));
        });
        return source.getTask();
    }
}
