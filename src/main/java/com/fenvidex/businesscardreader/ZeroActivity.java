/*
 * Base activity that fetches the app's analytics tracker in onCreate and keeps a weak, volatile
 * record of the screen resumed last. onResume sets that record, and onPause clears it only while
 * it still points at the pausing screen. Readers on any thread get that screen or null.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;

/**
 * Base of the app's screens: gives each screen the app's analytics tracker and records the
 * resumed screen, which Utils.getActivity() returns (e.g. for work running off the UI thread that
 * needs an Activity).
 */
public class ZeroActivity extends Activity {
    private static final String TAG = "ZeroActivity";

    /** Weak, so a screen that is gone can still be collected. */
    private static volatile WeakReference<ZeroActivity> currentActivity = new WeakReference<>(null);

    /**
     * Stays null when the Application is some other class, so callers must check it before
     * tracking.
     */
    public Tracker mTracker = null;

    /**
     * The screen that is resumed now, or null when none is (between onPause and the next onResume).
     */
    static ZeroActivity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application app = getApplication();
        if (app instanceof BaseBusinessCardReaderApplication) {
            mTracker = ((BaseBusinessCardReaderApplication) app).getDefaultTracker();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new reference is assigned rather than changed in place, so the volatile write shows
        // the new screen to other threads at once.
        currentActivity = new WeakReference<>(this);
        Log.d(TAG, "current " + getClass().getSimpleName(), 9);
    }

    @Override
    protected void onPause() {
        // Only this screen's own record is cleared: the next screen may already have resumed.
        if (currentActivity.get() == this) {
            currentActivity = new WeakReference<>(null);
        }
        super.onPause();
    }
}
