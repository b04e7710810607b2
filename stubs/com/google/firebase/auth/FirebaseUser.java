// Stand-in for the Firebase Authentication library, which is not served: an account of the
// in-process sign-in service.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;
    final String password;
    String email;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    /** Fixed when the account is made. */
    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** The account signs in with the new e-mail once the Task succeeds. */
    public Task<Void> updateEmail(String email) {
        return auth.updateEmail(this, email);
    }
}
