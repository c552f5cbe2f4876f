/* Stand-in for com.google.firebase.auth.AuthCredential: an email and password for the auth stand-in. */
package com.google.firebase.auth;

public class AuthCredential {

    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
