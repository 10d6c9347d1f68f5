package com.fenvidex.businesscardreader;

import static com.fenvidex.businesscardreader.ConnectionFlowTest.click;
import static com.fenvidex.businesscardreader.ConnectionFlowTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.StandInServer;

/** The rules under the connections: logged flag, form checks, error record, the store's lists. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        server = AppTestSupport.startServer(new StandInServer().account("vtigercrm", "ann", "vkey1"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Inserts a connection row for crm crmId and returns the value the tests use as its _id;
     * strings not passed stay empty, and lead and logged go in as given, so a row can be stored as
     * logged without any credentials.
     */
    private static int addLog(int crmId, String name, String login, String psw, int lead, int logged) {
        return (int) DBManager.changeTableLog(0, crmId, name, "", "", login, psw, "", "", lead, logged, "", "", true);
    }

    /** A screen opened for a new connection of crm crmId, as MultiLogActivity opens it. */
    private static <T extends Activity> T open(Class<T> screen, int crmId) {
        // The blank row named c becomes the current crm before the screen is built, and its id and
        // name go in as connect_id and connect_namee, so the screen works on that row.
        int id = addLog(crmId, "c", "", "", 0, 0);
        CrmData.setCurrentCrm(id);
        return Robolectric.buildActivity(screen, new Intent().putExtra("connect_namee", "c").putExtra("connect_id", id)).setup().get();
    }

    @Test
    public void isLoggedCrmRules() {
        // Salesforce: a user name or a security key alone; others: a password, and a user name when its row is shown
        assertTrue(CrmData.isLoggedCrm("bcr2crm", "", "Salesforce CRM", "ann", "", "", "yes"));
        assertTrue(CrmData.isLoggedCrm("bcr2crm", "", "salesforce crm", "", "tok", "", "yes"));
        // Vtiger with a password but no user name, while its user name row is shown, is not logged
        // in.
        assertFalse(CrmData.isLoggedCrm("bcr2crm", "key", "Vtiger CRM", "", "", "p", "yes"));
        assertTrue(CrmData.isLoggedCrm("bcr2crm", "", "Vtiger CRM", "ann", "", "p", "yes"));
        // HubSpot with its user name row hidden needs only the password; a user name without one
        // fails.
        assertTrue(CrmData.isLoggedCrm("bcr2crm", "", "HubSpot CRM", "", "", "p", "no"));
        assertFalse(CrmData.isLoggedCrm("bcr2crm", "key", "HubSpot CRM", "ann", "", "", "no"));

        // a saved connection gets its logged flag from them
        int id = addLog(29, "v", "", "p", 1, 1);
        new CrmLogInfo(id).save(false);
        assertEquals("0", DBManager.getSingleRow(null, "select logged from log where _id = " + id, 1)[0]);
        CrmLogInfo info = new CrmLogInfo(id);
        info.login = "ann";
        info.save(false);
        assertEquals("1", DBManager.getSingleRow(null, "select logged from log where _id = " + id, 1)[0]);
    }

    @Test
    public void formFieldChecksSendNothingUntilFilled() {
        IntroActivity2Crm intro = open(IntroActivity2Crm.class, 29);
        String[][] cases = { // URL typed, user name, toast, URL afterwards
                {"", "ann", "Please fill in: CRM address (URL)", ""},
                {"your-company.example", "ann", intro.getString(R.string.error_use_default_url), "https://your-company.example"},
                {"not a url", "ann", intro.getString(R.string.url_invalid), "not a url"},
                {"ann.vtiger.example", "", "Please fill in: User name", "https://ann.vtiger.example"},
        };
        type(intro, R.id.crmPassword, "vkey1");
        for (String[] c : cases) {
            type(intro, R.id.crmUrl, c[0]);
            type(intro, R.id.crmUserName, c[1]);
            click(intro, R.id.ConnectBtn);
            assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
            assertEquals(c[0], c[3], ((EditText) intro.findViewById(R.id.crmUrl)).getText().toString());
        }
        // Act! Premium: its database name in the security key row
        intro = open(IntroActivity2Crm.class, 6);
        type(intro, R.id.crmUrl, "https://act.example");
        type(intro, R.id.crmUserName, "ann");
        type(intro, R.id.crmPassword, "p");
        click(intro, R.id.ConnectBtn);
        assertEquals("Please fill in: " + intro.getString(R.string.act_db_name_title), ShadowToast.getTextOfLatestToast());
        // the settings screen checks the same way; hubspot's hidden user name row is not asked for
        click(open(CrmPreferencesActivity.class, 30), R.id.SaveBtn);
        assertEquals("Please fill in: Access token", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void errorLogKeepsTheFirstUnknownError() {
        // Both errors are unknown (false), so the second replaces neither the first message nor
        // its detail.
        ErrorLog.set(0, "first", "unknown", "d1", false, ErrorLog.TypeTask.SAVE);
        ErrorLog.set(0, "second", "unknown", "d2", false, ErrorLog.TypeTask.LOGIN);
        assertEquals("Error: first\nDescription: unknown", ErrorLog.get());
        assertEquals("d1", ErrorLog.getDetail());
        // A known error (true) does replace it, and reads as its text and code instead of the
        // Error and Description lines.
        ErrorLog.set(401, "known", "", "d3", true, ErrorLog.TypeTask.LOGIN);
        assertEquals("known\nCode: 401", ErrorLog.get());
        ErrorLog.Clear();
        assertFalse(ErrorLog.isError());
    }

    @Test
    public void dbManagerListsAndOpenCounter() {
        // With no saved connections the lists are null, not empty arrays.
        assertNull(DBManager.getLoggedIdArray(false));
        assertNull(DBManager.getLoggedArray(false));
        assertNull(DBManager.getLoggedTypeCRMAndIdArray(false));

        int b = addLog(29, "B conn", "ann", "p", 1, 1);
        int a = addLog(29, "A conn", "", "", 0, 0);
        int h = addLog(30, "Z conn", "", "", 0, 0);
        // The text list is sorted by crm name, then connection name, each entry ending in the
        // logged flag, while the id list keeps insertion order b, a, h; passing true keeps only
        // the logged row b.
        assertEquals(Arrays.asList("HubSpot CRM Z conn lead - false", "Vtiger CRM A conn lead - false",
                "Vtiger CRM B conn lead - true"), Arrays.asList(DBManager.getLoggedArray(false)));
        assertArrayEquals(new String[] {"Vtiger CRM B conn lead - true"}, DBManager.getLoggedArray(true));
        assertArrayEquals(new int[] {b, a, h}, DBManager.getLoggedIdArray(false));
        assertArrayEquals(new int[] {b}, DBManager.getLoggedIdArray(true));
        assertArrayEquals(new String[] {"vtigercrm#" + b}, DBManager.getLoggedTypeCRMAndIdArray(true));
        assertEquals(1, CrmData.getCountLoggedCrm());
        assertTrue(CrmData.isLoggedSaved("Vtiger CRM"));
        assertFalse(CrmData.isLoggedSaved("hubspotcrm"));

        // correctActCrm keeps only the chosen Act! dictionary
        Crm.savePrefsByKey(RuntimeEnvironment.getApplication(), "actcrmtype", "actpremcrm");
        // With actcrmtype set to actpremcrm, correctActCrm leaves a single crm row whose tp starts
        // with act, row 6.
        DBManager.getInstance().correctActCrm(RuntimeEnvironment.getApplication());
        assertEquals("6", DBManager.getSingleRow(null, "select group_concat(_id) from crm where tp like 'act%'", 1)[0]);

        // every call above closed what it opened: nested opens share one connection, the last close ends it
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        assertTrue(db == DBManager.getInstance().openDatabase());
        DBManager.getInstance().closeDatabase();
        assertTrue(db.isOpen());
        DBManager.getInstance().closeDatabase();
        assertFalse(db.isOpen());
    }
}
