// Stand-in for the Firebase Realtime Database library, which is not served: thrown when a value
// can't be written to or read from the tree.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }
}
