/* Stand-in for com.google.firebase.database.DatabaseException, thrown by the database stand-in. */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
