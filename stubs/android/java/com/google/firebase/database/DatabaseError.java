// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database SDK). The
// app only names it in onCancelled; the in-memory database never cancels a listener.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
