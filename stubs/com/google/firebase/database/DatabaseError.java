/* Stand-in for com.google.firebase.database.DatabaseError. The local database stand-in never cancels a read. */
package com.google.firebase.database;

public class DatabaseError {
}
