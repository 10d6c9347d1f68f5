/*
 * Tests the custom fields in EditBaseCrmActivity. Each test connects a CRM through the base class
 * and opens the editor on card text. It reads the customFieldsLayout rows as "title=value"
 * strings, fills them through edit text and the enumeration dialogs, then saves and inspects the
 * record the StandInServer received. Before the editor opens, the stored field sets are rewritten
 * with CrmData.setCustomFieldField to check mapping, ignore, default values, mandatory fields and
 * visibility.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.*;

import android.app.*;
import android.content.*;
import android.view.*;
import android.widget.*;
import com.fenvidex.businesscardreader.recycleswipendrag.*;
import java.util.*;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the custom fields in the card editor, and their values sent with the card. */
@RunWith(RobolectricTestRunner.class)
public class CustomFieldEditTest extends CustomFieldCase {

    private LinearLayout openEditor() {
        // The two lines of card text give a name and an email for the editor to place into its
        // fields.
        Intent it = new Intent(app, EditBaseCrmActivity.class).putExtra("CARD_TEXT", "Ann Lee\nann@example.com");
        return Robolectric.buildActivity(EditBaseCrmActivity.class, it).setup().get().findViewById(R.id.customFieldsLayout);
    }

    /** "#header" and "title=value" of the custom fields on screen. */
    private static String shown(LinearLayout layout) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            // Group headers are SettingTextView; every other child is a SettingItemView whose
            // value is the label when its text view is shown (enumeration rows) and the edit text
            // otherwise.
            if (v instanceof SettingTextView) {
                rows.add("#" + ((TextView) v.findViewById(R.id.titleGroup)).getText());
            } else {
                SettingItemView item = (SettingItemView) v;
                rows.add(((TextView) v.findViewById(R.id.itemNameTitle)).getText() + "="
                        + (item.mTextView.isShown() ? item.mTextView.getText() : item.getEditText()));
            }
        }
        return rows.toString();
    }

    /**
     * Opens the row's dialog, ticks the given items and presses OK.
     */
    private static void tap(LinearLayout layout, int child, int... items) {
        ((SettingItemView) layout.getChildAt(child)).mTextView.performClick();
        answer(AlertDialog.BUTTON_POSITIVE, items);
    }

    @Test
    public void customValuesAreFilledAndSentWithTheCard() throws Exception {
        connect("suitecrm", "ann", "pw");
        LinearLayout layout = openEditor();
        // Child 0 is the header, so children 1 to 5 are the rows; Nickname is missing because it
        // belongs only to set 1.
        assertEquals("[#Custom fields, Job code=, Stage=Set value, Hobbies=Set value, Campaign=Select, Lead source=]",
                shown(layout));

        ((SettingItemView) layout.getChildAt(1)).getEditTextView().setText("J-9");
        // Stage takes option 1 (Customer), Hobbies ticks both options, and Campaign is confirmed
        // without a pick, which takes the first option, Spring.
        tap(layout, 2, 1);
        tap(layout, 3, 0, 1);
        tap(layout, 4);
        // A checkbox row shows its first label followed by ", ..." when more are ticked.
        assertEquals("[#Custom fields, Job code=J-9, Stage=Customer, Hobbies=Golf, ..., Campaign=Spring, Lead source=]",
                shown(layout));

        layout.getRootView().findViewById(R.id.SaveBtn).performClick();
        AppTestSupport.idle();
        assertEquals(app.getString(R.string.card_saved_crm), ShadowToast.getTextOfLatestToast());
        Map<String, Object> record = server.savedRecords().get(0);
        assertEquals(true, record.get("lead"));
        // an enumeration sends what its dialog stored
        String sent = "";
        for (Object o : (List<?>) record.get("custom")) {
            Map<?, ?> v = (Map<?, ?>) o;
            // getDefaultEnumValue turns the stored JSON into its labels, joining several with
            // commas.
            sent += v.get("crm_field") + "=" + RecycleUtils.getDefaultEnumValue((String) v.get("value")) + " ";
        }
        // the card's first name goes under the CRM field its row maps it to
        assertEquals("jobcode=J-9 stage=Customer hobbies=Golf,Chess campaign=Spring firstname=Ann ", sent);
        // The stored JSON also holds the option's value, so the gateway gets "customer" as well as
        // the label.
        assertTrue(record.get("custom").toString().contains("\"value\":\"customer\""));
    }

    @Test
    public void cardFieldRowsMapIgnoreDefaultAndRequireFields() throws Exception {
        connect("hubspotcrm", "", "hubkey");
        // Rows of set 0's main group are changed by index and written back, so the editor reads
        // the altered set.
        JSONArray sets = new JSONArray(CrmData.getCustomFieldDataField());
        JSONArray rows = sets.getJSONObject(0).getJSONObject("main").getJSONArray("data");
        rows.getJSONObject(3).put("crm_field", "jobcode"); // title
        rows.getJSONObject(4).put("ignore", true); // email
        rows.getJSONObject(2).put("defaultValue", "Example Ltd"); // company
        rows.getJSONObject(8).put("mandatory", true); // web
        CrmData.setCustomFieldField(sets.toString(), true);
        Intent it = new Intent(app, EditBaseCrmActivity.class).putExtra("CARD_TEXT", "Ann Lee\nSales Manager\nann@example.com");
        Activity editor = Robolectric.buildActivity(EditBaseCrmActivity.class, it).setup().get();

        editor.findViewById(R.id.SaveBtn).performClick();
        AppTestSupport.idle();
        // Web is mandatory and empty, so saving is refused with a toast naming the field and
        // nothing reaches the server.
        assertEquals(app.getString(R.string.card_field_mandatory, "Web"), ShadowToast.getTextOfLatestToast());
        assertTrue(server.savedRecords().isEmpty());
        ((EditText) editor.findViewById(R.id.Web)).setText("www.example.com");
        editor.findViewById(R.id.SaveBtn).performClick();
        AppTestSupport.idle();
        Map<String, Object> record = server.savedRecords().get(0);
        Map<?, ?> contact = (Map<?, ?>) record.get("contact");
        // The replaceAll strips the map formatting to "field=value"; the title now travels under
        // the CRM field jobcode.
        assertEquals("[firstname=Ann, jobcode=Sales Manager]", record.get("custom").toString().replaceAll("\\{crm_field=|, value|}", ""));
        assertEquals("Example Ltd", contact.get("company"));
        assertEquals("www.example.com", contact.get("web"));
        // A row mapped to a CRM field, an ignored row and the first name are all absent from the
        // contact part of the record.
        assertFalse(contact.containsKey("title") || contact.containsKey("email") || contact.containsKey("firstName"));
    }

    @Test
    public void editorShowsTheVisibleRowsOfTheSetTheSettingsEdit() throws Exception {
        // a CRM without the lead/contact choice: set 0, the one CrmPreferencesActivity opens
        connect("hubspotcrm", "", "hubkey");
        JSONArray sets = new JSONArray(CrmData.getCustomFieldDataField());
        JSONArray rows = sets.getJSONObject(0).getJSONObject("custom").getJSONArray("data");
        // "visible" false and "hide" true each drop their row, so Stage and Hobbies disappear.
        rows.getJSONObject(1).put("visible", false);
        rows.getJSONObject(2).put("hide", true);
        CrmData.setCustomFieldField(sets.toString(), true);
        assertEquals("[#Custom fields, Job code=, Campaign=Select, Lead source=]", shown(openEditor()));

        // contacts of a lead/contact CRM: set 1
        connect("suitecrm", "ann", "pw");
        // Choosing contacts switches the editor to set 1, so Nickname takes the place of Lead
        // source.
        Crm.saveIsLeadNeedSave(app, false);
        assertEquals("[#Custom fields, Job code=, Stage=Set value, Hobbies=Set value, Campaign=Select, Nickname=]",
                shown(openEditor()));
    }
}
