// Stand-in for the Firebase Authentication library, which is not served: a plain sign-in service
// keeping e-mail and password accounts in the process. Each call's outcome comes as a real Task
// completed later on the main thread, as from the real service.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final Application application;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(Application application) {
        this.application = application;
    }

    /** One service per application object: the process's one on a device, a fresh one per test. */
    public static synchronized FirebaseAuth getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) instance = new FirebaseAuth(current);
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** Fails for an e-mail already registered or a password under 6 characters; else signs the new account in. */
    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        return later(() -> {
            if (accounts.containsKey(email)) throw new Exception("The email address is already in use by another account.");
            if (password.length() < 6) throw new Exception("The given password is invalid.");
            FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), email, password);
            accounts.put(email, user);
            currentUser = user;
            return new AuthResult(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        return later(() -> {
            FirebaseUser user = accounts.get(email);
            if (user == null || !user.password.equals(password)) throw new Exception("The e-mail or the password is wrong.");
            currentUser = user;
            return new AuthResult(user);
        });
    }

    /** Succeeds for a registered e-mail, fails for another; nothing is mailed. */
    public Task<Void> sendPasswordResetEmail(final String email) {
        return later(() -> {
            if (!accounts.containsKey(email)) throw new Exception("There is no account with this e-mail.");
            return null;
        });
    }

    Task<Void> updateEmail(final FirebaseUser user, final String email) {
        return later(() -> {
            if (accounts.containsKey(email) && accounts.get(email) != user) throw new Exception("The email address is already in use by another account.");
            accounts.remove(user.email);
            user.email = email;
            accounts.put(email, user);
            return null;
        });
    }

    private <T> Task<T> later(final Callable<T> work) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        mainHandler.post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
