// Stand-in for the Firebase Realtime Database library, which is not served: the reason handed to
// ValueEventListener.onCancelled. The in-process tree has no access rules, so it never cancels a
// listener and never makes one.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
