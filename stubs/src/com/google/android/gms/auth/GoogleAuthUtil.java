// Stand-in for the Google Play services auth client, not the real SDK. These machines have no
// Google Play services, so getting a token always fails.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // This stub never throws IOException or UserRecoverableAuthException.
        throw new GoogleAuthException("Google Play services are not available");
    }

    public static void clearToken(Context context, String token) {
        // No token cache here.
    }
}
