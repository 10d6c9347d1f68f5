/*
 * Loads one connection by reading a log row joined with its crm row into public fields, and writes
 * the log part back through DBManager. The constructors pick the row either by id or as the lowest
 * id. load maps the SELECT columns by position, so the column list and the index reads must always
 * change together. save first rereads the stored connection name, computes the logged flag from
 * this object through CrmData, and then hands every log field to DBManager.changeTableLog.
 */
package com.fenvidex.businesscardreader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One connection: a row of table log joined with the row of table crm it points at.
 */
public class CrmLogInfo
{
	private static final String TAG = "CrmLogInfo";

	/**
	 * This is an inner join, so a log row whose crm_id matches no crm row is treated as missing
	 * and the constructors throw.
	 */
	private static final String SELECT = "select l._id, l.nameConn, l.crm_id, l.key, l.url, l.login, l.psw, l.sec_key, "
			+ "l.is_lead, l.tmp2, l.custom_field, l.pred_custom_value, "
			+ "c.name, c.provider, c.tp, c.multi_save, c.lead, c.show_login, c.custom_url, c.def_url, c.paw_url "
			+ "from log l join crm c on c._id = l.crm_id";

	// from table crm
	public int crm_id;
	public String crmName;
	public String provider;
	public String type;
	public int multi_save;
	public int lead;
	public int show_login;
	public int custom_url;
	public String def_url;
	public String paw_url;

	// from table log
	public int id;
	public String nameConn;
	public String url;
	public String login;
	public String psw;
	public String key;
	public String secret;
	public int is_lead;
	public String custom_field;
	public String pred_custom_value;
	public String tmp2;

	/** Loads the connection with log._id = logId; throws when there is none. */
	public CrmLogInfo(int logId)
	{
		load(SELECT + " where l._id = ?", new String[] {String.valueOf(logId)});
	}

	/** Loads the default connection (the first log row by _id); throws when there is none. */
	public CrmLogInfo()
	{
		load(SELECT + " order by l._id limit 1", null);
	}

	private void load(String sql, String[] args)
	{
		// The openDatabase call is paired with closeDatabase in the finally block, which also runs
		// when a missing row throws.
		SQLiteDatabase db = DBManager.getInstance().openDatabase();
		Cursor cur = null;
		try {
			cur = db.rawQuery(sql, args);
			// With no row this throws IllegalArgumentException; the message includes the id when
			// there is one, since the default query has no arguments.
			if (!cur.moveToFirst()) {
				throw new IllegalArgumentException("connection not found" + (args != null ? " - " + args[0] : ""));
			}
			// Indexes follow the SELECT order: 0 to 11 come from log and 12 to 20 from crm. The
			// integer columns are read with getInt, the text columns through str.
			id = cur.getInt(0);
			nameConn = str(cur, 1);
			crm_id = cur.getInt(2);
			key = str(cur, 3);
			url = str(cur, 4);
			login = str(cur, 5);
			psw = str(cur, 6);
			// The log column sec_key fills the field named secret.
			secret = str(cur, 7);
			is_lead = cur.getInt(8);
			tmp2 = str(cur, 9);
			custom_field = str(cur, 10);
			pred_custom_value = str(cur, 11);
			crmName = str(cur, 12);
			provider = str(cur, 13);
			type = str(cur, 14);
			multi_save = cur.getInt(15);
			lead = cur.getInt(16);
			show_login = cur.getInt(17);
			custom_url = cur.getInt(18);
			def_url = str(cur, 19);
			paw_url = str(cur, 20);
			Log.d(TAG, "load id - " + id + "; type - " + type, 5);
		} finally {
			if (cur != null) cur.close();
			DBManager.getInstance().closeDatabase();
		}
	}

	/** SQL NULL reads as "" so callers can compare and parse the values directly. */
	private static String str(Cursor cur, int idx)
	{
		return cur.isNull(idx) ? "" : cur.getString(idx);
	}

	/**
	 * Writes the connection back to its log row, with logged recomputed from the account fields.
	 * settingsOnly (true when only lead/custom-field/tmp2 values changed, false for account
	 * changes) needs no different handling: the whole row is written either way.
	 */
	public void save(boolean settingsOnly)
	{
		// The connection name is renamed directly in the table (DBManager.changeNameConnTableLog),
		// so the stored name is kept rather than this object's possibly older copy.
		SQLiteDatabase db = DBManager.getInstance().openDatabase();
		// try-with-resources closes the cursor before closeDatabase runs in the finally block.
		try (Cursor cur = db.rawQuery("select nameConn from log where _id = ?", new String[] {String.valueOf(id)})) {
			// A missing row or a NULL name leaves this object's name in place.
			if (cur.moveToFirst() && !cur.isNull(0)) {
				nameConn = cur.getString(0);
			}
		} catch (Exception e) {
			// A failed read is only logged, and the save goes on with the current name.
			Log.e(TAG, "save; read name E: " + e.getMessage());
		} finally {
			DBManager.getInstance().closeDatabase();
		}
		// Computed at save time from the current field values, so the stored flag follows the
		// latest account values.
		int logged = CrmData.isLoggedCrm(this) ? 1 : 0;
		Log.d(TAG, "save id - " + id + "; settingsOnly - " + settingsOnly + "; logged - " + logged, 5);
		DBManager.changeTableLog(id, crm_id, nameConn, key, url, login, psw, secret, tmp2, is_lead, logged,
				custom_field, pred_custom_value, false);
	}
}
