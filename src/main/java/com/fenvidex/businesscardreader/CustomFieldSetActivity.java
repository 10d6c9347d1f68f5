/*
 * Shows one custom field set as a flat list of group headers and rows that can be dragged and
 * swiped, and writes the set back into the stored JSON array of sets. onCreate reads the set index
 * and the full CRM field list from the intent, picks the set from CrmData's stored array, and lets
 * RowData flatten it into itemsList. The list handed to the adapter is the same object buildSet
 * later reads, so edits must land in that list. onSaveClick rebuilds the set in on-screen order,
 * replaces the set at its index and stores the whole array through CrmData.
 */
package com.fenvidex.businesscardreader;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.businesscardreader.recycleswipendrag.GroupItem;
import com.fenvidex.businesscardreader.recycleswipendrag.RowData;
import com.fenvidex.businesscardreader.recycleswipendrag.RowItem;
import com.fenvidex.businesscardreader.recycleswipendrag.RowListAdapter;
import com.fenvidex.businesscardreader.recycleswipendrag.SwipeAndDragHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits one custom field set of the current connection ("cstfieldslditm": 0 = lead, 1 = contact):
 * rows can be reordered, swiped away and changed; Save writes the set back in the list's order.
 */
public class CustomFieldSetActivity extends ZeroActivity {

	private static final String LOG_TAG = "CustomFieldSetActivity";

	/**
	 * Index into the stored array (0 for the lead set, 1 for the contact set); it is 0 when the
	 * intent extra is missing.
	 */
	private int setIdx = 0;
	/**
	 * Starts empty and stays empty when the chosen set is empty.
	 */
	private ArrayList<Object> itemsList = new ArrayList<>();
	private RowListAdapter adapter;

	/** The stored sets (JSON array text); an empty array when none are stored yet. */
	private static JSONArray loadSets() {
		String s = CrmData.getCustomFieldDataField();
		if (!TextUtils.isEmpty(s)) {
			try {
				return new JSONArray(s);
			} catch (JSONException e) {
				// Unparsable text is logged and treated as no sets, so a later save replaces
				// everything stored with a fresh array.
				Log.e(LOG_TAG, "loadSets E: " + e.getMessage());
			}
		}
		return new JSONArray();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate");
		setContentView(R.layout.custom_field_set);

		setIdx = getIntent().getIntExtra("cstfieldslditm", 0);
		// The full CRM field list as JSON text; when it is missing or empty, an empty array is
		// used.
		String allFields = getIntent().getStringExtra("allfieldsja");

		try {
			JSONArray allFieldsJA = TextUtils.isEmpty(allFields) ? new JSONArray() : new JSONArray(allFields);
			// optJSONObject returns null for a missing index or a non-object entry, and an empty
			// set is used in that case.
			JSONObject setJO = loadSets().optJSONObject(setIdx);
			if (setJO == null) {
				setJO = new JSONObject();
			}

			RowData rowData = new RowData(setJO, allFieldsJA, setIdx);
			// RowData cannot sort the groups of an empty set
			if (setJO.length() > 0) {
				List<Object> list = rowData.getItemsList("");
				itemsList = new ArrayList<>(list);
			}

			adapter = new RowListAdapter();
			adapter.setContext(this);
			adapter.setRowData(rowData);
			adapter.setItemList(itemsList);
		} catch (Exception e) {
			Log.e(LOG_TAG, "onCreate E: " + e.getMessage());
			Toast.makeText(this, R.string.err_handle_cstm_field_value, Toast.LENGTH_LONG).show();
			finish();
			// The return keeps the RecyclerView code below from running without an adapter.
			return;
		}

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.customFieldList);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);

		// SwipeAndDragHelper receives the adapter, so drags and swipes act on the shared list.
		ItemTouchHelper touchHelper = new ItemTouchHelper(new SwipeAndDragHelper(this, adapter));
		touchHelper.attachToRecyclerView(recyclerView);
		adapter.setTouchHelper(touchHelper);
	}

	/**
	 * Rebuilds the set from the list as shown: each header starts a group (order = its place),
	 * and the rows after it are that group's data.
	 */
	private JSONObject buildSet() throws JSONException {
		JSONObject setJO = new JSONObject();
		JSONArray data = null;
		// Only headers are counted, so the first header gets order 0.
		int order = 0;
		for (Object o : itemsList) {
			// Example: [header A, row1, row2, header B, row3] gives A with order 0 and data [row1,
			// row2], and B with order 1 and data [row3].
			if (o instanceof GroupItem) {
				GroupItem groupItem = (GroupItem) o;
				// data refers to the array already placed in the current group, so the rows put
				// into it later fill that group.
				data = new JSONArray();
				JSONObject group = new JSONObject();
				group.put("group_name", groupItem.getGroupName());
				group.put("order", order++);
				group.put("data", data);
				// Groups are keyed by getName, so a later header with the same name replaces the
				// earlier group.
				setJO.put(groupItem.getName(), group);
			} else if (o instanceof RowItem) {
				// Rows that come before the first header have no group and are dropped.
				if (data == null) {
					Log.e(LOG_TAG, "buildSet; row before any group skipped");
					continue;
				}
				data.put(((RowItem) o).getItem());
			}
		}
		return setJO;
	}

	public void onSaveClick(View v) {
		Log.d(LOG_TAG, "onSaveClick");
		try {
			JSONArray sets = loadSets();
			// a missing set before this one is stored as an empty set
			for (int i = sets.length(); i < setIdx; i++) {
				sets.put(i, new JSONObject());
			}
			sets.put(setIdx, buildSet());
			CrmData.setCustomFieldField(sets.toString(), true);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "onSaveClick E: " + e.getMessage());
			Toast.makeText(this, R.string.error_save_sets, Toast.LENGTH_LONG).show();
			return;
		}
		// The success message and finish run only when no JSON error occurred.
		Toast.makeText(this, R.string.custom_fields_saved, Toast.LENGTH_LONG).show();
		finish();
	}

	public void onCancelClick(View v) {
		finish();
	}
}
