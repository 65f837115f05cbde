// Stand-in for Firebase Authentication (not Google's code).
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
    PhoneAuthCredential() {
        super("phone");
    }
}
