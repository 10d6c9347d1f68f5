/*
 * Keeps the app's process-wide Amazon clients and the identity and login values stored in the
 * "Prefs" preferences. The Cognito Sync client and the S3 transfer utility are created lazily
 * under the class lock and then shared. refreshCognitoCachingCredentialsProvider clears the sync
 * client under that same lock, so the next getSyncManag builds a fresh one. The identity id is
 * generated once and then persisted; addToken writes the login token and its expiry as a pair, and
 * the refresh removes them as a pair.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import java.util.UUID;

/**
 * The app's access to the Amazon services (Cognito Sync for the credit counters, S3 for uploads and
 * downloads): one shared client of each, the device's identity id, and the login token of the
 * Google-token billing type ("0"), cached in "Prefs".
 */
public class AmazonUtil {
    private static final String TAG = "AmazonUtil";

    /** Region of the identity pool; identity ids have the form "<region>:<uuid>". */
    private static final String REGION = "us-east-1";

    private static final String PREFS = "Prefs";
    private static final String KEY_IDENTITY_ID = "cognito_identity_id";
    private static final String KEY_LOGIN_TOKEN = "cognito_login_token";
    private static final String KEY_LOGIN_EXPIRATION = "cognito_login_exp";

    /**
     * Shared by every caller. It is read and written only while holding the AmazonUtil class lock,
     * which the synchronized static methods and the block in
     * refreshCognitoCachingCredentialsProvider all take.
     */
    private static CognitoSyncManager syncManager = null;
    private static TransferUtility s3Client = null;

    /**
     * The Cognito Sync client, created on the first call and shared afterwards.
     */
    public static synchronized CognitoSyncManager getSyncManag(Context context) {
        if (syncManager == null) {
            // Built on the application context, so the shared client never keeps a destroyed
            // Activity alive.
            syncManager = new CognitoSyncManager(context.getApplicationContext());
            Log.d(TAG, "getSyncManag created", 5);
        }
        return syncManager;
    }

    /**
     * The S3 client, created on the first call and shared afterwards. With this SDK the transfer
     * utility is the whole S3 client, so it is what comes back. Callers on a background thread call
     * it ahead of a transfer so that the client is ready.
     */
    public static synchronized TransferUtility getS3Client(Context context) {
        if (s3Client == null) {
            s3Client = new TransferUtility(context.getApplicationContext());
            Log.d(TAG, "getS3Client created", 5);
        }
        return s3Client;
    }

    /**
     * The uploader/downloader for S3, over the shared S3 client.
     */
    public static TransferUtility getTransferUtility(Context context) {
        // Returns the same instance as getS3Client, so the two names together create at most one
        // TransferUtility.
        return getS3Client(context);
    }

    /**
     * This installation's identity id, "<region>:<uuid>". Made on the first call and kept in "Prefs",
     * so it stays the same for the life of the installation.
     */
    public static synchronized String getIdentityId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_IDENTITY_ID, "");
        // An empty stored value counts as missing and gets a new id; because the method is
        // synchronized, two first calls cannot write two different ids.
        if (TextUtils.isEmpty(id)) {
            id = REGION + ":" + UUID.randomUUID().toString();
            // commit() writes synchronously, so the id is on disk before it is returned and every
            // later call reads the same value.
            prefs.edit().putString(KEY_IDENTITY_ID, id).commit();
            Log.d(TAG, "getIdentityId new id", 5);
        }
        return id;
    }

    /**
     * Keeps a Google ID token as the Cognito login until its expiration (ms since the epoch).
     * Returns false, keeping nothing, for an empty or already expired token.
     */
    public static boolean addToken(Context context, String token, long expiration) {
        // An expiration equal to the current time already counts as expired.
        if (TextUtils.isEmpty(token) || expiration <= System.currentTimeMillis()) {
            Log.e(TAG, "addToken: empty or expired token", 3);
            return false;
        }
        // Token and expiry go into one edit so they are stored together; the result is commit()'s
        // success flag.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_LOGIN_TOKEN, token)
                .putLong(KEY_LOGIN_EXPIRATION, expiration)
                .commit();
    }

    /**
     * Drops the cached login (the next operation fetches a new token) and the shared sync client,
     * so the next getSyncManag starts over the local store as it is now (e.g. after it was wiped).
     */
    public static boolean refreshCognitoCachingCredentialsProvider(Context context) {
        synchronized (AmazonUtil.class) {
            syncManager = null;
        }
        // Both login keys are removed in one commit; the result reports only that write, since the
        // sync client was cleared above regardless.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_LOGIN_TOKEN)
                .remove(KEY_LOGIN_EXPIRATION)
                .commit();
    }
}
