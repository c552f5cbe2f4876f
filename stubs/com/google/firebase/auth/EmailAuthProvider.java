/* Stand-in for com.google.firebase.auth.EmailAuthProvider of the auth stand-in. */
package com.google.firebase.auth;

public class EmailAuthProvider {

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
