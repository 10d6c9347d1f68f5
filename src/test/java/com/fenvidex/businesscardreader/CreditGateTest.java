package com.fenvidex.businesscardreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The recognition gate (Billing.isCanRecognize) as the main screen's Recognize reaches it. */
@RunWith(RobolectricTestRunner.class)
public class CreditGateTest {

    private Application app;
    private StandInServer ocr;

    @Before
    public void setUp() throws Exception {
        app = CreditSupport.start();
        ocr = new StandInServer().start(0, 0, 0);
        pointAtOcr();
    }

    @After
    public void tearDown() {
        ocr.stop();
    }

    /** The OCR hosts setting names the stand-in's OCR service (a new install starts without it). */
    private void pointAtOcr() {
        Crm.savePrefsByKey(app, "loc_ip0", "127.0.0.1:" + ocr.ocrPort());
    }

    @Test
    public void addOneRecognitionLetsTheNextOneThrough() throws Exception {
        // Ten of ten recognitions used, so the tap stops at the add-one dialog, whose message
        // carries the 10.
        CreditSupport.oldVersionCounters(10, 10);
        MainBaseCrmActivity main = CreditSupport.main();
        CreditSupport.tapRecognize(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.billing_add_one_recognition_msg, 10), CreditSupport.message(dialog));
        assertEquals(app.getString(R.string.billing_add_one_recognition_btn), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppTestSupport.idle();
        assertEquals(app.getString(R.string.add_one_recogn), ShadowToast.getTextOfLatestToast());
        // the extra credit counts at once
        assertEquals("Credits left: 1", CreditSupport.credits());

        // C: the next Recognize books the added one (11 of 10 used) and the recognition starts
        ShadowAlertDialog.reset();
        CreditSupport.tapRecognize(main);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The sync server's data set now holds total 11.
        assertEquals("11", CreditSupport.server().get("total"));
        AppTestSupport.waitFor(() -> ocr.requests().contains("ocr:rcg") && main.findViewById(R.id.recognizeBtn).isEnabled());
        // the extra credit is gone once booked, and a later sync adds nothing again
        assertEquals(Boolean.TRUE, CreditSupport.sync(main));
        assertEquals("Credits left: 1", CreditSupport.credits());
        assertEquals("11", CreditSupport.server().get("total"));
    }

    @Test
    public void dialogsByTotalAndBuyOpensThePacks() throws Exception {
        // Each case reinstalls, so counters and settings start fresh; only the 15 of 15 case
        // offers the add-last button, and in every case the positive button opens BillingActivity.
        String[][] cases = {
                // old total, old used, message, neutral button ("" = none)
                {"15", "15", app.getString(R.string.billing_add_last_recognition_msg, 10, 15), app.getString(R.string.billing_add_last_recognition_btn)},
                {"0", "0", app.getString(R.string.billing_next_bye_credits_used_msg), ""},
                {"20", "20", app.getString(R.string.billing_recognition_credits_used_msg, 10, 20), ""},
        };
        for (String[] c : cases) {
            CreditSupport.reinstall();
            // Reinstall clears the settings, OCR host included, so the host is saved again.
            pointAtOcr();
            CreditSupport.oldVersionCounters(Long.parseLong(c[0]), Long.parseLong(c[1]));
            MainBaseCrmActivity main = CreditSupport.main();
            CreditSupport.tapRecognize(main);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(c[2], CreditSupport.message(dialog));
            View add = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            // The neutral button counts only when visible; a hidden one reads as empty.
            assertEquals(c[0], c[3], add.getVisibility() == View.VISIBLE ? ((Button) add).getText().toString() : "");

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppTestSupport.idle();
            assertEquals(BillingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // No case got as far as the OCR service.
        assertEquals("[]", ocr.requests().toString());
    }
}
