/*
 * Checks the custom-field model and adapters directly. set() builds a field-set JSON from compact
 * group strings, and names() flattens an item list into group keys and crm_field names, so one
 * assert covers both order and contents. The tests cover RowData's group order, hidden rows and
 * per-set fields, and the enumeration values and dialog in RecycleUtils. They also cover the
 * per-row keys, moves, swipe flags and save of RowListAdapter, and empty rows for null items.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.*;

import android.app.*;
import android.content.*;
import android.widget.*;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.fenvidex.businesscardreader.recycleswipendrag.*;
import java.util.*;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules under the custom-field screens: RowData, RecycleUtils' enum values, RowListAdapter. */
@RunWith(RobolectricTestRunner.class)
public class CustomFieldRulesTest extends CustomFieldCase {

    /** A field set of groups "key:order:crm_field,..." (order -1: none; "x!": hidden; "d": fixed). */
    private static JSONObject set(String... groups) throws Exception {
        JSONObject set = new JSONObject();
        for (String g : groups) {
            // For example, "b:1:jobcode" gives key "b", order 1 and one row with crm_field
            // jobcode.
            String[] p = g.split(":");
            JSONObject group = new JSONObject().put("group_name", p[0]).put("data", new JSONArray());
            // With -1 the group gets no order key at all.
            if (!p[1].equals("-1")) group.put("order", Integer.parseInt(p[1]));
            for (String f : p[2].split(",")) {
                // A trailing "!" is stripped from crm_field and sets hide; a field named exactly
                // "d" is fixed; every row is marked as edited.
                group.getJSONArray("data").put(new JSONObject().put("field", "").put("crm_field", f.replace("!", ""))
                        .put("ocrLabel", "").put("type", "string").put("was_edited", true)
                        .put("hide", f.endsWith("!")).put("fixed", f.equals("d")));
            }
            set.put(p[0], group);
        }
        return set;
    }

    /** Group keys and the rows' crm_field, in list order. */
    private static String names(List<Object> items) throws Exception {
        List<String> out = new ArrayList<>();
        for (Object o : items) {
            // Items are GroupItem headers, RowItem rows or JSON strings; the last two are read for
            // their crm_field.
            out.add(o instanceof GroupItem ? ((GroupItem) o).getName()
                    : (o instanceof RowItem ? ((RowItem) o).getItem() : new JSONObject((String) o)).getString("crm_field"));
        }
        return out.toString();
    }

    @Test
    public void rowDataGroupOrderHiddenRowsAndEachSetsFields() throws Exception {
        JSONArray all = new JSONArray(FIELDS);
        // Group b has order 1 and row jobcode; group a has order 0 and a hidden stage row.
        JSONObject set = set("b:1:jobcode", "a:0:stage!");
        // groups by their order; the settings list every row, the editor drops hidden rows and
        // the header of a group left without rows
        assertEquals("[a, stage, b, jobcode]", names(new RowData(set, all, 0).getItemsList("")));
        // In the editor list stage is hidden, so group a has no rows and its header goes too.
        assertEquals("[b, jobcode]", names(new RowData(set, all, 0).getItemsEditList(set.toString())));
        // a group without order: the groups as stored
        assertEquals("[b, jobcode, a, stage]", names(new RowData(set("b:1:jobcode", "a:-1:stage"), all, 0).getItemsList("")));

        // only_arrs_item: a field belongs to its set only
        assertNull(new RowData(set, all, 0).getInfoObject("nickname"));
        RowItem lead = new RowItem(), contact = new RowItem();
        // Only the string fields of each set get a label here; the enumerations stage, hobbies and
        // campaign are left out.
        new RowData(set, all, 0).getListFields("firstName", "", "", lead);
        new RowData(set, all, 1).getListFields("firstName", "", "", contact);
        assertEquals("[First Name, Job code, Lead source]", lead.getCrmLabelList().toString());
        assertEquals("[First Name, Job code, Nickname]", contact.getCrmLabelList().toString());
    }

    @Test
    public void recycleUtilsEnumDefaultValues() throws Exception {
        // An empty string stays empty, an array joins its labels with commas, an object gives its
        // label and text that is not JSON is returned as it is.
        assertEquals("", RecycleUtils.getDefaultEnumValue(""));
        assertEquals("Golf,Chess", RecycleUtils.getDefaultEnumValue("[{\"label\":\"Golf\"},{\"label\":\"Chess\"}]"));
        assertEquals("Customer", RecycleUtils.getDefaultEnumValue("{\"label\":\"Customer\",\"value\":\"c\"}"));
        assertEquals("free text", RecycleUtils.getDefaultEnumValue("free text"));

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        TextView shown = new TextView(screen);
        JSONArray all = new JSONArray(FIELDS);
        // select: the stored label is preselected; Clear empties it; then OK takes the first option
        JSONObject stage = all.getJSONObject(2).put("defaultValue", "{\"label\":\"Customer\"}");
        RecycleUtils.showDialogForEnumerateType(screen, stage, shown, null);
        // The Customer option at position 1 comes preselected; the neutral Clear button then
        // empties the value and resets the label.
        assertEquals(1, answer(AlertDialog.BUTTON_NEUTRAL).getListView().getCheckedItemPosition());
        assertEquals("|Set value", stage.getString("defaultValue") + "|" + shown.getText());
        RecycleUtils.showDialogForEnumerateType(screen, stage, shown, null);
        // With nothing stored, OK without a pick takes option 0, Lead.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Lead", shown.getText().toString());

        // checkbox: the stored labels come checked; the checked options are kept in option order
        JSONObject hobbies = all.getJSONObject(3).put("defaultValue", "[{\"label\":\"Chess\"}]");
        RecycleUtils.showDialogForEnumerateType(screen, hobbies, shown, null);
        // Chess comes ticked and item 0 adds Golf; both are stored in option order with label and
        // value, and the label shows the first one followed by ", ...".
        AlertDialog last = answer(AlertDialog.BUTTON_POSITIVE, 0);
        assertEquals("[{\"label\":\"Golf\",\"value\":\"golf\"},{\"label\":\"Chess\",\"value\":\"chess\"}]|Golf, ...",
                hobbies.getString("defaultValue") + "|" + shown.getText());
        // a text field opens nothing
        RecycleUtils.showDialogForEnumerateType(screen, all.getJSONObject(1), shown, null);
        // A string field opens no dialog, so the latest dialog is still the previous one.
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rowListAdapterPositionKeysAndMoves() throws Exception {
        addConnection("hubspotcrm");
        // Adapter positions: 0 g1, 1 a, 2 b, 3 g2, 4 c, 5 d; d is the fixed row.
        CrmData.setCustomFieldField(new JSONArray().put(set("g1:0:a,b", "g2:1:c,d")).toString(), true);
        Intent it = new Intent(app, CustomFieldSetActivity.class).putExtra("allfieldsja", FIELDS);
        CustomFieldSetActivity screen = Robolectric.buildActivity(CustomFieldSetActivity.class, it).setup().get();
        RecyclerView rv = screen.findViewById(R.id.customFieldList);
        RowListAdapter adapter = (RowListAdapter) rv.getAdapter();

        // keys 10 * index + 1 (OCR label) and + 2 (default value) reach their own row
        ((EditText) row(rv, 2).findViewById(R.id.ocrLabel)).setText("Bee");
        ((EditText) row(rv, 2).findViewById(R.id.defaultValue)).setText("b-value");
        // nothing moves onto the first place; a row moved over a header joins that group, and
        // the keys follow the moves
        adapter.onViewMoved(1, 0);
        adapter.onViewMoved(4, 3);
        adapter.onViewMoved(3, 2);
        ((EditText) row(rv, 2).findViewById(R.id.ocrLabel)).setText("Sea");
        ((EditText) row(rv, 3).findViewById(R.id.defaultValue)).setText("b-new");

        // swipe left only for rows that are not fixed; a header neither drags nor swipes
        SwipeAndDragHelper helper = new SwipeAndDragHelper(screen, adapter);
        List<Integer> swipe = new ArrayList<>();
        for (int pos = 0; pos < 6; pos++) {
            // getMovementFlags keeps the swipe flags in bits 8 to 15, so shifting by 8 and masking
            // LEFT gives 4 for a swipeable row; headers and the fixed d give 0.
            swipe.add((helper.getMovementFlags(rv, rv.findViewHolderForAdapterPosition(pos)) >> 8) & ItemTouchHelper.LEFT);
        }
        assertEquals("[0, 4, 4, 4, 0, 0]", swipe.toString());

        // Saving writes the moved rows back into the stored set; optString gives "" for a row
        // without a default value.
        screen.onSaveClick(null);
        JSONObject saved = new JSONArray(CrmData.getCustomFieldDataField()).getJSONObject(0);
        String g1 = "";
        for (int i = 0; i < 3; i++) {
            JSONObject r = saved.getJSONObject("g1").getJSONArray("data").getJSONObject(i);
            g1 += r.getString("crm_field") + "/" + r.getString("ocrLabel") + "/" + r.optString("defaultValue") + " ";
        }
        // Group g1 now holds c as well, and b's default is the last text typed under its key,
        // while g2 keeps only d.
        assertEquals("a// c/Sea/ b/Bee/b-new ", g1);
        assertEquals(1, saved.getJSONObject("g2").getJSONArray("data").length());
    }

    @Test
    public void aNullItemShowsAnEmptyRow() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Position 0 is null and position 1 is a group, so each adapter must bind the null as an
        // empty row and still title the group.
        ArrayList<Object> items = new ArrayList<>(Arrays.asList(null, new GroupItem("Group", "Group", 0)));
        RowEditListAdapter edit = new RowEditListAdapter();
        RowListAdapter rows = new RowListAdapter();
        edit.setContext(screen);
        rows.setContext(screen);
        edit.setItemList(items);
        rows.setItemList(items);
        for (RecyclerView.Adapter<?> a : Arrays.asList(edit, rows)) {
            RecyclerView rv = new RecyclerView(screen);
            rv.setLayoutManager(new LinearLayoutManager(screen));
            rv.setAdapter(a);
            // Setting the list as content gives it a size, so its rows are laid out.
            screen.setContentView(rv);
            assertEquals("Group", ((TextView) row(rv, 1).findViewById(R.id.titleGroup)).getText().toString());
        }
    }
}
