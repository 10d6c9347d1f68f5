/*
 * Tests the connection screens IntroActivity2Crm and CrmPreferencesActivity against the
 * StandInServer. A connect that succeeds stores the CRM's raw field list and builds default field
 * sets in the log row. The custom-field button shows only after a login and starts
 * CustomFieldSetActivity with the field list and the chosen set index. A CRM with the lead/contact
 * choice asks first, and gateway errors or a missing field list end in a toast without starting a
 * screen.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.*;
import android.widget.*;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 3: the CRM's fields after a login; the custom-field button of the connection settings. */
@RunWith(RobolectricTestRunner.class)
public class CustomFieldPrefsTest extends CustomFieldCase {

    private <T extends Activity> T open(Class<T> screen, int id) {
        // The extras carry the display name and the log id under the keys the screens read.
        Intent it = new Intent(app, screen).putExtra("connect_namee", "My CRM").putExtra("connect_id", id);
        return Robolectric.buildActivity(screen, it).setup().get();
    }

    private static String customRows(JSONArray sets, int set) throws Exception {
        // Joins the crm_field of each row in the set's custom group with single spaces.
        JSONArray rows = sets.getJSONObject(set).getJSONObject("custom").getJSONArray("data");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) sb.append(rows.getJSONObject(i).getString("crm_field")).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void introConnectKeepsTheCrmFieldsAndTheDefaultSets() throws Exception {
        String id = String.valueOf(addConnection("hubspotcrm"));
        IntroActivity2Crm intro = open(IntroActivity2Crm.class, Integer.parseInt(id));
        ((EditText) intro.findViewById(R.id.crmPassword)).setText("hubkey");
        intro.findViewById(R.id.ConnectBtn).performClick();
        // The screen finishes only after a connect that succeeds, so waiting on isFinishing waits
        // for the whole login and field fetch.
        AppTestSupport.waitFor(intro::isFinishing);

        // The log row holds the raw field list in pred_custom_value and the built sets in
        // custom_field.
        String[] log = query("select pred_custom_value, custom_field from log where _id = ?", id);
        // Both sides go through JSONArray, so only the content is compared, not the spacing.
        assertEquals(new JSONArray(FIELDS).toString(), log[0]);
        JSONArray sets = new JSONArray(log[1]);
        // the card fields, bound to the CRM field of their name, then each set's other CRM fields
        assertEquals("firstname", sets.getJSONObject(0).getJSONObject("main").getJSONArray("data")
                .getJSONObject(0).getString("crm_field"));
        // firstname is left out of the custom groups because the card fields already bind it;
        // source and nickname each stay in their own set.
        assertEquals("jobcode stage hobbies campaign source", customRows(sets, 0));
        assertEquals("jobcode stage hobbies campaign nickname", customRows(sets, 1));
    }

    @Test
    public void customFieldButtonOpensTheSetEditorWithTheGatewaysFields() throws Exception {
        int id = addConnection("hubspotcrm");
        CrmPreferencesActivity prefs = open(CrmPreferencesActivity.class, id);
        // The button's layout stays hidden until a test connection succeeds.
        assertEquals(View.GONE, prefs.findViewById(R.id.lt_set_custom_field).getVisibility());
        ((EditText) prefs.findViewById(R.id.crmPassword)).setText("hubkey");
        prefs.findViewById(R.id.TestConnectionBtn).performClick();
        AppTestSupport.waitFor(prefs::isFinishing);

        prefs = open(CrmPreferencesActivity.class, id);
        assertEquals(View.VISIBLE, prefs.findViewById(R.id.lt_set_custom_field).getVisibility());
        prefs.findViewById(R.id.setCustomBtn).performClick();
        AppTestSupport.idle();
        Intent next = shadowOf(prefs).getNextStartedActivity();
        assertEquals(CustomFieldSetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new JSONArray(FIELDS).toString(), next.getStringExtra("allfieldsja"));
        assertEquals(0, next.getIntExtra("cstfieldslditm", -1));
        // The server log shows one login followed by two field fetches over the whole test.
        assertEquals("[/login, /fields, /fields]", server.requests().toString());
    }

    @Test
    public void leadOrContactIsAskedFirstAndFailuresShowAToast() throws Exception {
        CrmPreferencesActivity prefs = open(CrmPreferencesActivity.class, connect("suitecrm", "ann", "pw"));
        prefs.findViewById(R.id.setCustomBtn).performClick();
        // Nothing starts before the lead/contact dialog is answered.
        assertNull(shadowOf(prefs).getNextStartedActivity());
        // Choosing item 1, Contact, opens the editor on set 1.
        AlertDialog choice = answer(AlertDialog.BUTTON_POSITIVE, 1);
        assertEquals("Contact", choice.getListView().getAdapter().getItem(1).toString());
        assertEquals(1, shadowOf(prefs).getNextStartedActivity().getIntExtra("cstfieldslditm", -1));

        // the gateway refuses the session: its error is the toast
        CrmData.saveCrmKey(app, "expired", true);
        prefs.findViewById(R.id.setCustomBtn).performClick();
        // OK without a pick keeps the default choice, so the request still goes out and fails.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Error: invalid_session\nDescription: Session expired or invalid\nCode: 401",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(prefs).getNextStartedActivity());

        // a logged-in CRM type without a field list: the generic toast
        int vtiger = addConnection("vtigercrm");
        Crm.saveCrmAccountInfo(app, "https://crm.example.com", "ann", "pw", "", "", false);
        prefs = open(CrmPreferencesActivity.class, vtiger);
        prefs.findViewById(R.id.setCustomBtn).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.err_handle_cstm_field_value), ShadowToast.getTextOfLatestToast());
    }
}
