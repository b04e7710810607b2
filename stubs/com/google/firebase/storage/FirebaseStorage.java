// Stand-in for the Firebase Storage library, which is not served: keeps uploaded files in a
// folder, named by the system property firebase.storage.dir, else firebase-storage in the app's
// files folder. Outcomes come as real Tasks completed later on the main thread.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final Application application;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final File folder;

    private FirebaseStorage(Application application) {
        this.application = application;
        String dir = System.getProperty("firebase.storage.dir");
        folder = dir != null ? new File(dir) : new File(application.getFilesDir(), "firebase-storage");
    }

    /** One storage per application object: the process's one on a device, a fresh one per test. */
    public static synchronized FirebaseStorage getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) instance = new FirebaseStorage(current);
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
