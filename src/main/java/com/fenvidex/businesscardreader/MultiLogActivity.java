/*
 * Shows the connections stored in table log as a two-line list and lets the user open, add or
 * delete them. refreshList rebuilds connList in place from CrmData and CrmLogInfo, then notifies
 * the adapter, which is built on that same list. It runs on every resume and whenever the refresh
 * broadcast arrives between onStart and onStop. Tapping a row makes it the current connection and
 * opens its settings, and a long press asks before deleting. The add button runs a chain of
 * dialogs (CRM choice, then name) that ends in a new row and the sign-in screen.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * The CRM connections (table log): add one, open one for its settings, delete one (long press).
 * In multi mode this is also the last intro page.
 */
public class MultiLogActivity extends ZeroActivity {

	private static final String LOG_TAG = "MultiLogActivity";

	/** One connection as the list shows it. */
	private static class ConnInfo {
		/**
		 * Row id in table log; it is what becomes the current connection and what a delete
		 * removes.
		 */
		int id;
		String name;
		String crmName;
		boolean lead;
		boolean logged;
	}

	/**
	 * Backing list of the adapter and the source of the click positions. It is only cleared and
	 * refilled, never replaced, so a position in the ListView is always the same index here.
	 */
	private final ArrayList<ConnInfo> connList = new ArrayList<>();
	private ArrayAdapter<ConnInfo> adapter;
	private BroadcastReceiver refreshReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opened only for the settings, or as the end of the intro: the screen is the same.
		Log.d(LOG_TAG, "onCreate; prefs = " + getIntent().getBooleanExtra("Prefs", false));
		setContentView(R.layout.multi_log);

		// The intro is over once the user reaches the connections.
		Crm.savePrefsByKey(this, "IntroViewShowed", true);

		// The base getView fills text1 from ConnInfo's default toString, and both lines are then
		// overwritten, so ConnInfo needs no toString. The second line joins CRM name, lead or
		// contact, and logged or not through the multi_log_row_info format.
		adapter = new ArrayAdapter<ConnInfo>(this, android.R.layout.simple_list_item_2, android.R.id.text1, connList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				ConnInfo info = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(info.name);
				((TextView) view.findViewById(android.R.id.text2)).setText(getString(R.string.multi_log_row_info,
						info.crmName,
						getString(info.lead ? R.string.multi_log_lead : R.string.multi_log_contact),
						getString(info.logged ? R.string.multi_log_logged : R.string.multi_log_not_logged)));
				return view;
			}
		};

		ListView listView = (ListView) findViewById(R.id.multiLogList);
		// With no rows, the multiLogEmpty view shows in place of the list.
		listView.setEmptyView(findViewById(R.id.multiLogEmpty));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openConnection(connList.get(position));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				confirmDelete(connList.get(position));
				// Returning true consumes the long press, so no ordinary item click follows it.
				return true;
			}
		});
		// the list is loaded in onResume
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new receiver is made on each start and dropped in onStop, so broadcasts reload the
		// list only while the screen is visible.
		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(LOG_TAG, "refresh broadcast", 5);
				refreshList();
			}
		};
		// DBManager sends it after every write to table log.
		ContextCompat.registerReceiver(this, refreshReceiver,
				new IntentFilter("aa.refresh.list.broadcast"),
				ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The null reset after unregistering keeps a later onStop from unregistering the same
		// receiver twice.
		if (refreshReceiver != null) {
			unregisterReceiver(refreshReceiver);
			refreshReceiver = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads after returning from the settings or sign-in screens, which may have changed
		// rows while the receiver was off.
		refreshList();
	}

	/** Reloads the connections: id, name and logged flag from table log, CRM and lead from the connection. */
	private void refreshList() {
		ArrayList<GlobalVariables.CrmInfo> logs = new ArrayList<>();
		CrmData.fillArray(logs, false, false);

		connList.clear();
		// For example, a row with flag 1 whose CrmLogInfo has is_lead 0 shows as logged and
		// contact. If CrmLogInfo throws, the row still appears with an empty CRM name and as a
		// contact.
		for (GlobalVariables.CrmInfo row : logs) {
			ConnInfo info = new ConnInfo();
			info.id = row.id;
			info.name = row.name != null ? row.name : "";
			info.logged = row.flag == 1;
			info.crmName = "";
			try {
				CrmLogInfo crmLogInfo = new CrmLogInfo(row.id);
				info.crmName = crmLogInfo.crmName;
				info.lead = crmLogInfo.is_lead == 1;
			} catch (Exception e) {
				Log.e(LOG_TAG, "refreshList; id = " + row.id + " E: " + e.getMessage());
			}
			connList.add(info);
		}
		// Needed because connList was changed in place; without it the ListView keeps showing
		// stale rows.
		adapter.notifyDataSetChanged();
		Log.d(LOG_TAG, "refreshList; count = " + connList.size(), 5);
	}

	private void openConnection(ConnInfo info) {
		Log.d(LOG_TAG, "openConnection " + info.id);
		// The tapped row becomes the current connection before its settings screen starts.
		CrmData.setCurrentCrm(info.id);
		Intent intent = new Intent(this, CrmPreferencesActivity.class);
		intent.putExtra("connect_namee", info.name);
		intent.putExtra("connect_id", info.id);
		startActivity(intent);
	}

	private void confirmDelete(final ConnInfo info) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.warning)
				.setMessage(getString(R.string.multi_log_delete_msg, info.name))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d(LOG_TAG, "delete " + info.id);
						// The list is reloaded right after the delete, so the row disappears
						// without waiting for the broadcast.
						DBManager.deleteFtomTableLog(info.id);
						refreshList();
						// the deleted one may have been the current connection
						CrmData.setDfaultCurrentCrm();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	/** Add: pick a CRM, name the connection, then sign in to it. */
	public void onAddClick(View v) {
		Log.d(LOG_TAG, "onAddClick");
		final ArrayList<GlobalVariables.CrmInfo> crms = new ArrayList<>();
		CrmData.fillArray(crms, false, true);
		// With no CRM to offer, the add ends silently, leaving only a log line.
		if (crms.isEmpty()) {
			Log.e(LOG_TAG, "onAddClick; no crm");
			return;
		}

		String[] names = new String[crms.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = crms.get(i).name;
		}

		new AlertDialog.Builder(this)
				.setTitle(R.string.multi_log_select_crm)
				.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showNameDialog(crms.get(which));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private void showNameDialog(final GlobalVariables.CrmInfo crm) {
		final EditText nameEdit = new EditText(this);
		nameEdit.setSingleLine(true);
		// The field is prefilled with the CRM name and fully selected, so typing replaces it.
		nameEdit.setText(crm.name);
		nameEdit.selectAll();

		new AlertDialog.Builder(this)
				.setTitle(R.string.multi_log_name_title)
				.setView(nameEdit)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = nameEdit.getText().toString().trim();
						// A blank or spaces-only name falls back to the CRM name, e.g. "   " trims
						// to "" and crm.name is used.
						addConnection(crm, TextUtils.isEmpty(name) ? crm.name : name);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private void addConnection(GlobalVariables.CrmInfo crm, String name) {
		// crm.flag is the CRM's lead flag: a CRM with leads saves leads by default
		long newId = DBManager.changeTableLog(0, crm.id, name, "", "", "", "", "", "", crm.flag, 0, "", "", true);
		Log.d(LOG_TAG, "addConnection " + crm.id + " -> " + newId);
		// A negative id means no row was written; the user gets a toast and nothing else changes.
		if (newId < 0) {
			Toast.makeText(this, R.string.multi_log_add_error, Toast.LENGTH_LONG).show();
			return;
		}

		// The new row becomes current, and its id and name go to IntroActivity2Crm, which
		// continues with the sign-in.
		CrmData.setCurrentCrm((int) newId);
		Intent intent = new Intent(this, IntroActivity2Crm.class);
		intent.putExtra("connect_namee", name);
		intent.putExtra("connect_id", (int) newId);
		startActivity(intent);
	}
}
