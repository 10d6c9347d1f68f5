/*
 * Runs the connection screens against a StandInServer holding accounts for several CRM types, each
 * test on a fresh process. Static helpers act as the user. list opens MultiLogActivity with Prefs
 * set, add taps its last control and picks a CRM and a name in two dialogs, and intro builds
 * IntroActivity2Crm from the Intent add returns. openFromList opens the single row's
 * CrmPreferencesActivity. Results are read back from table log through row, from toasts and
 * dialogs, and from server.requests(), which logs each gateway path called, so tests can count
 * sign-ins.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.StandInServer;

/** Connections as the user handles them: the list, a new connection's sign-in, its settings. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionFlowTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        // There are two users of one CRM type for the credential-change test, one user with a
        // token, and one whose sign-in is followed by a choice between the databases Sales (id 1)
        // and Support (id 2).
        server = AppTestSupport.startServer(new StandInServer()
                .account("vtigercrm", "ann", "vkey1").account("vtigercrm", "ann2", "vkey2")
                .account("hubspotcrm", "", "hs-api-key").account("nimblecrm", "", "npw", "ntok")
                .account("salesforcecrm", "sam", "spw", "STOK").account("googlesheet", "", "x")
                .account("workbookscrm", "bob", "wpass")
                .workbooksDatabases("bob", "[{\"id\":1,\"name\":\"Sales\"},{\"id\":2,\"name\":\"Support\"}]"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static String[] row(int id, String columns) {
        // Builds a SELECT on table log by _id and asks for as many columns as the comma-separated
        // list holds; only the commas are counted, so spaces after them are harmless. A missing
        // row gives null, which the delete test relies on.
        return DBManager.getSingleRow(null, "select " + columns + " from log where _id = " + id, columns.split(",").length);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static MultiLogActivity list() {
        // The Intent has no component; buildActivity fills in MultiLogActivity.
        return Robolectric.buildActivity(MultiLogActivity.class, new Intent().putExtra("Prefs", true)).setup().get();
    }

    /** MultiLogActivity's Add: pick the CRM by name, name the connection; the Intent it starts. */
    static Intent add(MultiLogActivity list, String crmName, String connName) {
        // The Add control is found without an id, as the last child of the list's parent, so a
        // view appended after it would break every test.
        ViewGroup root = (ViewGroup) list.findViewById(R.id.multiLogList).getParent();
        root.getChildAt(root.getChildCount() - 1).performClick();
        AlertDialog pick = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = pick.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Every item whose text equals crmName is clicked; when nothing matches, nothing is
            // clicked.
            if (crmName.equals(items.getItem(i).toString())) shadowOf(pick).clickOnItem(i);
        }
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(connName);
        button(AlertDialog.BUTTON_POSITIVE);
        // The positive button creates the row. The Intent to IntroActivity2Crm carries connect_id
        // and, under connect_namee, the name.
        return shadowOf(list).getNextStartedActivity();
    }

    static IntroActivity2Crm intro(String crmName, String connName) {
        return Robolectric.buildActivity(IntroActivity2Crm.class, add(list(), crmName, connName)).setup().get();
    }

    static int id(Activity a) {
        // Gives -1 when the activity was started without connect_id.
        return a.getIntent().getIntExtra("connect_id", -1);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        AppTestSupport.idle();
    }

    /** A new vtiger connection signed in, saving contacts. */
    static IntroActivity2Crm connectVtiger() {
        IntroActivity2Crm intro = intro("Vtiger CRM", "My vtiger");
        type(intro, R.id.crmUrl, "https://ann.vtiger.example");
        type(intro, R.id.crmUserName, "ann");
        type(intro, R.id.crmPassword, "vkey1");
        intro.findViewById(R.id.rbContact).performClick();
        click(intro, R.id.ConnectBtn);
        return intro;
    }

    static String rowText(ListView lv, int pos) {
        View v = lv.getAdapter().getView(pos, null, lv);
        // Reads a row view the adapter builds afresh rather than one on screen. text1 holds the
        // name; text2 holds the CRM, contacts or leads, and the sign-in state.
        return ((TextView) v.findViewById(android.R.id.text1)).getText() + " | "
                + ((TextView) v.findViewById(android.R.id.text2)).getText();
    }

    /** Opens the list's only connection: the Intent for CrmPreferencesActivity. */
    static Intent openFromList(String expectedRow) {
        MultiLogActivity list = list();
        ListView lv = list.findViewById(R.id.multiLogList);
        assertEquals(expectedRow, rowText(lv, 0));
        shadowOf(lv).performItemClick(0);
        return shadowOf(list).getNextStartedActivity();
    }

    static void button(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        AppTestSupport.idle();
    }

    static String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void multiLogListsAddsOpensRefreshesAndDeletes() {
        MultiLogActivity list = list();
        // Opening the list stores IntroViewShowed as true in prefs.
        assertTrue(list.getSharedPreferences("Prefs", 0).getBoolean("IntroViewShowed", false));
        ListView lv = list.findViewById(R.id.multiLogList);
        Intent next = add(list, "HubSpot CRM", "Sales team");
        assertEquals(IntroActivity2Crm.class.getName(), next.getComponent().getClassName());
        assertEquals("Sales team", next.getStringExtra("connect_namee"));
        int id = next.getIntExtra("connect_id", -1);
        assertEquals("Sales team | HubSpot CRM, contacts, not logged in", rowText(lv, 0));

        // The list follows table log, so a rename written straight through DBManager shows after
        // one idle without reopening the screen.
        DBManager.changeNameConnTableLog(id, "Sales"); // a write to table log refreshes the list
        AppTestSupport.idle();
        assertEquals("Sales | HubSpot CRM, contacts, not logged in", rowText(lv, 0));

        shadowOf(lv).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(CrmPreferencesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getIntExtra("connect_id", -1));
        assertEquals("Sales", open.getStringExtra("connect_namee"));

        // The long click goes through the listener with a null view. Confirming with the positive
        // button removes the row from both the table and the adapter.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        button(AlertDialog.BUTTON_POSITIVE);
        assertNull(row(id, "_id"));
        assertEquals(0, lv.getAdapter().getCount());
    }

    @Test
    public void introConnectsWithRightCredentials() {
        IntroActivity2Crm intro = connectVtiger();
        assertEquals(intro.getString(R.string.intro_crm_connected_success_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(intro.isFinishing());
        String[] r = row(id(intro), "url, login, psw, is_lead, logged, key");
        // The key column differs from run to run, so only its length of 32 is checked. is_lead 0
        // comes from the contact choice, and one /login is the whole sign-in.
        assertEquals(Arrays.asList("https://ann.vtiger.example", "ann", "vkey1", "0", "1"), Arrays.asList(r).subList(0, 5));
        assertEquals(32, r[5].length());
        assertEquals(Arrays.asList("/login"), server.requests());
    }

    @Test
    public void introShowsTheGatewayErrorForWrongCredentials() {
        IntroActivity2Crm intro = intro("HubSpot CRM", "HubSpot");
        // hubspot: its API key alone
        assertEquals(View.GONE, intro.findViewById(R.id.crmUrlLayout).getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.crmUserNameLayout).getVisibility());
        type(intro, R.id.crmPassword, "wrong-key");
        click(intro, R.id.ConnectBtn);

        // The dialog puts prefs_crm_create_error_msg first, then the gateway's error, description
        // and code on separate lines. The neutral button then shows the log line, where the empty
        // user name leaves two spaces after "for".
        assertEquals(intro.getString(R.string.prefs_crm_create_error_msg)
                + "\n\nError: invalid_grant\nDescription: Wrong user name or password\nCode: 401", dialogText());
        button(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("login failed for  at hubspotcrm", dialogText());
        assertFalse(intro.isFinishing());
        // A refused key is not stored, and the connection stays not signed in.
        assertArrayEquals(new String[] {"", "0"}, row(id(intro), "psw, logged"));
    }

    @Test
    public void introWorkbooksAsksForTheDatabase() throws Exception {
        IntroActivity2Crm intro = intro("Workbooks CRM", "Workbooks");
        type(intro, R.id.crmUserName, "bob");
        type(intro, R.id.crmPassword, "wpass");
        click(intro, R.id.ConnectBtn);

        // After the first sign-in a dialog lists bob's databases; item 1 is Support, whose id is
        // 2.
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Support", dlg.getListView().getAdapter().getItem(1).toString());
        shadowOf(dlg).clickOnItem(1);
        AppTestSupport.idle();

        assertEquals(intro.getString(R.string.intro_crm_connected_success_msg), ShadowToast.getTextOfLatestToast());
        String[] r = row(id(intro), "key, sec_key, logged");
        // The chosen database is stored in the key column as JSON with db_id 2, sec_key stays
        // empty, and the choice costs a second /login.
        assertEquals(2, new JSONObject(r[0]).getInt("db_id"));
        assertArrayEquals(new String[] {"", "1"}, Arrays.copyOfRange(r, 1, 3));
        assertEquals(Arrays.asList("/login", "/login"), server.requests());
    }

    @Test
    public void introSkipShowPasswordAndRename() {
        Intent next = add(list(), "Vtiger CRM", "My vtiger");
        int id = next.getIntExtra("connect_id", -1);
        ActivityController<IntroActivity2Crm> ctl = Robolectric.buildActivity(IntroActivity2Crm.class, next).setup();
        IntroActivity2Crm intro = ctl.get();
        EditText psw = intro.findViewById(R.id.crmPassword);
        // The first tap removes the password transformation; the second puts
        // PasswordTransformationMethod back.
        click(intro, R.id.chBoxShowPassword);
        assertNull(psw.getTransformationMethod());
        click(intro, R.id.chBoxShowPassword);
        assertTrue(psw.getTransformationMethod() instanceof PasswordTransformationMethod);

        intro.findViewById(R.id.rbContact).performClick();
        type(intro, R.id.connectName, "Vtiger office");
        // Skip sends no request. The row is read after the activity is torn down, and by then the
        // new name, the contact choice and logged 0 are stored.
        click(intro, R.id.SkipBtn);
        assertTrue(intro.isFinishing());
        ctl.pause().stop().destroy();
        assertArrayEquals(new String[] {"Vtiger office", "0", "0"}, row(id, "nameConn, is_lead, logged"));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void preferencesTestConnection() {
        int id = id(connectVtiger());
        // The row text shows the state connectVtiger left: contacts, logged in.
        Intent open = openFromList("My vtiger | Vtiger CRM, contacts, logged in");
        CrmPreferencesActivity prefs = Robolectric.buildActivity(CrmPreferencesActivity.class, open).setup().get();
        assertEquals("ann", ((EditText) prefs.findViewById(R.id.crmUserName)).getText().toString());
        assertEquals(View.VISIBLE, prefs.findViewById(R.id.lt_set_custom_field).getVisibility());
        // Test connection signs in with the stored credentials and finishes the screen on success.
        click(prefs, R.id.TestConnectionBtn);
        assertEquals(prefs.getString(R.string.prefs_crm_test_success_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.isFinishing());

        prefs = Robolectric.buildActivity(CrmPreferencesActivity.class, open).setup().get();
        // A wrong password typed only for the test is not saved, so psw keeps vkey1. Three
        // requests in all: the first sign-in and the two tests.
        type(prefs, R.id.crmPassword, "bad");
        click(prefs, R.id.TestConnectionBtn);
        assertTrue(dialogText().startsWith(prefs.getString(R.string.prefs_crm_test_error_msg) + "\n\nError: invalid_grant"));
        assertEquals("vkey1", row(id, "psw")[0]);
        assertEquals(3, server.requests().size());
    }

    @Test
    public void preferencesSaveClearAndRename() {
        int id = id(connectVtiger());
        Intent open = openFromList("My vtiger | Vtiger CRM, contacts, logged in");
        // unchanged credentials: only the lead or contact choice
        CrmPreferencesActivity prefs = Robolectric.buildActivity(CrmPreferencesActivity.class, open).setup().get();
        prefs.findViewById(R.id.rbLead).performClick();
        // Only the lead choice changed, so Save stores is_lead 1 without any request; the count
        // stays at the one sign-in.
        click(prefs, R.id.SaveBtn);
        assertTrue(prefs.isFinishing());
        assertEquals("1", row(id, "is_lead")[0]);
        assertEquals(1, server.requests().size());

        // changed credentials: connects and saves them
        prefs = Robolectric.buildActivity(CrmPreferencesActivity.class, open).setup().get();
        // A new user and password make Save sign in with them before storing them; the server's
        // second account accepts that pair.
        type(prefs, R.id.crmUserName, "ann2");
        type(prefs, R.id.crmPassword, "vkey2");
        click(prefs, R.id.SaveBtn);
        assertEquals(prefs.getString(R.string.prefs_crm_create_success_msg), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] {"ann2", "vkey2", "1"}, row(id, "login, psw, logged"));

        ActivityController<CrmPreferencesActivity> ctl = Robolectric.buildActivity(CrmPreferencesActivity.class, open).setup();
        // Clear empties the credential fields. After Cancel and teardown the row still holds the
        // cleared credentials, an empty key and the new name, and logged drops to 0.
        click(ctl.get(), R.id.ClearBtn);
        assertEquals("", ((EditText) ctl.get().findViewById(R.id.crmPassword)).getText().toString());
        type(ctl.get(), R.id.connectName, "Old vtiger");
        click(ctl.get(), R.id.CancelBtn);
        ctl.pause().stop().destroy();
        assertArrayEquals(new String[] {"Old vtiger", "", "", "", "", "0"}, row(id, "nameConn, url, login, psw, key, logged"));
    }

    @Test
    public void testConnectCrmAnswersThroughTheGateway() throws Exception {
        MultiLogActivity act = list();
        Object[][] cases = { // crm_id, user, password, security key, key, type asked for
                {29, "ann", "vkey1", "", "", "vtigercrm"},    // 1: logged in
                {29, "ann", "bad", "", "", "vtigercrm"},      // 0: refused
                {29, "ann", "", "", "", "vtigercrm"},         // -1: no password, not checked
                {4, "bob", "wpass", "", "{\"db_id\":2,\"session\":\"s\"}", "workbookscrm"}, // 1: its database
                {4, "bob", "", "", "", "workbookscrm"},       // 0: no database in the key
                {3, "", "npw", "ntok", "", "nimblecrm"},      // 1
                {2, "sam", "spw", "STOK", "", "salesforcecrm"}, // 1: user, password and token
                {1, "", "x", "", "", "googlesheet"},          // 1: the sheet URL
                {29, "ann", "vkey1", "", "", "nocrm"},        // -1: not a type it knows
        };
        int[] answers = new int[cases.length];
        for (int i = 0; i < cases.length; i++) {
            Object[] c = cases[i];
            // Each case writes a new row in table log from its crm_id, name, key, user, password
            // and security key, and the returned row id becomes the current CRM.
            CrmData.setCurrentCrm((int) DBManager.changeTableLog(0, (Integer) c[0], "c" + i, (String) c[4], "",
                    (String) c[1], (String) c[2], (String) c[3], "", 0, 0, "", "", true));
            final int n = i;
            // 99 is not a code the check gives, so it marks an answer that has not come yet.
            // waitFor polls until the callback replaces it.
            answers[n] = 99;
            new TestConnectCrm(act).testConnect((String) c[5], code -> answers[n] = code);
            AppTestSupport.waitFor(() -> answers[n] != 99);
        }
        assertArrayEquals(new int[] {1, 0, -1, 1, 0, 1, 1, 1, -1}, answers);
        // Six requests for nine cases: three of them are answered without reaching the gateway.
        assertEquals(6, server.requests().size());
    }
}
