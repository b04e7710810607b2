// Stand-in for the Firebase Realtime Database library, which is not served: receives a node's
// value, and again after each change of it.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
