/* Stand-in for com.google.firebase.auth.AuthResult: what a sign-in of the auth stand-in gives. */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
