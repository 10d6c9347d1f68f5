/*
 * Application subclass that runs once per process. onCreate publishes the static context, trims
 * old logs, builds the shared database manager, CRM data and billing objects, and configures
 * GoogleHelper only for a user who has finished the intro. getDefaultTracker lazily builds the one
 * analytics tracker.
 */
package com.fenvidex.businesscardreader;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.billing.Billing;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application (manifest android:name). It sets up the shared state in this order: the
 * app context (Log reads it in its static initialiser), the database, the CRM data with the
 * current connection, and Billing, whose constructor creates GoogleHelper, which is then set up
 * with the account chosen in the intro.
 */
public class BaseBusinessCardReaderApplication extends Application {
    private static final String TAG = "BaseBCRApplication";

    /**
     * Set once in onCreate to this Application, whose lifetime matches the process.
     */
    private static Context appContext = null;

    private Tracker mTracker = null;

    /**
     * The application context; null until onCreate has started.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The analytics tracker of the app, created on the first call and shared afterwards.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            // The tracking id comes from a string resource; synchronization keeps concurrent first
            // calls from building two trackers.
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the first Log call.
        appContext = this;
        Log.d(TAG, "onCreate", 3);
        Log.clearOldLogs(1);

        DBManager.initializeInstance(new DB(this));
        // The second argument is true only when the crm_type resource equals "multicrm", ignoring
        // case.
        new CrmData(this, "multicrm".equalsIgnoreCase(getString(R.string.crm_type)));
        CrmData.setDfaultCurrentCrm();
        new Billing(this);
        // Once the intro is done, the account chosen there is the one in use in every later start.
        String account = GoogleHelper.loadSelectedItemGoogleAccDlg(this);
        // All three conditions must hold: the helper exists, an account was saved, and the
        // "IntroViewShowed" flag is set in "Prefs". Otherwise the helper is left unconfigured
        // here.
        if (GoogleHelper.getInstance() != null && !TextUtils.isEmpty(account)
                && getSharedPreferences("Prefs", MODE_PRIVATE).getBoolean("IntroViewShowed", false)) {
            GoogleHelper.getInstance().initialGoogleHelper(account);
        }
    }
}
