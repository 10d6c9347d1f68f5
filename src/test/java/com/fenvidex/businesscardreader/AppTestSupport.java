/*
 * Helpers that every test uses to reset and drive the app under Robolectric. Tests call newProcess
 * before startServer. newProcess clears the app's static singletons and counters through
 * setStatic, reruns Application.onCreate and makes AsyncTasks run inline. startServer binds the
 * StandInServer and writes its OCR port into the app's prefs. idle drains the main looper, and
 * waitFor also polls a condition that background threads make true. addGoogleAccount and zipEntry
 * set up or read fixtures.
 */
package com.fenvidex.businesscardreader;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;

import com.appcoins.billing.AppcoinsBilling;
import com.fenvidex.businesscardreader.billing.Billing;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URI;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

/**
 * Test support: a fresh app process for each test. Robolectric gives every test a new Application
 * and data dir but keeps static fields for the whole JVM, so the app's process-wide singletons are
 * dropped and the Application's onCreate runs again, as when the process starts.
 */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Resets the singletons and starts the app again; AsyncTasks run at once on the caller. */
    static Application newProcess() throws Exception {
        // Each name is a private static field reached by reflection. If the app renames one,
        // getDeclaredField throws NoSuchFieldException here and every test fails at setup.
        setStatic(DBManager.class, "instance", null);
        setStatic(CrmData.class, "instance", null);
        setStatic(CrmData.class, "curCrmLogInfo", null);
        setStatic(Billing.class, "billingPtr", null);
        setStatic(GoogleHelper.class, "instance", null);
        setStatic(GoogleHelper.class, "isEmailInitial", false);
        setStatic(GoogleHelper.class, "emailAccount", "");
        setStatic(GoogleHelper.class, "inProcessing", false);
        setStatic(Billing.class, "extrCredit", 0);
        setStatic(Billing.class, "failedSyncAtempt", 0);
        // The credit counters are reset through Billing's own method rather than field by field.
        Billing.countsToMinusOne();
        setStatic(AmazonUtil.class, "syncManager", null);
        setStatic(IntroActivity.class, "isGoogleAccSelLunched", false);
        setStatic(IntroActivity.class, "selectedEmail", "");
        setStatic(AmazonUtil.class, "s3Client", null);
        ErrorLog.Clear();
        GlobalVariables.lastTimeSyncSucc = 0L;
        GlobalVariables.bGoogleAccSelectShow = false;
        GlobalVariables.needDestroyApk = false;
        GlobalVariables.timeStartDownloadSettingsMsec = 0;
        GlobalVariables.timeLastDownloadSettingsMsec = 0;
        AppcoinsBilling.setAnswerPaidForTest(false);
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();
        // From here on, the background part of each AsyncTask runs synchronously on the thread
        // that executes it. Its posted result still waits on the main looper until idle drains it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return app;
    }

    /**
     * Starts the stand-in server with its gateway where the app's gateway_url points and its OCR
     * service on a free port, which the app's OCR host setting (loc_ip0) then names. While another
     * run on this machine holds the gateway port, it waits for it.
     */
    static StandInServer startServer(StandInServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only the port is taken from gateway_url; a URL without an explicit port gives -1 here.
        int port = URI.create(app.getString(R.string.gateway_url)).getPort();
        // Retries every 200 ms for up to 180000 ms (three minutes), and only on BindException. Any
        // other failure of start propagates at once, and after the deadline the last BindException
        // is rethrown.
        long end = System.currentTimeMillis() + 180000;
        while (true) {
            try {
                server.start(port, 0, 0);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
        Crm.savePrefsByKey(app, "loc_ip0", "127.0.0.1:" + server.ocrPort());
        return server;
    }

    /** A Google account on the device. */
    static void addGoogleAccount(String email) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(email, "com.google"));
    }

    /** Runs what the main looper has queued (broadcasts, posted results). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until cond holds (work of background threads), running the main looper meanwhile. */
    static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // Polls every 20 ms for up to 20 s, idling the main looper between checks so that
        // callbacks posted by background threads can run. The condition is checked before the
        // first sleep, so one that already holds returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            idle();
        }
    }

    /** The text of one entry of a zip file. */
    static String zipEntry(java.io.File zip, String name) throws java.io.IOException {
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
            // getEntry returns null for a missing name and getInputStream then throws, so an
            // absent entry fails instead of giving empty text.
            return new String(z.getInputStream(z.getEntry(name)).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on c itself, not inherited ones.
        // setAccessible lets set write private fields, but a static final field still makes set
        // throw.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
