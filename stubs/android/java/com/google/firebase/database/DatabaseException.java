// Stand-in for com.google.firebase.database.DatabaseException (Firebase Realtime Database SDK):
// thrown by DataSnapshot.getValue(Class) when the node can't be mapped onto the class.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
