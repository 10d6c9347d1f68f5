/*
 * Helpers shared by the credit tests. start chooses a Google account, marks the intro as seen and
 * starts a new process; reinstall first wipes the Prefs settings and the cognito-local and
 * cognito-cloud directories, so every credit test begins from one of these two. The screen helpers
 * build a fresh activity per call and run AppTestSupport.idle before returning. server() reads the
 * synced data set as a second phone of the same account sees it.
 */
package com.fenvidex.businesscardreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.fenvidex.businesscardreader.billing.Billing;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.LinkOption;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps shared by the credit tests: the signed-in app, screens, syncs, the sync server's side. */
final class CreditSupport {
    static final String EMAIL = "ann@example.com";

    private CreditSupport() {
    }

    /** The app started with a Google account chosen, as after the intro. */
    static Application start() throws Exception {
        AppTestSupport.addGoogleAccount(EMAIL);
        Application app = RuntimeEnvironment.getApplication();
        GoogleHelper.saveSelectedItemGoogleAccDlg(app, EMAIL);
        Crm.savePrefsByKey(app, "IntroViewShowed", true);
        // Settings are written first and the new process started last, so the app starts with the
        // account chosen and the intro already shown.
        return AppTestSupport.newProcess();
    }

    /** A new install on a new device: no app data, no data set on the sync server. */
    static Application reinstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes at once, so the following start sees empty settings.
        app.getSharedPreferences("Prefs", 0).edit().clear().commit();
        for (String dir : new String[]{"cognito-local", "cognito-cloud"}) {
            // listFiles gives null when the directory does not exist, which counts as nothing to
            // delete.
            File[] files = new File(app.getFilesDir(), dir).listFiles();
            for (File f : files == null ? new File[0] : files) f.delete();
        }
        // Dropped so a dialog from an earlier case is not taken as the latest.
        ShadowAlertDialog.reset();
        return start();
    }

    /** The credit counters as a version without Cognito sync left them. */
    static void oldVersionCounters(long total, long used) {
        // Written straight into Prefs under recognizeIterationTotal and recognizeIterationCount.
        RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", 0).edit()
                .putLong("recognizeIterationTotal", total).putLong("recognizeIterationCount", used).commit();
    }

    static MainBaseCrmActivity main() {
        return Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get();
    }

    static String credits() {
        return text(Robolectric.buildActivity(BillingActivity.class).setup().get(), R.id.billingCredits);
    }

    /** The user taps a pack on the packs screen. */
    static void buyPack(int position) {
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
        ((ListView) billing.findViewById(R.id.billingList)).performItemClick(null, position, position);
        AppTestSupport.idle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Billing.sync from a screen; the listener's answer or null. */
    static Boolean sync(Activity screen) {
        // A one-element array because the listener cannot assign a local; it stays null when no
        // answer came before idle returned.
        final Boolean[] result = {null};
        Billing.getBillingPtr().sync(screen, new Billing.GetResultSyncListener() {
            public void isSyncSucc(boolean ok) { result[0] = ok; }
            public void needResync() { }
        });
        AppTestSupport.idle();
        return result[0];
    }

    /** The user taps Recognize and picks an image. */
    static void tapRecognize(MainBaseCrmActivity main) throws Exception {
        main.findViewById(R.id.recognizeBtn).performClick();
        // The picker intent the tap started is answered with a three-byte file in the cache dir as
        // the chosen image.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        File image = new File(main.getCacheDir(), "card.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        AppTestSupport.idle();
    }

    /** The sync server's side: the data set as a second phone of the account sees it. */
    static Dataset server() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final File phone2 = new File(app.getCacheDir(), "phone2");
        File cloud = new File(app.getFilesDir(), "cognito-cloud");
        cloud.mkdirs();
        File link = new File(phone2, "cognito-cloud");
        // The link from phone2/cognito-cloud to the app's own cognito-cloud is made once;
        // NOFOLLOW_LINKS makes the check see the link itself, so later calls reuse it.
        if (!Files.exists(link.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            phone2.mkdirs();
            Files.createSymbolicLink(link.toPath(), cloud.toPath());
        }
        // A context that differs from the app only in its files dir, phone2, where cognito-cloud
        // is the app's own directory through the link.
        Dataset ds = new CognitoSyncManager(new ContextWrapper(app) {
            @Override
            public File getFilesDir() { return phone2; }
        }).openOrCreateDataset("multicrm");
        // Synchronized before it is returned, so the values read include what the server holds.
        synchronize(ds);
        return ds;
    }

    /** Synchronizes the second phone's data set; anything but onSuccess fails. */
    static void synchronize(Dataset ds) {
        ds.synchronize((Dataset.SyncCallback) Proxy.newProxyInstance(Dataset.class.getClassLoader(),
                new Class<?>[]{Dataset.SyncCallback.class}, (proxy, m, args) -> {
                    // Any other callback fails the test with that method's name.
                    if (!m.getName().equals("onSuccess")) throw new AssertionError(m.getName());
                    return null;
                }));
    }
}
