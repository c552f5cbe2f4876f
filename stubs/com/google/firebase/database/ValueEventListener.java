/* Stand-in for com.google.firebase.database.ValueEventListener, told by the database stand-in. */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
