// Stand-in for the Google Play services auth client: a failed Google sign-in. Not the real SDK.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
