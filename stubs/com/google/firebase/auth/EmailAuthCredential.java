// Stand-in for Firebase Authentication (not Google's code).
package com.google.firebase.auth;

public class EmailAuthCredential extends AuthCredential {
    final String email, password;

    EmailAuthCredential(String email, String password) {
        super("password");
        this.email = email;
        this.password = password;
    }
}
