/*
 * Exercises the rules between the card screens and the gateway, each test on a fresh process with
 * a StandInServer holding two accounts. Tests sign in through CardSupport.connect, open the editor
 * from a vCard through editorForVcard and press Save through save. They then read toasts, dialogs,
 * the server's logged requests and saved records, and counters in prefs. tearDown stops whichever
 * server the test ended with; gatewayErrorIsShown replaces the field with a new one.
 */
package com.fenvidex.businesscardreader;

import static com.fenvidex.businesscardreader.CardSupport.setText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.appcoins.billing.AppcoinsBilling;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The rules under the card jobs: credits, Megaplan phones, the editor's checks, gateway errors. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardRulesTest {

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Both CRM types have the same user and password, so a test can connect to either one
        // without starting a new server.
        server = CardSupport.start(new StandInServer().account("vtigercrm", "ann", "secret")
                .account("megaplancrm", "ann", "secret"));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private EditBaseCrmActivity editorForVcard(String vcard) throws Exception {
        MainBaseCrmActivity main = Robolectric.buildActivity(MainBaseCrmActivity.class,
                CardSupport.vcardIntent(vcard)).setup().get();
        return CardSupport.openEditor(CardSupport.waitForEditor(main));
    }

    /**
     * Before idle runs, the save's posted result has not arrived, so nothing it shows could be
     * asserted yet.
     */
    private void save(EditBaseCrmActivity editor) {
        editor.findViewById(R.id.SaveBtn).performClick();
        AppTestSupport.idle();
    }

    @Test
    public void anImageUsesAFreeThenABoughtCreditAndAVcardNone() throws Exception {
        CardSupport.connect("Vtiger CRM", "https://crm.example", "ann", "secret", true);
        File image = CardSupport.cardImage("John Smith", "john@example.com");
        // the settings file offers one free recognition a day from 00:00
        File sets = new File(app.getFilesDir(), "sets.json");
        // The settings file is written and loaded before MainBaseCrmActivity is built, so the
        // screen starts with the offer in force.
        Utils.saveTxtDataToFile(app, sets.getPath(), "{\"ver\":1,\"offers\":{\"present\":{\"active\":true,\"time\":0,\"cnt\":1}}}");
        GoogleHelper.getInstance().saveJSetsFromAmazonFile(sets.getPath(), 0);
        MainBaseCrmActivity main = Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get();

        // a new user has no credit left, but today's free recognition goes through
        CardSupport.pickImage(main, image);
        CardSupport.waitForEditor(main);
        // After the day's single free recognition, getHalyavaCount reads 0.
        assertEquals(0, Utils.getHalyavaCount(app));
        // with none left the sync tells so and the image is not sent
        AppTestSupport.waitFor(() -> main.findViewById(R.id.recognizeBtn).isEnabled());
        CardSupport.pickImage(main, image);
        AppTestSupport.idle();
        AlertDialog noCredits = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.billing_next_bye_credits_used_msg), shadowOf(noCredits).getMessage().toString());
        // requests() logs each call by name, so counting the ocr:rcg entries shows that both picks
        // together sent one image.
        assertEquals(1, server.requests().stream().filter("ocr:rcg"::equals).count());
        noCredits.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        // The positive button of the no-credits dialog opens BillingActivity.
        assertEquals(BillingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        AppcoinsBilling.setAnswerPaidForTest(true);
        CardSupport.buyCredits();
        // A vCard shared as text with ACTION_SEND takes another way in than vcardIntent's file
        // opened with ACTION_VIEW, and it opens the editor as well.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/x-vcard")
                .putExtra(Intent.EXTRA_TEXT, CardFlowTest.VCARD);
        CardSupport.waitForEditor(Robolectric.buildActivity(MainBaseCrmActivity.class, send).setup().get());
        CardSupport.pickImage(main, image);
        CardSupport.waitForEditor(main);
        // the next recognition syncs first: 5 bought, the free image used none of them, the
        // second one a bought one, the vCard none
        CardSupport.pickImage(main, image);
        CardSupport.waitForEditor(main);
        // credits_left is formatted with 4, so the label must match the app's own string for that
        // count.
        assertEquals(app.getString(R.string.credits_left, 4), ((TextView) main.findViewById(R.id.creditsTV)).getText().toString());
    }

    @Test
    public void megaplanPhonesAreCheckedOneAtATime() throws Exception {
        // corectMegaplanPhone returns + followed by digits. A leading 8 becomes +7, as in "8 (495)
        // 123-45-67" to "+74951234567", and separators drop out. Too few digits or letters among
        // them give null.
        assertEquals("+74951234567", CardData.corectMegaplanPhone("8 (495) 123-45-67"));
        assertEquals("+15550102000", CardData.corectMegaplanPhone("+1 555.010.2000"));
        assertNull(CardData.corectMegaplanPhone("12-34-5"));
        assertNull(CardData.corectMegaplanPhone("555 CALL NOW"));

        CardSupport.connect("Megaplan", "https://crm.example", "ann", "secret", false);
        EditBaseCrmActivity editor = editorForVcard(CardFlowTest.VCARD);
        // Both phones are invalid, but the first toast names only Work. Once Work is fixed, the
        // next save stops at Mobile.
        setText(editor, R.id.Work, "call me");
        setText(editor, R.id.Mobile, "12-34");
        save(editor);
        assertEquals(app.getString(R.string.megaplan_phone_invalid, "call me"), ShadowToast.getTextOfLatestToast());
        setText(editor, R.id.Work, "8 (495) 123-45-67");
        save(editor);
        assertEquals(app.getString(R.string.megaplan_phone_invalid, "12-34"), ShadowToast.getTextOfLatestToast());
        // No record reaches the server while any phone is refused.
        assertTrue(server.savedRecords().isEmpty());

        // An empty phone is not checked, so clearing Mobile lets the save go through.
        setText(editor, R.id.Mobile, "");
        save(editor);
        assertEquals(1, server.savedRecords().size());
    }

    @Test
    public void editorWarnsWhenOfflineOrNoCrmIsSetUp() throws Exception {
        // A null password makes connect press Skip, so the connection exists but is not signed in.
        CardSupport.connect("Vtiger CRM", null, null, null, true);
        EditBaseCrmActivity editor = editorForVcard(CardFlowTest.VCARD);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // Without an active network, Save shows the no_internet dialog before checking the CRM.
        // The saved NetworkInfo is put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        save(editor);
        assertEquals(app.getString(R.string.no_internet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(cm).setActiveNetworkInfo(online);
        save(editor);
        // Once online again, the connection that is not signed in sends the user to the
        // connections screen with the Prefs extra set, and /save is never called.
        assertEquals(app.getString(R.string.crm_not_configured), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(MultiLogActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("Prefs", false));
        assertFalse(server.requests().contains("/save"));
    }

    @Test
    public void editorWithoutAnyConnectionLeadsToTheConnections() throws Exception {
        // No connection row exists at all, unlike the skipped one above. The editor still gives
        // the same toast and redirect, and no sign-in is tried.
        Robolectric.buildActivity(MultiLogActivity.class).setup().pause().stop().destroy(); // left without adding one
        EditBaseCrmActivity editor = editorForVcard(CardFlowTest.VCARD);
        save(editor);

        assertEquals(app.getString(R.string.crm_not_configured), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(MultiLogActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("Prefs", false));
        assertFalse(server.requests().contains("/login"));
    }

    @Test
    public void gatewayErrorIsShown() throws Exception {
        CardSupport.connect("Vtiger CRM", "https://crm.example", "ann", "secret", true);
        // the CRM forgot the session and the account's password changed
        server.stop();
        // startServer binds the gateway port again and rewrites loc_ip0. Assigning the field lets
        // tearDown stop the new server.
        server = AppTestSupport.startServer(new StandInServer().account("vtigercrm", "ann", "changed"));
        EditBaseCrmActivity editor = editorForVcard(CardFlowTest.VCARD);
        save(editor);

        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message begins with card_save_error and carries the gateway's error description. The
        // editor stays open and countsuccsaved stays 0.
        assertTrue(shown, shown.startsWith(app.getString(R.string.card_save_error)));
        assertTrue(shown, shown.contains("Wrong user name or password"));
        assertFalse(editor.isFinishing());
        assertEquals(0, Crm.getIntPrefsByKey(app, "countsuccsaved"));
    }
}
