// Stand-in for com.google.firebase.database.ValueEventListener (Firebase Realtime Database SDK).
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
