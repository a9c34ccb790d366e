// Stand-in for Google Play services' GoogleAuthException (AAR, not on the class path).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
