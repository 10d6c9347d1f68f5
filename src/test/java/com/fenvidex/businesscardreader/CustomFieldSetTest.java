/*
 * Drives the field set editor end to end under Robolectric with the row, answer and touch helpers
 * from CustomFieldCase. openEditor starts CustomFieldSetActivity with the FIELDS JSON and set
 * index 0 and returns its list. Each test calls connect first, so a CRM type is stored before the
 * screen is built. The first test edits, reorders, swipes and saves the set. It then checks the
 * JSON that CrmData holds and reopens the editor to find the same rows. The second test checks
 * what an OK without a new choice keeps, and that a moved row carries its enumeration default.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.*;

import android.app.*;
import android.content.*;
import android.view.*;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import com.fenvidex.businesscardreader.recycleswipendrag.RowListAdapter;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the field set editor (CustomFieldSetActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class CustomFieldSetTest extends CustomFieldCase {

    /**
     * Each call builds a new activity through setup, so the second openEditor in a test can only
     * show what the save stored, not views left from the first screen.
     */
    private RecyclerView openEditor() {
        Intent it = new Intent(app, CustomFieldSetActivity.class).putExtra("allfieldsja", FIELDS).putExtra("cstfieldslditm", 0);
        return Robolectric.buildActivity(CustomFieldSetActivity.class, it).setup().get().findViewById(R.id.customFieldList);
    }

    /** The texts of a row: OCR label|CRM field|enumeration default. */
    private static String shown(RecyclerView rv, int pos) {
        // Joins the three texts with "|" so that one assertEquals checks a whole row; an empty
        // last part means no enumeration default is shown, as in "Last name|None selected|".
        View r = row(rv, pos);
        return ((TextView) r.findViewById(R.id.ocrLabel)).getText() + "|" + ((TextView) r.findViewById(R.id.crmField)).getText()
                + "|" + ((TextView) r.findViewById(R.id.enumerateDefault)).getText();
    }

    @Test
    public void editReorderDeleteAndSaveTheSet() throws Exception {
        connect("hubspotcrm", "", "hubkey");
        RecyclerView rv = openEditor();
        // "main": header and the 15 card fields; "custom": header and set 0's other CRM fields
        assertEquals(22, rv.getAdapter().getItemCount());
        assertEquals("Last name|None selected|", shown(rv, 2));

        // a card field's CRM field, picked among the string fields of set 0
        row(rv, 2).findViewById(R.id.crmField).performClick();
        // answer picks item 1 and presses OK, then returns the dialog. Its 3 entries show that
        // only string fields are offered, and index 1 reads back as Job code after saving. Row 17
        // is the first custom field, and its free-text default J-7 is typed below.
        assertEquals(3, answer(AlertDialog.BUTTON_POSITIVE, 1).getListView().getCount());
        ((EditText) row(rv, 2).findViewById(R.id.ocrLabel)).setText("Surname");
        ((EditText) row(rv, 17).findViewById(R.id.defaultValue)).setText("J-7");

        // one panel open at a time; enumeration defaults from the dialogs
        View stage = row(rv, 18), hobbies = row(rv, 19);
        // Expanding Stage shows its settings panel. Expanding Hobbies afterwards must hide it
        // again, which is checked below.
        stage.findViewById(R.id.expand_layout).performClick();
        assertEquals(View.VISIBLE, stage.findViewById(R.id.fieldSettingsLayout).getVisibility());
        stage.findViewById(R.id.enumerateDefault).performClick();
        answer(AlertDialog.BUTTON_POSITIVE, 1);
        hobbies.findViewById(R.id.expand_layout).performClick();
        assertEquals(View.GONE, stage.findViewById(R.id.fieldSettingsLayout).getVisibility());
        hobbies.findViewById(R.id.enumerateDefault).performClick();
        // Hobbies takes several values, so items 0 and 1 are both ticked; after saving they appear
        // as the label/value array Golf, Chess.
        answer(AlertDialog.BUTTON_POSITIVE, 0, 1);
        // Each click toggles its box, which gives the saved visible=false, mandatory=true and
        // ignore=true.
        for (int box : new int[] {R.id.visible, R.id.mandatory, R.id.ignore}) hobbies.findViewById(box).performClick();

        // drag "Lead source" by its handle above "Hobbies", then name it
        View source = row(rv, 21), handle = source.findViewById(R.id.reorderView);
        // The press lands 5 pixels inside the handle, in list coordinates (the row's top plus the
        // handle's offset in the row). It moves up by the gap between the two rows minus 10
        // pixels, so the drop falls just above Hobbies. Lead source becomes row 19 and Hobbies row
        // 20.
        touch(rv, handle.getLeft() + 5, source.getTop() + handle.getTop() + 5, 0, hobbies.getTop() - source.getTop() - 10);
        ((EditText) row(rv, 19).findViewById(R.id.ocrLabel)).setText("Origin");

        // swiped left: "Campaign" goes, a card field ("Work phone") stays
        for (int pos : new int[] {21, 6}) {
            // A 330-pixel leftward swipe from x=350. Row 21 (Campaign after the drag) is swiped
            // before row 6, so that a removal at 6 could not shift Campaign's index. Only Campaign
            // goes, so the count drops from 22 to 21.
            touch(rv, 350, row(rv, pos).getTop() + 30, -330, 0);
        }
        assertEquals(21, rv.getAdapter().getItemCount());

        // The list's context is the activity itself, so the save handler is called directly with a
        // null view.
        CustomFieldSetActivity screen = (CustomFieldSetActivity) rv.getContext();
        screen.onSaveClick(null);
        assertEquals(app.getString(R.string.custom_fields_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // Index 3 of the saved custom data is Hobbies: after the drag and the swipe, rows 17 to 20
        // hold row 17's field, Stage, Lead source and Hobbies, as data indexes 0 to 3.
        JSONObject hob = new JSONArray(CrmData.getCustomFieldDataField()).getJSONObject(0)
                .getJSONObject("custom").getJSONArray("data").getJSONObject(3);
        assertEquals("[{\"label\":\"Golf\",\"value\":\"golf\"},{\"label\":\"Chess\",\"value\":\"chess\"}] false true true",
                hob.getString("defaultValue") + " " + hob.get("visible") + " " + hob.get("mandatory") + " " + hob.get("ignore"));

        // reopened: what was saved
        rv = openEditor();
        assertEquals(21, rv.getAdapter().getItemCount());
        // Both the edited label and the CRM field picked at index 1 survived the save and the
        // reload.
        assertEquals("Surname|Job code|", shown(rv, 2));
        // The card field that was swiped keeps its row and has no CRM field.
        assertEquals("Work phone|None selected|", shown(rv, 6));
        assertEquals("J-7", ((TextView) row(rv, 17).findViewById(R.id.defaultValue)).getText().toString());
        assertEquals("Stage|Stage|Customer", shown(rv, 18));
        assertEquals("Origin|Lead source|", shown(rv, 19));
        // A multiple-choice default is shown as its first label followed by ", ...".
        assertEquals("Hobbies|Hobbies|Golf, ...", shown(rv, 20));
        assertFalse(((CheckBox) row(rv, 20).findViewById(R.id.visible)).isChecked());
    }

    @Test
    public void okKeepsTheShownFieldAndAMovedRowItsDefault() throws Exception {
        connect("hubspotcrm", "", "hubkey");
        RecyclerView rv = openEditor();
        // Job code is picked at index 1 and confirmed with OK.
        row(rv, 2).findViewById(R.id.crmField).performClick();
        answer(AlertDialog.BUTTON_POSITIVE, 1);
        // The dialog is opened again and OK is pressed with no new choice. Job code stays, and the
        // default column now reads Set value.
        row(rv, 2).findViewById(R.id.crmField).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Last name|Job code|Set value", shown(rv, 2));

        // Stage gets the default Customer (index 1). The adapter is then moved from 18 to 17
        // directly, with no gesture, and the default must travel with the row.
        row(rv, 18).findViewById(R.id.enumerateDefault).performClick();
        answer(AlertDialog.BUTTON_POSITIVE, 1);
        ((RowListAdapter) rv.getAdapter()).onViewMoved(18, 17);
        assertEquals("Stage|Stage|Customer", shown(rv, 17));
    }
}
