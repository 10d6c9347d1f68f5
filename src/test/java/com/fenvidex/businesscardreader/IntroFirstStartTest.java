/*
 * Walks through the app's first start. The launcher MainBaseCrmActivity sends a new install to
 * IntroActivity. The intro asks for GDPR consent, warns that the camera lacks autofocus, requests
 * permissions, lists the device's Google accounts, and registers the chosen account with the OCR
 * server before it starts MultiLogActivity. AppTestSupport.newProcess is also called within a test
 * to start the app again while its stored preferences stay. The reopened-app test shows this by
 * reaching no intro. The helpers run in order: toPermissions, then answerPermissions, with
 * toAccountDialog joining the two. radio and click act on the latest AlertDialog.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.appcoins.billing.AppcoinsBilling;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The first start: the intro, the Google account and the registration with the OCR server. */
@RunWith(RobolectricTestRunner.class)
public class IntroFirstStartTest {

    /**
     * The only account, or the first one added. Tests that add a second account pick that one with
     * radio index 1.
     */
    private static final String EMAIL = "ann@example.com";

    /**
     * Set only by tests that need the registration endpoint, which is why tearDown checks it for
     * null.
     */
    private StandInServer server;
    private Application app;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void freshInstallReachesTheConnections() throws Exception {
        AppTestSupport.addGoogleAccount(EMAIL);
        app = AppTestSupport.newProcess();
        server = AppTestSupport.startServer(new StandInServer());

        // The launcher starts IntroActivity, and its intent is passed on to buildActivity so the
        // intro gets the same extras.
        MainBaseCrmActivity main = Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<IntroActivity> c = Robolectric.buildActivity(IntroActivity.class, next).setup();
        IntroActivity intro = c.get();
        assertEquals(app.getString(R.string.gdpr_message), shadowOf(latest()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        // Accepting stores 2 under gdprey. toPermissions checks for this same value to skip the
        // dialog on later starts.
        assertEquals(2, Crm.getIntPrefsByKey(app, "gdprey"));

        intro.findViewById(R.id.NextBtn).performClick();
        // no autofocus: the warning first, its OK asks for the permissions
        assertEquals(app.getString(R.string.dlg_msg_camera_without_autofocus), shadowOf(latest()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        // null denies nothing. With every permission granted, first_lunch becomes "+", while a
        // READ_CONTACTS denial leaves it empty.
        answerPermissions(c, null);
        assertEquals("+", Crm.getPrefsByKey(app, "first_lunch"));

        // A single account is listed as the first radio button, and Neutral confirms it.
        assertEquals(EMAIL, radio(0).getText().toString());
        click(DialogInterface.BUTTON_NEUTRAL);
        // Registration runs off the main thread, so the test polls until the intro has started its
        // next screen instead of asserting at once.
        waitForNextScreen(intro);
        // a new user: billing=0 from the server, so Billing's sync ran and stored the credits
        assertEquals(Integer.valueOf(0), server.registeredUsers().get(EMAIL));
        // The total read through syncedTotal shows that the sync ran. The test with billing 5
        // finds no total.
        assertEquals("31", syncedTotal());
        assertEquals(EMAIL, GoogleHelper.getEmailAccount());
        Intent conn = shadowOf(intro).getNextStartedActivity();
        assertEquals(MultiLogActivity.class.getName(), conn.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // the connections screen ends the intro: the launcher no longer opens it
        Robolectric.buildActivity(MultiLogActivity.class, conn).setup();
        // Opening MultiLogActivity is the step that ends the intro, so a launcher built now must
        // not send the user back to IntroActivity.
        main = Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get();
        Intent again = shadowOf(main).getNextStartedActivity();
        // A null intent also passes, because the launcher may start no screen at all.
        assertTrue(again == null || !IntroActivity.class.getName().equals(again.getComponent().getClassName()));
    }

    @Test
    public void gdprDialogShowsOnEachStartUntilAccepted() throws Exception {
        app = AppTestSupport.newProcess();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Declining finishes the intro and sets GlobalVariables.needDestroyApk without storing
        // consent, so the next start shows the dialog again.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(intro.isFinishing());
        assertTrue(GlobalVariables.needDestroyApk);

        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        AlertDialog gdpr = latest();
        assertTrue(gdpr.isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(intro.isFinishing());

        // After acceptance, a third start shows no new dialog: the latest AlertDialog is still the
        // one already accepted.
        Robolectric.buildActivity(IntroActivity.class).setup();
        assertEquals(gdpr, latest());
    }

    @Test
    public void deadServerIsSkippedAndNoneLeftRunsTheOldInitialisation() throws Exception {
        AppTestSupport.addGoogleAccount(EMAIL);
        AppTestSupport.addGoogleAccount("bob@example.com");
        app = AppTestSupport.newProcess();
        // The server knows the second account with billing 5. loc_ip0 points at a port with no
        // listener, so registration has to move on to loc_ip1.
        server = AppTestSupport.startServer(new StandInServer().user("bob@example.com", 5));
        Crm.savePrefsByKey(app, "loc_ip0", "127.0.0.1:" + closedPort());
        Crm.savePrefsByKey(app, "loc_ip1", "127.0.0.1:" + server.ocrPort());

        // two accounts: the second one chosen, kept, and registered at the second server
        IntroActivity intro = toAccountDialog();
        // Checking the radio button alone already stores google_acc_item, before any button is
        // pressed.
        radio(1).setChecked(true);
        assertEquals("bob@example.com", Crm.getPrefsByKey(app, "google_acc_item"));
        click(DialogInterface.BUTTON_NEUTRAL);
        waitForNextScreen(intro);
        assertEquals(Integer.valueOf(5), server.registeredUsers().get("bob@example.com"));
        // billing 5: the helper is initialised at once, no sync
        assertEquals("bob@example.com", GoogleHelper.getEmailAccount());
        // No total in the data set shows that the sync was skipped for billing 5.
        assertNull(syncedTotal());
        assertEquals(MultiLogActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        // no server answers: the old initialisation (sync) and the connections anyway
        app = AppTestSupport.newProcess();
        // After the restart loc_ip1 also points at a closed port, and loc_ip0 is still closed, so
        // no server answers.
        Crm.savePrefsByKey(app, "loc_ip1", "127.0.0.1:" + closedPort());
        intro = toAccountDialog();
        // No radio button is touched, so the first account, EMAIL, is the one taken.
        click(DialogInterface.BUTTON_NEUTRAL);
        waitForNextScreen(intro);
        assertEquals("31", syncedTotal());
        assertEquals(EMAIL, GoogleHelper.getEmailAccount());
        assertEquals(MultiLogActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // Still only the registration from the first half, so the second run never reached the
        // server.
        assertEquals(1, server.registeredUsers().size());
    }

    @Test
    public void reopenedAppUsesTheChosenAccountAndBuys() throws Exception {
        AppTestSupport.addGoogleAccount(EMAIL);
        AppTestSupport.addGoogleAccount("bob@example.com");
        app = AppTestSupport.newProcess();
        server = AppTestSupport.startServer(new StandInServer());
        // The second account is registered and MultiLogActivity is opened, which ends the intro
        // before the app is started again.
        IntroActivity intro = toAccountDialog();
        radio(1).setChecked(true);
        click(DialogInterface.BUTTON_NEUTRAL);
        waitForNextScreen(intro);
        Robolectric.buildActivity(MultiLogActivity.class, shadowOf(intro).getNextStartedActivity()).setup();

        // the app closed and opened again: no intro, the chosen account, a paid pack is credited
        app = AppTestSupport.newProcess();
        // After the restart the launcher starts nothing, and GoogleHelper has the stored second
        // account.
        assertNull(shadowOf(Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get()).getNextStartedActivity());
        assertEquals("bob@example.com", GoogleHelper.getEmailAccount());
        // setAnswerPaidForTest makes the purchase answer as paid. buyPack(4) then shows the
        // success toast, the synced total becomes 36, and the credits text reads 5.
        AppcoinsBilling.setAnswerPaidForTest(true);
        CreditSupport.buyPack(4);
        assertEquals(app.getString(R.string.billing_buy_success), ShadowToast.getTextOfLatestToast());
        assertEquals("36", syncedTotal());
        assertEquals("Credits left: 5", CreditSupport.credits());
        // the accounts since removed from the device: the chosen one is no longer valid
        shadowOf(android.accounts.AccountManager.get(app)).removeAllAccounts();
        // All device accounts are gone, so initialising with the stored address no longer gives a
        // valid account.
        GoogleHelper.getInstance().initialGoogleHelper("bob@example.com");
        assertFalse(GoogleHelper.getInstance().isValidEmailAccount("bob@example.com", false));
    }

    @Test
    public void serverErrorStopsWithItsTextAndCode013RunsTheOldInitialisation() throws Exception {
        AppTestSupport.addGoogleAccount(EMAIL);
        app = AppTestSupport.newProcess();
        // refusedUser makes the server refuse EMAIL with this text, which the app shows as a
        // toast.
        server = AppTestSupport.startServer(new StandInServer().refusedUser(EMAIL, "Registration is closed"));
        IntroActivity intro = toAccountDialog();
        click(DialogInterface.BUTTON_NEUTRAL);
        // The toast is the only sign that the background call has ended, so the test waits for it.
        AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Registration is closed", ShadowToast.getTextOfLatestToast());
        // A refusal leaves the intro open, starts no screen and runs no sync.
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertFalse(intro.isFinishing());
        assertNull(syncedTotal());

        // The same refusal with the code 013 takes the old initialisation instead: a sync, then
        // the connections screen, with nobody registered.
        server.refusedUser(EMAIL, "013");
        app = AppTestSupport.newProcess();
        intro = toAccountDialog();
        click(DialogInterface.BUTTON_NEUTRAL);
        waitForNextScreen(intro);
        assertEquals("31", syncedTotal());
        assertEquals(MultiLogActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.registeredUsers().isEmpty());
    }

    @Test
    public void readContactsDeniedEndsTheIntroOtherDenialsDoNot() throws Exception {
        AppTestSupport.addGoogleAccount(EMAIL);
        app = AppTestSupport.newProcess();
        ActivityController<MainBaseCrmActivity> main = Robolectric.buildActivity(MainBaseCrmActivity.class).setup();
        // The launcher's intent is handed to the intro. The launcher is then paused and stopped,
        // as it would be when the intro covers it.
        ActivityController<IntroActivity> c = toPermissions(shadowOf(main.get()).getNextStartedActivity());
        main.pause().stop();
        // The READ_CONTACTS denial shows permissionDenied with the permission's name, finishes the
        // intro and leaves first_lunch empty.
        answerPermissions(c, Manifest.permission.READ_CONTACTS);
        String denied = app.getString(R.string.permissionDenied, Manifest.permission.READ_CONTACTS);
        assertEquals(denied, ShadowToast.getTextOfLatestToast());
        assertTrue(c.get().isFinishing());
        assertEquals("", Crm.getPrefsByKey(app, "first_lunch"));
        // back at the launcher: the app closes
        main.restart();
        // Restarting the stopped launcher after the intro has ended makes the launcher finish as
        // well.
        assertTrue(main.get().isFinishing());

        app = AppTestSupport.newProcess();
        c = toPermissions(null);
        // A denied CAMERA permission is tolerated. The intro goes on to the account dialog, and
        // its Neutral button is shown because an account exists.
        answerPermissions(c, Manifest.permission.CAMERA);
        assertFalse(c.get().isFinishing());
        assertEquals("+", Crm.getPrefsByKey(app, "first_lunch"));
        assertTrue(latest().getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
    }

    @Test
    public void accountDialogOffersAddingOneAndCancelEndsTheIntro() throws Exception {
        app = AppTestSupport.newProcess();
        server = AppTestSupport.startServer(new StandInServer());
        ActivityController<IntroActivity> c = toPermissions(null);
        answerPermissions(c, null);
        // no account: only "new account" and "cancel"
        assertEquals(app.getString(R.string.dlg_msg_create_google_acc), shadowOf(latest()).getMessage());
        // With no account on the device, the dialog offers to create one and hides the Neutral
        // (select) button.
        assertFalse(latest().getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        // Positive opens the system Add Account settings and shows the add_google_account hint.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(c.get()).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.add_google_account), ShadowToast.getTextOfLatestToast());

        // back from the settings with an account: the dialog again, now to select it
        AppTestSupport.addGoogleAccount(EMAIL);
        // stop and then restart runs onStart, which shows the account dialog again now that an
        // account exists.
        c.pause().stop().restart().resume().postResume(); // restart runs onStart
        assertEquals(EMAIL, radio(0).getText().toString());
        click(DialogInterface.BUTTON_NEUTRAL);
        waitForNextScreen(c.get());
        assertEquals(Integer.valueOf(0), server.registeredUsers().get(EMAIL));
        assertEquals(EMAIL, GoogleHelper.getEmailAccount());
        assertEquals(MultiLogActivity.class.getName(),
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());

        // one account is not taken at once in this edition (offerAddGoogleAcc): Cancel ends the intro
        app = AppTestSupport.newProcess();
        // After another restart, the intro again reaches the account dialog with the same single
        // account listed.
        IntroActivity intro = toAccountDialog();
        assertEquals(EMAIL, radio(0).getText().toString());
        // Even with one account, Cancel finishes the intro, flags needDestroyApk and starts
        // nothing.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(intro.isFinishing());
        assertTrue(GlobalVariables.needDestroyApk);
        assertNull(shadowOf(intro).getNextStartedActivity());
        // Over both runs, only one ocr:anu request reached the server, so the cancelled run sent
        // none.
        assertEquals(1, server.requests().stream().filter("ocr:anu"::equals).count());
    }

    /** The intro up to the permission request: GDPR accepted (if asked), Next, camera warning OK. */
    private ActivityController<IntroActivity> toPermissions(Intent intent) {
        ActivityController<IntroActivity> c = Robolectric.buildActivity(IntroActivity.class, intent).setup();
        // The GDPR dialog is clicked only while gdprey is not 2, because after acceptance the
        // intro does not show it.
        if (Crm.getIntPrefsByKey(app, "gdprey") != 2) click(DialogInterface.BUTTON_POSITIVE);
        c.get().findViewById(R.id.NextBtn).performClick();
        // This Positive click answers the camera warning, whose OK asks for the permissions.
        click(DialogInterface.BUTTON_POSITIVE);
        return c;
    }

    /** The intro up to the account dialog. */
    private IntroActivity toAccountDialog() {
        ActivityController<IntroActivity> c = toPermissions(null);
        // The permission request is answered, granting everything, only when one was made.
        if (shadowOf(c.get()).getLastRequestedPermission() != null) answerPermissions(c, null);
        return c.get();
    }

    /** The system's answer (all granted but deny): the prompt pauses the screen, the result, resume. */
    private void answerPermissions(ActivityController<IntroActivity> c, String deny) {
        ShadowActivity.PermissionsRequest req = shadowOf(c.get()).getLastRequestedPermission();
        // READ_CONTACTS must be the first permission requested. The system prompt itself shows up
        // as a started ACTION_REQUEST_PERMISSIONS activity.
        assertEquals(Manifest.permission.READ_CONTACTS, req.requestedPermissions[0]);
        // the prompt
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(c.get()).getNextStartedActivity().getAction());
        // The results start as zeros, which equal PERMISSION_GRANTED, so only the denied entry
        // needs setting. Granted permissions are also granted on the app's shadow, so later
        // permission checks agree with the result.
        int[] results = new int[req.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (req.requestedPermissions[i].equals(deny)) results[i] = PackageManager.PERMISSION_DENIED;
            else shadowOf(app).grantPermissions(req.requestedPermissions[i]);
        }
        // The activity is paused before the result is delivered and resumed after it, as when the
        // prompt covers the screen. idle then runs whatever the result posted.
        c.pause();
        c.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        c.resume().postResume();
        AppTestSupport.idle();
    }

    private static void waitForNextScreen(IntroActivity intro) throws InterruptedException {
        AppTestSupport.waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
    }

    /** The credit total that Billing's sync stored in the user's data set. */
    private String syncedTotal() {
        // The data set is named after the CRM type stored in the settings. A null total means no
        // sync wrote one.
        return new CognitoSyncManager(app).openOrCreateDataset(Crm.getTypeCrmFromSet(app)).get("total");
    }

    private static int closedPort() throws Exception {
        // Binding port 0 gets a free port, and closing it at once leaves an address that refuses
        // connections.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static RadioButton radio(int i) {
        // rg_acc holds one radio button per device account in the order they were added, so index
        // 0 is the first account.
        return (RadioButton) ((RadioGroup) latest().findViewById(R.id.rg_acc)).getChildAt(i);
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        // idle runs the work the click posted before the test checks the outcome.
        latest().getButton(button).performClick();
        AppTestSupport.idle();
    }
}
