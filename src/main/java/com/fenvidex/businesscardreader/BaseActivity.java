/*
 * Base activity that picks up the shared GoogleHelper on creation and tracks whether a
 * runtime-permission request is in progress, using the compat validator callback to set the flag
 * and onPostResume to clear it.
 */
package com.fenvidex.businesscardreader;

import android.os.Bundle;

import androidx.core.app.ActivityCompat;

/**
 * Base of the intro screen: the shared GoogleHelper, the state of a runtime-permission request and
 * the onUpdate() hook.
 */
public class BaseActivity extends ZeroActivity implements ActivityCompat.RequestPermissionsRequestCodeValidator {
    private static final String TAG = "BaseActivity";

    protected GoogleHelper googleHelper = null;

    /**
     * True from the moment this screen asks for runtime permissions until it has resumed after the
     * answer. The permission prompt pauses the screen, so an onResume that comes with the answer
     * must not start work of its own (the answer's handler does that).
     */
    protected boolean processingRequestPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the process-wide instance rather than creating one, so every screen shares the
        // same helper.
        googleHelper = GoogleHelper.getInstance();
    }

    /**
     * ActivityCompat.requestPermissions calls this just before it asks, with the request's code.
     */
    @Override
    public void validateRequestPermissionsRequestCode(int requestCode) {
        Log.d(TAG, "permission request " + requestCode, 5);
        processingRequestPermission = true;
    }

    /**
     * Runs after onResume, and so after the onResume that follows the permission answer.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Cleared after super.onPostResume, which runs after onResume, so any onResume check
        // during the permission round trip still sees true; the next pause and resume see false.
        processingRequestPermission = false;
    }

    /**
     * Called by a screen after its state has changed, to bring its views in line. The base has no
     * views of its own to refresh, so it does nothing; a screen with state-bound views overrides it.
     */
    protected void onUpdate() {
    }
}
