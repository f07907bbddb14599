// Stand-in for com.google.firebase.database.ChildEventListener (Firebase Realtime Database SDK).
// onChildMoved is part of the interface the app implements; the in-memory database reports a
// moved child through onChildChanged.
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot dataSnapshot, String previousChildName);

    void onChildChanged(DataSnapshot dataSnapshot, String previousChildName);

    void onChildRemoved(DataSnapshot dataSnapshot);

    void onChildMoved(DataSnapshot dataSnapshot, String previousChildName);

    void onCancelled(DatabaseError databaseError);
}
