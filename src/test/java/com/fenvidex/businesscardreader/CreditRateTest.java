package com.fenvidex.businesscardreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The rate dialog that the card editor shows after saved cards (Billing.chechRateRecognizeIterration). */
@RunWith(RobolectricTestRunner.class)
public class CreditRateTest {

    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = CreditSupport.start();
        server = AppTestSupport.startServer(new StandInServer().account("vtigercrm", "ann", "secret"));
        // a Vtiger connection, added and signed in on the connections screen
        MultiLogActivity multi = Robolectric.buildActivity(MultiLogActivity.class,
                new Intent(app, MultiLogActivity.class).putExtra("Prefs", true)).setup().get();
        multi.onAddClick(null);
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // Picks Vtiger CRM by its place in the dialog's list and confirms; the connections screen
        // then starts the sign-in screen, which is built from that intent.
        shadowOf(pick).clickOnItem(Arrays.asList(shadowOf(pick).getItems()).indexOf("Vtiger CRM"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        IntroActivity2Crm signIn = Robolectric.buildActivity(IntroActivity2Crm.class, shadowOf(multi).getNextStartedActivity()).setup().get();
        ((EditText) signIn.findViewById(R.id.crmUrl)).setText("https://crm.example");
        ((EditText) signIn.findViewById(R.id.crmUserName)).setText("ann");
        ((EditText) signIn.findViewById(R.id.crmPassword)).setText("secret");
        signIn.findViewById(R.id.ConnectBtn).performClick();
        // Lets the sign-in finish before any test saves a card.
        AppTestSupport.idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Saves the n-th card in the editor; the rate dialog it shows, or null. */
    private AlertDialog saveCard(int n) {
        // Cleared so the latest dialog can only come from this save.
        ShadowAlertDialog.reset();
        EditBaseCrmActivity editor = Robolectric.buildActivity(EditBaseCrmActivity.class,
                new Intent(app, EditBaseCrmActivity.class).putExtra("CARD_TEXT", "John Smith" + n + "\njohn@example.com")).setup().get();
        editor.findViewById(R.id.SaveBtn).performClick();
        AppTestSupport.idle();
        assertEquals(n, server.savedRecords().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The editor finishes exactly when no dialog is shown; a rate dialog keeps it open.
        assertEquals(dialog == null, editor.isFinishing());
        return dialog;
    }

    @Test
    public void thirdSavedCardAsksForARatingAndYesOpensTheStorePage() {
        assertNull(saveCard(1));
        assertNull(saveCard(2));
        AlertDialog rate = saveCard(3);
        assertEquals(app.getString(R.string.billing_rate_title), shadowOf(rate).getTitle());
        assertEquals(app.getString(R.string.billing_rate_msg), CreditSupport.message(rate));
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Yes opens the market page of the app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // After Yes, ten more saves, the thirteenth included, ask nothing.
        for (int n = 4; n <= 13; n++) assertNull(saveCard(n));
    }

    @Test
    public void laterAsksAgainAtThirteenAndNoStopsAsking() throws Exception {
        AlertDialog rate = null;
        for (int n = 1; n <= 3; n++) rate = saveCard(n);
        rate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppTestSupport.idle();
        // the answer outlives the app's process
        AppTestSupport.newProcess();
        for (int n = 4; n <= 12; n++) assertNull(saveCard(n));
        // Later brings the question back on the thirteenth card, ten saves after the third.
        rate = saveCard(13);
        assertNotNull(rate);
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        for (int n = 14; n <= 23; n++) assertNull(saveCard(n));
        // No leaves no store page started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
