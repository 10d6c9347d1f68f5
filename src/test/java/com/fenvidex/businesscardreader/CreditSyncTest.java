/*
 * Robolectric tests of credit counting. Each test starts the app through CreditSupport and drives
 * recognitions, syncs and pack purchases. It then checks the credits label, toasts and dialogs,
 * the synced Dataset's "total" and "used" fields, and the counters kept in the "Prefs"
 * SharedPreferences. CreditSupport owns reading, changing and pushing the server Dataset, and a
 * change put on it takes effect only after CreditSupport.synchronize. tearDown switches
 * AppcoinsBilling back to unpaid answers, so a paid answer set in one test cannot make a purchase
 * succeed in the next.
 */
package com.fenvidex.businesscardreader;

import static com.fenvidex.businesscardreader.CreditSupport.EMAIL;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.appcoins.billing.AppcoinsBilling;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Billing.sync through the Cognito stand-in (first launch, later syncs, the PRECALC_OP letters,
 * failures, conflicts) and buying on BillingActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditSyncTest {

    /**
     * Replaced before every test by the application CreditSupport.start returns.
     */
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = CreditSupport.start();
        // Mode 0 is private access; this is the file whose keys the asserts read, such as
        // recognizeIterationTotal and the per-account recognizeBuyCount + EMAIL.
        prefs = app.getSharedPreferences("Prefs", 0);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the paid flag set by the purchase tests is always
        // cleared.
        AppcoinsBilling.setAnswerPaidForTest(false);
    }

    @Test
    public void firstLaunchGivesThirtyOneOfThirtyOneAndLaterSyncsReadTheServer() throws Exception {
        MainBaseCrmActivity main = CreditSupport.main();
        // On a fresh install the first recognition uses up the whole first-launch allowance, so
        // the label reads 0 and the "credits used" dialog is shown, and the server holds 31 of 31.
        CreditSupport.tapRecognize(main);
        assertEquals("Credits left: 0", CreditSupport.text(main, R.id.creditsTV));
        assertEquals(app.getString(R.string.billing_next_bye_credits_used_msg),
                CreditSupport.message(ShadowAlertDialog.getLatestAlertDialog()));
        Dataset server = CreditSupport.server();
        assertEquals("31", server.get("total"));
        assertEquals("31", server.get("used"));

        // the account buys 100 on another phone; a later sync here, in a new app process, reads it
        server.put("total", "131");
        // The total is pushed before the new process starts, so the sync there finds 131 on the
        // server.
        CreditSupport.synchronize(server);
        AppTestSupport.newProcess();
        // sync returns Boolean.TRUE on success, and the label shows total minus used: 131 - 31 =
        // 100.
        assertEquals(Boolean.TRUE, CreditSupport.sync(CreditSupport.main()));
        assertEquals("Credits left: 100", CreditSupport.credits());
        assertEquals("131", CreditSupport.server().get("total"));
    }

    @Test
    public void oldCountersAndWhatEachLetterAddsAndClears() throws Exception {
        // Old-version counters with total 40 and used 5 are written before the first sync can take
        // them over.
        CreditSupport.oldVersionCounters(40, 5);
        MainBaseCrmActivity main = CreditSupport.main();
        assertEquals(Boolean.TRUE, CreditSupport.sync(main));
        // F: the old counters are taken over once and then zeroed
        Dataset server = CreditSupport.server();
        assertEquals("40", server.get("total"));
        assertEquals("5", server.get("used"));
        assertEquals("active", server.get("type"));
        // The -1 default tells a zeroed key apart from a missing one, so this proves the counters
        // were reset and not just absent.
        assertEquals(0, prefs.getLong("recognizeIterationTotal", -1));
        assertEquals(0, prefs.getLong("recognizeIterationCount", -1));
        // A second sync must not take the old counters over again: total stays 40 instead of
        // growing to 80.
        CreditSupport.sync(main);
        assertEquals("40", CreditSupport.server().get("total"));

        // R: recognitions are added to used at the next sync, and only once
        main.ShowEditActivity("Ann", MainBaseActivity.RecognitionResultType.TEXT, false, null);
        main.ShowEditActivity("Bob", MainBaseActivity.RecognitionResultType.TEXT, false, null);
        // Each opened edit screen counts one recognition under the per-account key, so two give 2.
        assertEquals(2, prefs.getInt("recognizeIterationAdd" + EMAIL, 0));
        CreditSupport.sync(main);
        CreditSupport.sync(main);
        // 5 used plus 2 recognitions gives 7; running two syncs proves the 2 is added once and the
        // counter is then set to 0.
        assertEquals("7", CreditSupport.server().get("used"));
        assertEquals(0, prefs.getInt("recognizeIterationAdd" + EMAIL, -1));

        // B: a bought pack is added to total at the sync after the purchase, and only once
        AppcoinsBilling.setAnswerPaidForTest(true);
        // List position 4 is the 5-credit pack, as the pack list in the last test shows.
        CreditSupport.buyPack(4);
        CreditSupport.sync(main);
        server = CreditSupport.server();
        // 40 + 5 = 45, and total_buy records the 5 credits bought.
        assertEquals("45", server.get("total"));
        assertEquals("5", server.get("total_buy"));
    }

    @Test
    public void failureIsTriedAgainThreeTimesThenAConflictTakesTheServersValues() throws Exception {
        // the sync server cannot store the data set: its cloud folder is not a folder
        File cloud = new File(app.getFilesDir(), "cognito-cloud");
        // A zero-byte file sits where the sync store needs a folder, so every write of the data
        // set fails.
        Files.write(cloud.toPath(), new byte[0]);
        MainBaseCrmActivity main = CreditSupport.main();
        CreditSupport.tapRecognize(main);
        // The sync retries and reports three attempts in one toast, shows no dialog and leaves the
        // credits label hidden.
        assertEquals("Failure (attempts = 3)", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(main.findViewById(R.id.creditsTV).isShown());

        // a pack paid for now stays saved on the phone; its stored count is then altered
        AppcoinsBilling.setAnswerPaidForTest(true);
        CreditSupport.buyPack(4);
        // The purchase is paid but cannot sync, so the sync-error toast shows and the count stays
        // in prefs under recognizeBuyCount + EMAIL.
        assertEquals(app.getString(R.string.billing_sync_error), ShadowToast.getTextOfLatestToast());
        String bought = prefs.getString("recognizeBuyCount" + EMAIL, "");
        // The last character is swapped between "0" and "1", so the stored string always changes,
        // whatever it ended with.
        String last = bought.endsWith("0") ? "1" : "0";
        prefs.edit().putString("recognizeBuyCount" + EMAIL, bought.substring(0, bought.length() - 1) + last).commit();

        // meanwhile the account got 100 credits (40 used) on another phone; the server is back
        assertTrue(cloud.delete());
        Dataset server = CreditSupport.server();
        server.put("total", "100");
        server.put("used", "40");
        CreditSupport.synchronize(server);
        // this phone's unsent first-launch values (31 of 31) conflict and the server's are
        // taken; the altered count is dropped
        assertEquals(Boolean.TRUE, CreditSupport.sync(main));
        // The server's values win: 100 - 40 = 60, and the changed pack count adds nothing.
        assertEquals("Credits left: 60", CreditSupport.credits());
        server = CreditSupport.server();
        assertEquals("100", server.get("total"));
        assertEquals("40", server.get("used"));
    }

    /**
     * Joins each item's string with a trailing ';', so an empty list gives "" and five packs give
     * five entries.
     */
    private static String items(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) sb.append(list.getItemAtPosition(i)).append(';');
        return sb.toString();
    }

    @Test
    public void packsUnpaidAddsNothingPaidIsUploadedAndSynced() throws Exception {
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
        ListView packs = billing.findViewById(R.id.billingList);
        // Position 4, the last entry, is the 5-credit pack clicked below.
        assertEquals("100 credits;200 credits;500 credits;1000 credits;5 credits;", items(packs));

        // AppcoinsBilling answers unpaid here, so the purchase adds no credits, stores no count
        // and creates no purchases folder.
        packs.performItemClick(null, 4, 4);
        AppTestSupport.idle();
        assertEquals(app.getString(R.string.billing_not_paid), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.billing_credits_unknown), CreditSupport.text(billing, R.id.billingCredits));
        assertEquals("", prefs.getString("recognizeBuyCount" + EMAIL, ""));
        // The upload target is a purchases folder under s3/ and the bucket name in the app's files
        // directory.
        File purchases = new File(app.getFilesDir(), "s3/" + GlobalVariables.bucketName + "/purchases");
        assertFalse(purchases.exists());

        AppcoinsBilling.setAnswerPaidForTest(true);
        packs.performItemClick(null, 4, 4);
        AppTestSupport.idle();
        assertEquals(app.getString(R.string.billing_buy_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Credits left: 5", CreditSupport.text(billing, R.id.billingCredits));
        Dataset server = CreditSupport.server();
        // A fresh install's 31 plus the 5 bought gives 36, and last_buy records the 5.
        assertEquals("36", server.get("total"));
        assertEquals("5", server.get("last_buy"));

        File[] uploaded = purchases.listFiles();
        assertEquals(1, uploaded.length);
        assertTrue(uploaded[0].getName().endsWith("_multicrm_ann_example_com.txt"));
        // The uploaded text carries the pack size and the us-east-1: prefix.
        assertTrue(new String(Files.readAllBytes(uploaded[0].toPath())).contains(" 5 (158) us-east-1:"));
        // once uploaded, the phone's copy and its record are gone
        assertEquals("", prefs.getString("purchase_file_name", null));
        assertEquals(0, new File(Utils.createDirectoriesIfNeeded()).list().length);

        // a corporate account (nothing in this edition sets the flag) sees the corporate packs
        Crm.savePrefsByKey(app, "corporate_user", true);
        // The pack list is built when the activity is set up, so a new activity is needed to see
        // the flag.
        billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
        assertEquals("1000 credits;2500 credits;5000 credits;8000 credits;", items(billing.findViewById(R.id.billingList)));
    }
}
