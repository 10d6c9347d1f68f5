/*
 * Shared base of the custom-field Robolectric tests. Before each test it starts a new app process
 * and a StandInServer with two accounts that serve the same FIELDS list: hubspotcrm with an API
 * key and suitecrm with a user and password. The server is stopped after each test. The helpers
 * add a connection row and make it current, log it in and fetch its fields, read one database row,
 * answer the latest dialog, find a laid-out list row and play a drag gesture on a RecyclerView.
 */
package com.fenvidex.businesscardreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import androidx.recyclerview.widget.RecyclerView;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.StandInServer;

/** Base of the custom-field tests: a new app process, the stand-in gateway with two CRMs' fields. */
abstract class CustomFieldCase {

    /** string, select, checkbox and campaign fields; "source" only in set 0, "nickname" only in set 1. */
    static final String FIELDS = "[{\"crm_field\":\"firstname\",\"crm_label\":\"First Name\",\"type\":\"string\"},"
            + "{\"crm_field\":\"jobcode\",\"crm_label\":\"Job code\",\"type\":\"string\"},"
            + "{\"crm_field\":\"stage\",\"crm_label\":\"Stage\",\"type\":\"enumeration\",\"fieldType\":\"select\","
            + "\"options\":[{\"name\":\"Lead\",\"value\":\"lead\"},{\"name\":\"Customer\",\"value\":\"customer\"}]},"
            + "{\"crm_field\":\"hobbies\",\"crm_label\":\"Hobbies\",\"type\":\"enumeration\",\"fieldType\":\"checkbox\","
            + "\"options\":[{\"name\":\"Golf\",\"value\":\"golf\"},{\"name\":\"Chess\",\"value\":\"chess\"}]},"
            + "{\"crm_field\":\"campaign\",\"crm_label\":\"Campaign\",\"type\":\"enumeration\",\"fieldType\":\"select\","
            + "\"crm_type\":\"tp_campaign\",\"options\":[{\"name\":\"Spring\",\"value\":\"c1\"}]},"
            + "{\"crm_field\":\"source\",\"crm_label\":\"Lead source\",\"type\":\"string\",\"only_arrs_item\":0},"
            + "{\"crm_field\":\"nickname\",\"crm_label\":\"Nickname\",\"type\":\"string\",\"only_arrs_item\":1}]";

    /**
     * Replaced for every test by the new process's application.
     */
    Application app;
    StandInServer server;

    @Before
    public void startApp() throws Exception {
        app = AppTestSupport.newProcess();
        // Both CRM types get the same FIELDS, so tests tell the field sets apart only by
        // only_arrs_item.
        server = AppTestSupport.startServer(new StandInServer()
                .account("hubspotcrm", "", "hubkey").fields("hubspotcrm", FIELDS)
                .account("suitecrm", "ann", "pw").fields("suitecrm", FIELDS));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A new connection of the CRM type, made current, as MultiLogActivity adds one. */
    static int addConnection(String type) {
        // The crm table row of this type gives its _id in crm[0] and its lead flag in crm[1],
        // which the new log row copies.
        String[] crm = query("select _id, lead from crm where tp = ?", type);
        // The returned id becomes the current CRM, so the CrmData calls that follow read this
        // connection.
        int id = (int) DBManager.changeTableLog(0, Integer.parseInt(crm[0]), type, "", "", "", "", "", "",
                Integer.parseInt(crm[1]), 0, "", "", true);
        CrmData.setCurrentCrm(id);
        return id;
    }

    /** A logged-in connection with the CRM's fields and the default sets, as after a login. */
    int connect(String type, String user, String password) {
        int id = addConnection(type);
        // The account info is saved first because crmLogin is given the URL read back through
        // Crm.getCrmUrl.
        Crm.saveCrmAccountInfo(app, "https://crm.example.com", user, password, "", "", false);
        Crm.crmLogin(app, type, user, password, Crm.getCrmUrl(app), "", 40, true);
        // The fields are fetched after the login, when the session exists, and the default sets
        // are built from them.
        new CardData().getCustomFieldsFromCrm(app);
        return id;
    }

    /** The first row of a query on the app's database. */
    static String[] query(String sql, String arg) {
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        // The query must match at least one row with two columns; the cursor is closed by the try
        // block either way.
        try (Cursor c = db.rawQuery(sql, new String[] {arg})) {
            c.moveToFirst();
            return new String[] {c.getString(0), c.getString(1)};
        } finally {
            // Balances the openDatabase above, even if reading the row throws.
            DBManager.getInstance().closeDatabase();
        }
    }

    /** Taps the items of the dialog on screen, then its button. */
    static AlertDialog answer(int button, int... items) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Items are clicked in the order given before the button, so a checkbox dialog can take
        // several ticks.
        for (int i : items) shadowOf(d).clickOnItem(i);
        d.getButton(button).performClick();
        // Lets the handlers queued by the click run before the caller inspects the result.
        AppTestSupport.idle();
        return d;
    }

    /** The laid-out view of the list's item at pos. */
    static View row(RecyclerView rv, int pos) {
        // Idling first lets the layout run; a position that has not been laid out has no view
        // holder and would fail here.
        AppTestSupport.idle();
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** A finger goes down on the list at (x, y), moves by (dx, dy) in ten steps and lifts. */
    static void touch(RecyclerView rv, float x, float y, float dx, float dy) {
        // Every event shares one timestamp, so the gesture is judged only by its positions.
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 10; k++) {
            // Step k reaches k/10 of the way; for example, dx = 100 moves to x + 10, x + 20, ... x
            // + 100, with an idle after each step so the drag handling can react.
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + k * dx / 10, y + k * dy / 10, 0));
            AppTestSupport.idle();
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Idling two seconds of clock time lets the settle animations and delayed callbacks
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
