/* Stand-in for com.google.firebase.auth.FirebaseUser: an account of the auth stand-in (FirebaseAuth). */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser implements AuthResult {

    private final FirebaseAuth auth;
    private final String uid;
    private String email;
    String password;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** The result of a sign-in is the user it signed in. */
    @Override
    public FirebaseUser getUser() {
        return this;
    }

    /** Gives this user the credential's email and password, which no other account may hold. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        if (auth.accounts.containsKey(credential.email)) {
            return Tasks.forException(new Exception("This credential is already associated with a different user account."));
        }
        email = credential.email;
        password = credential.password;
        auth.accounts.put(email, this);
        return Tasks.<AuthResult>forResult(this);
    }

    public Task<Void> updateEmail(String newEmail) {
        if (auth.accounts.containsKey(newEmail)) {
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        auth.accounts.remove(email);
        email = newEmail;
        auth.accounts.put(email, this);
        return Tasks.forResult(null);
    }
}
