/*
 * Creates the app's SQLite schema on first open and fills the crm table from CRM_TYPES. onCreate
 * makes the crm and log tables, adds the banner table and inserts one crm row per type. Log rows
 * point at crm rows through crm_id, which CrmLogInfo joins on. The schema is at version 1 and
 * onUpgrade changes nothing, so on existing installs a new column or table only appears after a
 * version bump with upgrade code.
 */
package com.fenvidex.businesscardreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app database: crm (the CRM types the app can connect to), log (one row per connection)
 * and baner (downloaded banners).
 */
public class DB extends SQLiteOpenHelper
{
	private static final String TAG = "DB";

	/**
	 * Changing the file name makes the app start with a new, empty database.
	 */
	private static final String DB_NAME = "bcr.db";
	/**
	 * onCreate runs only when no database file with this name exists; raising this number makes
	 * SQLiteOpenHelper call onUpgrade instead.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Every crm row is given this provider.
	 */
	private static final String PROVIDER = "bcr2crm";
	/** Default URL of the types with a URL row; CrmPreferencesActivity refuses it as an answer. */
	private static final String DEF_URL = "https://your-company.example";
	private static final String DEF_SHEET_URL = "https://docs.google.com/spreadsheets/d/your-sheet-id";

	/**
	 * One row per CRM type, _id = position + 1 (the crm_id-indexed string arrays rely on it).
	 * Columns: tp, name, show_login, custom_url, lead, multi_save, oauth.
	 */
	private static final Object[][] CRM_TYPES = {
		{"googlesheet",      "Google Sheets",          0, 1, 0, 0, 0},
		{"salesforcecrm",    "Salesforce CRM",         1, 0, 1, 1, 0},
		{"nimblecrm",        "Nimble",                 0, 0, 0, 0, 0},
		{"workbookscrm",     "Workbooks CRM",          1, 0, 1, 1, 0},
		{"actcrm",           "Act! Essentials",        0, 0, 0, 0, 0},
		{"actpremcrm",       "Act! Premium",           1, 1, 0, 0, 0},
		{"sugarcrm",         "SugarCRM",               1, 1, 1, 1, 0},
		{"suitecrm",         "SuiteCRM",               1, 1, 1, 1, 0},
		{"amocrm",           "amoCRM",                 1, 1, 1, 0, 0},
		{"solvecrm",         "Solve CRM",              1, 0, 0, 0, 0},
		{"closeiocrm",       "Close.io",               0, 0, 1, 0, 0},
		{"megaplancrm",      "Megaplan",               1, 1, 0, 0, 0},
		{"apptivocrm",       "Apptivo",                1, 0, 1, 0, 0},
		{"bpmonline",        "bpm'online",             1, 1, 1, 0, 0},
		{"capsulecrm",       "Capsule CRM",            0, 1, 0, 0, 1},
		{"onepagecrm",       "OnePageCRM",             1, 0, 0, 0, 0},
		{"msdynamicscrm",    "Microsoft Dynamics CRM", 1, 1, 1, 1, 0},
		{"pipedrivecrm",     "Pipedrive",              0, 0, 0, 0, 0},
		{"bitrix24",         "Bitrix24",               1, 1, 1, 0, 0},
		{"basecrm",          "Base CRM",               0, 0, 1, 0, 0},
		{"highrisecrm",      "Highrise",               0, 1, 0, 0, 0},
		{"fibrecrm",         "FibreCRM",               1, 1, 1, 1, 0},
		{"freshsalescrm",    "Freshsales",             0, 1, 1, 0, 0},
		{"pipelinedealscrm", "PipelineDeals",          0, 0, 0, 0, 0},
		{"zohocrm",          "Zoho CRM",               0, 0, 1, 1, 1},
		{"zurmocrm",         "Zurmo",                  1, 1, 1, 0, 0},
		{"salesflarecrm",    "Salesflare",             0, 0, 0, 0, 0},
		{"orocrm",           "OroCRM",                 1, 1, 1, 0, 0},
		{"vtigercrm",        "Vtiger CRM",             1, 1, 1, 1, 0},
		{"hubspotcrm",       "HubSpot CRM",            0, 0, 0, 0, 0},
		{"prosperworkscrm",  "ProsperWorks",           1, 0, 1, 1, 0},
		{"salesforceiqcrm",  "SalesforceIQ",           1, 0, 0, 0, 0},
		{"insightlycrm",     "Insightly",              0, 0, 1, 1, 0},
	};

	/**
	 * SQLiteOpenHelper opens the file lazily on the first readable or writable request, not in the
	 * constructor.
	 */
	public DB(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Log.d(TAG, "onCreate", 5);
		// The flags are integer columns with default 0. crm._id is given explicitly by
		// fillCrmTable, while log._id is assigned by autoincrement.
		db.execSQL("create table crm (_id integer primary key, name text, tp text, provider text, "
				+ "lead integer default 0, multi_save integer default 0, show_login integer default 0, "
				+ "custom_url integer default 0, def_url text, paw_url text, oauth integer default 0)");
		// logged is the flag CrmLogInfo.save recomputes, and the other log columns match the
		// fields CrmLogInfo reads.
		db.execSQL("create table log (_id integer primary key autoincrement, nameConn text, crm_id integer, "
				+ "key text, url text, login text, psw text, sec_key text, is_lead integer default 0, "
				+ "logged integer default 0, tmp2 text, custom_field text, pred_custom_value text)");
		// SQLiteOpenHelper runs onCreate inside a transaction, so a failing insert rolls back the
		// new tables too, and onCreate runs again on the next open.
		addBanerTable(db);
		fillCrmTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Version 1 is the only schema so far.
		Log.d(TAG, "onUpgrade " + oldVersion + " -> " + newVersion, 5);
	}

	/** Creates the banner table when it is missing. */
	public static void addBanerTable(SQLiteDatabase db)
	{
		// "if not exists" lets this run against a database that already has the table.
		db.execSQL("create table if not exists baner (_id integer primary key autoincrement, "
				+ "baner_id text, filename text, ver integer)");
	}

	private static void fillCrmTable(SQLiteDatabase db)
	{
		// Row order fixes the ids: the first entry gets _id 1 and the last gets 33. Inserting a
		// type in the middle therefore shifts every later id and the string arrays indexed by
		// crm_id.
		for (int i = 0; i < CRM_TYPES.length; i++) {
			Object[] row = CRM_TYPES[i];
			// The casts expect each row to hold two Strings followed by five Integers; any other
			// shape throws ClassCastException during onCreate.
			String tp = (String) row[0];
			// Types with a URL row get DEF_SHEET_URL for googlesheet and DEF_URL otherwise. The
			// rest get a vendor URL built from tp with one trailing "crm" removed; a tp without
			// that suffix is used whole.
			boolean hasUrl = (Integer) row[3] == 1;
			ContentValues cv = new ContentValues();
			cv.put("_id", i + 1);
			cv.put("tp", tp);
			cv.put("name", (String) row[1]);
			cv.put("provider", PROVIDER);
			cv.put("show_login", (Integer) row[2]);
			cv.put("custom_url", (Integer) row[3]);
			cv.put("lead", (Integer) row[4]);
			cv.put("multi_save", (Integer) row[5]);
			cv.put("oauth", (Integer) row[6]);
			// Hosted types have no URL row: their default URL is the vendor's site, which
			// EditBaseCrmActivity needs as the connection's URL.
			cv.put("def_url", hasUrl ? ("googlesheet".equals(tp) ? DEF_SHEET_URL : DEF_URL)
					: "https://www." + tp.replaceAll("crm$", "") + ".com");
			// paw_url is always left empty.
			cv.put("paw_url", "");
			// insertOrThrow makes a clash on _id abort onCreate instead of silently skipping the
			// row.
			db.insertOrThrow("crm", null, cv);
		}
		Log.d(TAG, "fillCrmTable rows - " + CRM_TYPES.length, 5);
	}
}
