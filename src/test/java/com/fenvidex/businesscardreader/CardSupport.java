/*
 * Test steps that act out the user's moves on the real screens, shared by the card tests. start
 * fixes the order of setup: the Google account, then a fresh process, then the server, then the
 * app's Google helper initialised with that account. connect, buyCredits and pickImage drive
 * MultiLogActivity, IntroActivity2Crm, BillingActivity and MainBaseCrmActivity through clicks and
 * Robolectric shadows. waitForEditor and openEditor turn the editor Intent that the main screen
 * starts into a built EditBaseCrmActivity. text and setText read and write its EditText fields.
 */
package com.fenvidex.businesscardreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The user's steps around a card: the device's account, a connection, credits, a picked image. */
final class CardSupport {

    static final String EMAIL = "ann@example.com";

    private CardSupport() {
    }

    /** A fresh app on a device with a Google account, chosen as the intro does; the stand-in server runs. */
    static StandInServer start(StandInServer server) throws Exception {
        // The account is on the device before the app's onCreate runs again.
        AppTestSupport.addGoogleAccount(EMAIL);
        AppTestSupport.newProcess();
        AppTestSupport.startServer(server);
        GoogleHelper.getInstance().initialGoogleHelper(EMAIL);
        return server;
    }

    /** Connections screen, Add, pick the CRM, keep the name, then sign in (or Skip when password is null). */
    static void connect(String crmName, String url, String user, String password, boolean lead) {
        MultiLogActivity multi = Robolectric.buildActivity(MultiLogActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MultiLogActivity.class).putExtra("Prefs", true)).setup().get();
        // onAddClick opens the CRM list, and the item is found by its display name; a name that is
        // not in the list gives index -1.
        multi.onAddClick(null);
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(pick).clickOnItem(Arrays.asList(shadowOf(pick).getItems()).indexOf(crmName));
        // The next dialog asks for the connection name. Its positive button keeps the default
        // name, and idle lets it start IntroActivity2Crm.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        IntroActivity2Crm intro = Robolectric.buildActivity(IntroActivity2Crm.class,
                shadowOf(multi).getNextStartedActivity()).setup().get();
        if (password == null) {
            intro.findViewById(R.id.SkipBtn).performClick();
            return;
        }
        // User and password are always typed, even when empty.
        if (url != null) setText(intro, R.id.crmUrl, url); // null: a hosted CRM, no URL row
        setText(intro, R.id.crmUserName, user);
        setText(intro, R.id.crmPassword, password);
        // lead picks the lead radio button, otherwise contact; ConnectionFlowTest shows the choice
        // stored as is_lead.
        intro.findViewById(lead ? R.id.rbLead : R.id.rbContact).performClick();
        intro.findViewById(R.id.ConnectBtn).performClick();
        AppTestSupport.idle();
    }

    /** Credits screen: tap the 5-credit pack; the sync that books it runs. */
    static void buyCredits() {
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
        ListView list = billing.findViewById(R.id.billingList);
        // getChildAt needs the row laid out by setup, and row 4 of the list is the pack.
        list.performItemClick(list.getChildAt(4), 4, 4);
        AppTestSupport.idle();
    }

    /** A card photo: big black text on white, as a PNG file. */
    static File cardImage(String... lines) throws Exception {
        // The height grows by 130 px per line: two lines give 160 + 260 = 420 px, with baselines
        // at 150 and 280, so the last line fits above the bottom edge.
        Bitmap bmp = Bitmap.createBitmap(1400, 160 + 130 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(80);
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 60, 150 + 130 * i, paint);
        // Every call writes the same card.png in the cache dir, so a later image replaces the
        // earlier one.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A vCard file opened with the app (ACTION_VIEW, text/x-vcard). */
    static Intent vcardIntent(String vcard) throws Exception {
        // Each call also reuses the same card.vcf. Uri.fromFile gives a file URI pointing at it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.vcf");
        Files.write(file.toPath(), vcard.getBytes(StandardCharsets.UTF_8));
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/x-vcard");
    }

    /** Taps Recognise and picks the image in the chooser that opens. */
    static void pickImage(Activity main, File image) {
        main.findViewById(R.id.recognizeBtn).performClick();
        // The Recognise tap must start an activity, or getNextStartedActivity returns null.
        // receiveResult answers that exact Intent with the image's URI as data, as a chooser
        // would.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    /** Waits for the screen to open the editor; returns its intent. */
    static Intent waitForEditor(Activity main) throws Exception {
        // peek does not take the Intent off the queue, so the get that follows reads the same one.
        // Anything other than the editor fails the test and shows that Intent.
        AppTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        if (!EditBaseCrmActivity.class.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("opened " + next);
        return next;
    }

    static EditBaseCrmActivity openEditor(Intent intent) {
        // setup runs the full create, start and resume cycle with the Intent the main screen built
        // from the card.
        return Robolectric.buildActivity(EditBaseCrmActivity.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        // Both helpers cast to EditText, so the id of any other view type throws
        // ClassCastException.
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
