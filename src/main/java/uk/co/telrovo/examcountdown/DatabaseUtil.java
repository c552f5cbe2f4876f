package uk.co.telrovo.examcountdown;

import com.google.firebase.database.FirebaseDatabase;

/**
 * The app's one FirebaseDatabase, the same instance that FirebaseDatabase.getInstance() gives.
 */
public class DatabaseUtil {

    public static FirebaseDatabase getDatabase() {
        return FirebaseDatabase.getInstance();
    }
}
