/*
 * Keeps one process-wide record of the selected CRM connection (curCrmLogInfo) and answers
 * settings questions about it. When nothing is selected, it falls back to string and boolean
 * resources or to the "Prefs" shared preferences. Most static methods read the Context that the
 * constructor stores, so an instance must be created before they are called. setCurrentCrm or
 * setDfaultCurrentCrm picks the record; getters then read its fields, and setters change them and
 * persist them through CrmLogInfo.save. Lists and counts are read from the "log" and "crm" tables
 * through DBManager, and multi-mode array resources are indexed by the record's crm_id.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * All state is static, so every instance shares the same context, mode flag and selected record;
 * constructing a second object changes none of them.
 */
public class CrmData
{
	private static final String LOG_TAG = "CrmData";

	/**
	 * Null until the first constructor call; getters that resolve resources through it fail before
	 * then.
	 */
	private static Context	context				= null;
	/**
	 * In multi mode, counts come from the database and per-CRM texts come from array resources
	 * indexed by crm_id; in single mode, plain string resources are used.
	 */
	private static boolean	isMultiMode			= false;
	/**
	 * Read once from a boolean resource in the constructor, so the getter needs no resource
	 * lookup.
	 */
	private static boolean	isCognitoIgnore		= false;

	/**
	 * Marks that construction has already happened; only the first object is stored here.
	 */
	private static CrmData	instance			= null;
	/**
	 * Null means no connection is selected, and each getter then uses its resource or preference
	 * fallback.
	 */
	private static CrmLogInfo curCrmLogInfo		= null;

	/** Конструктор.
	 */
	public CrmData(Context context, boolean isMultiModeIn)
	{
		// Only the first construction records the context and mode; later calls with another
		// context or flag are ignored.
		if (instance == null)
		{
			CrmData.context = context;
			isMultiMode = isMultiModeIn;
			instance = this;

			CrmData.isCognitoIgnore = context.getResources().getBoolean(R.bool.cognito_ignore);
		}
	}

	/** Список подключенных CRM.
	 */
	public static void fillArray(ArrayList<GlobalVariables.CrmInfo> crmArrayInfo, boolean fromLoggedList, boolean fromTablCrm)
	{
		Log.d(LOG_TAG, String.format("fillArray arr (logged = %s) or data from crm (fromTablCrm = %s)", fromLoggedList, fromTablCrm), 5);
		try
		{
			SQLiteDatabase base = DBManager.getInstance().openDatabase();
			// Three query shapes: by default every "log" row (_id, nameConn, logged). fromTablCrm
			// replaces it with the "crm" table sorted by name. fromLoggedList filters logged = 1
			// only when fromTablCrm is false. For example, both flags true gives the unfiltered
			// crm table.
			String sql = "select _id,nameConn,logged from log";
			if (fromTablCrm)
				sql = "select _id,name,lead from crm order by name";
			else if (fromLoggedList)
				sql = sql + " where logged = 1";
			Cursor cursor = base.rawQuery(sql, null);

			if (cursor != null)
			{
				cursor.moveToFirst();
				if (cursor.moveToFirst())
				{
					do
					{
						// Columns are read by position, so the third int is the logged flag for
						// "log" rows and the lead flag for "crm" rows. Rows are appended to the
						// caller's list without clearing it first, so calling twice adds the
						// entries twice.
						GlobalVariables.CrmInfo crmInfo = new GlobalVariables.CrmInfo(cursor.getInt(0), cursor.getString(1), cursor.getInt(2));
						crmArrayInfo.add(crmInfo);
					}
					while (cursor.moveToNext());
				}
				else Log.e(LOG_TAG, "fillArray dont find ");

				cursor.close();
			}

			DBManager.getInstance().closeDatabase();

			Log.d(LOG_TAG, "fillArray items - " + crmArrayInfo.size(), 5);
		}
		catch (Exception e)
		{
			// Failures are only logged; the caller's list keeps whatever rows were added before
			// the error.
			Log.e(LOG_TAG,"fillArray E " + e.getMessage());
		}
	}

	/** Список подключенных CRM (название).
	 */
	public static String[] getLoggedNameArray(boolean fullName)
	{
		// Delegates to DBManager; a null result is passed on to the caller unchanged.
		String[] crmName = DBManager.getLoggedArray(false);
		if (crmName == null) return null;

		Log.d(LOG_TAG, "getLoggedNameArray = " + crmName.length, 5);

		return crmName;
	}

	/** Количество подключенных CRM.
	 */
	public static int getCountLoggedCrm()
	{
		int count = 0;

		// In single mode the database is not queried and 0 is returned.
		if (isMultiMode) {
			String[] result = DBManager.getSingleRow(null, "select count(*) from log where logged = 1", 1);

			try {
				// A null row or a non-numeric value throws here and is caught, leaving count at 0.
				count = Integer.parseInt(result[0]);
				Log.d(LOG_TAG, "getCountLoggedCrm = " + count, 5);
			} catch (Exception e) {
				Log.e(LOG_TAG,"getCountLoggedCrm E " + e.getMessage());
			}
		}

		return count;
	}

	/** Короткое название CRM (полное название в нижнем регистре без слова crm).
	 */
	private static String getShortNameCrm(String text)
	{
		// Lower-cases the name, removes every "crm" substring and trims the ends; for example, "My
		// CRM Pro" becomes "my  pro", keeping the inner double space.
		return text.toLowerCase().replaceAll("crm","").trim();
	}

	/** Выбор текущей CRM.
	 */
	public static boolean setCurrentCrm(int crmId)
	{
		boolean res;

		try {
			// A throwing CrmLogInfo constructor clears the selection, so the previous record is
			// dropped and getters fall back to defaults.
			curCrmLogInfo = new CrmLogInfo(crmId);
			res = true;
		}
		catch (Exception e) {
			Log.e(LOG_TAG,"setCurrentCrm ERROR position - " + crmId);
			curCrmLogInfo = null;
			res = false;
		}

		return res;
	}

	/** Выбор Default текущей CRM.
	 */
	public static boolean setDfaultCurrentCrm()
	{
		boolean res;

		try {
			// Same as setCurrentCrm, but uses the no-argument CrmLogInfo constructor to pick the
			// default record.
			curCrmLogInfo = new CrmLogInfo();
			res = true;
		}
		catch (Exception e) {
			Log.e(LOG_TAG,"setDfaultCurrentCrm E - " + e.getMessage());
			curCrmLogInfo = null;
			res = false;
		}

		return res;
	}

	/** Название текущей CRM.
	 */
	public static String getFullNameCurrentCrm()
	{
		// With no selection, the display name comes from a string resource, which needs the stored
		// context.
		String result = curCrmLogInfo != null ? curCrmLogInfo.crmName : context.getString(R.string.intro_crm_name);

		return result;
	}

	/** Provider crm.
	 */
	public static String get_crm_provider()
	{
		String res;

		if (curCrmLogInfo != null) {
			res = curCrmLogInfo.provider;
		}
		else
		{
			Log.e(LOG_TAG,"crmProviderArray - unkn currPos");
			// An empty provider string signals that no connection is selected.
			res = "";
		}

		return res;
	}

	/** Type crm ('vtigercrm','salesforcecrm', 'actpremcrm', ...)
	 */
	public static String get_crm_type()
	{
		String res = context.getString(R.string.crm_type);

		// When the resource type equals this literal, a non-empty "actcrmtype" preference
		// overrides it and the selected record's type is never consulted. Otherwise the selected
		// record's type wins over the resource.
		if (res.equalsIgnoreCase("actselcrm")) {
			String val = Crm.getPrefsByKey(context, "actcrmtype");
			if (!TextUtils.isEmpty(val))
				res = val;
		}
		else if (curCrmLogInfo != null) {
			res = curCrmLogInfo.type;
		}

		return res;
	}

	/** Supporting multitype save.
	 */
	public static boolean isMultitypeSaveSupport()
	{
		boolean res;

		if (curCrmLogInfo != null) {
			// Stored as an int; only 1 counts as true.
			res = curCrmLogInfo.multi_save == 1;
		}
		else
			res = context.getResources().getBoolean(R.bool.crm_multitype_data_support);

		return res;
	}

	/** Lead saving by default.
	 */
	public static boolean isWillSaveLeadDefault()
	{
		boolean res;

		if (curCrmLogInfo != null) {
			// Only lead == 1 means leads are saved by default; with no selection, the boolean
			// resource decides.
			res = curCrmLogInfo.lead == 1;
		}
		else
			res = context.getResources().getBoolean(R.bool.crm_lead_data_support);

		return res;
	}

	/**
	 * Uses the record's is_lead flag. Without a record it reads the "need_lead" preference, whose
	 * default comes from isWillSaveLeadDefault, which falls back to the resource.
	 */
	public static boolean isLeadNeedSave(Context context)
	{
		boolean res;

		if (curCrmLogInfo != null) {
			res = curCrmLogInfo.is_lead == 1;
		}
		else {
			SharedPreferences prefs = context.getSharedPreferences("Prefs",
					Context.MODE_PRIVATE);
			res = prefs.getBoolean("need_lead", isWillSaveLeadDefault());
		}

		return res;
	}

	public static void saveIsLeadNeedSave(Context context, boolean val)
	{
		// Writes to the same place isLeadNeedSave reads: the selected record (saved with true) or
		// the "need_lead" preference.
		if (curCrmLogInfo != null) {
			curCrmLogInfo.is_lead = val ? 1 : 0;
			curCrmLogInfo.save(true);
		}
		else {
			Crm.savePrefsByKey(context,"need_lead", val);
		}
	}

	/**
	 * When all is false, null or empty arguments keep the stored values, allowing partial updates.
	 * For example, url "" and login "bob" change only login. When all is true, every field is
	 * overwritten, including with empty values.
	 */
	public static void saveCrmAccountInfo(Context context, String url, String login, String psw, String key, String secret, boolean all)
	{
		if (curCrmLogInfo != null) {
			if (!TextUtils.isEmpty(url) || all) curCrmLogInfo.url = url;
			if (!TextUtils.isEmpty(login) || all) curCrmLogInfo.login = login;
			if (!TextUtils.isEmpty(psw) || all) curCrmLogInfo.psw = psw;
			if (!TextUtils.isEmpty(key) || all) curCrmLogInfo.key = key;
			if (!TextUtils.isEmpty(secret) || all) curCrmLogInfo.secret = secret;
			curCrmLogInfo.save(false);
		}
		else {
			// Without a selected record nothing is stored; the user only sees an error toast.
			Log.e(LOG_TAG,"saveIsLeadNeedSave error saveCrmAccountInfo!!! (curCrmLogInfo - empty!)");
			Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
		}
	}

	/** Key crm-provider.
	 */
	public static String getCrmKey(Context context)
	{
		String res;

		// The provider check comes first. getData2CrmKey also returns the record's key when one is
		// selected, so the branches differ only without a record: the "data2crmkey" preference
		// versus "crmKey".
		if (Crm.getCrmProvider(context).equalsIgnoreCase("data2crm")) {
			res = getData2CrmKey(context);
		}
		else if (curCrmLogInfo != null) {
			res = curCrmLogInfo.key;
		}
		else
			res = Crm.getPrefsByKey(context,"crmKey");

		return res;
	}

	/** Save key crm-provider.
	 */
	public static void saveCrmKey(Context context, String key, boolean update)
	{
		Log.d(LOG_TAG, "saveCrmKey ...", 1);
		// Unlike getCrmKey, there is no preference fallback when saving; without a record the key
		// is discarded and a toast is shown.
		if (curCrmLogInfo != null) {
			curCrmLogInfo.key = key;
			curCrmLogInfo.save(false);
		}
		else {
			Log.e(LOG_TAG,"saveCrmKey error save key!!! (curCrmLogInfo - empty!)");
			Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
		}
	}

	/** Securety key crm-provider.
	 */
	public static String getCrmSecurityKey(Context context)
	{
		String res;

		// Without a record, the value is read from the "crmSecureKey" preference.
		if (curCrmLogInfo != null) {
			res = curCrmLogInfo.secret;
		}
		else
			res = Crm.getPrefsByKey(context,"crmSecureKey");

		return res;
	}

	/** Securety key crm-provider.
	 */
	public static void saveCrmSecurityKey(Context context, String key, boolean update)
	{
		Log.d(LOG_TAG,"saveCrmSecurityKey ...");
		// Like saveCrmKey, this persists only through the selected record.
		if (curCrmLogInfo != null) {
			curCrmLogInfo.secret = key;
			curCrmLogInfo.save(false);
		}
		else {
			Log.e(LOG_TAG,"saveCrmSecurityKey error save key!!! (curCrmLogInfo - empty!)");
			Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
		}
	}

	/** Password crm-provider.
	 */
	public static String getCrmPassword(Context context)
	{
		String res;

		// Without a record, the value is read from the "crmPwd" preference.
		if (curCrmLogInfo != null) {
			res = curCrmLogInfo.psw;
		}
		else
			res = Crm.getPrefsByKey(context,"crmPwd");

		return res;
	}

	/** Save password crm-provider.
	 */
	public static void saveCrmPsw(Context context, String psw, boolean update)
	{
		Log.d(LOG_TAG,"saveCrmPsw ...");
		// Writes only to the selected record; the "crmPwd" preference read by getCrmPassword is
		// not updated here.
		if (curCrmLogInfo != null) {
			curCrmLogInfo.psw = psw;
			curCrmLogInfo.save(false);
		}
		else {
			Log.e(LOG_TAG,"saveCrmKey error save psw!!! (curCrmLogInfo - empty!)");
			Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
		}
	}

	/** User name crm-provider.
	 */
	public static String getCrmUserName(Context context)
	{
		String res;

		// Without a record, the value is read from the "crmUserName" preference.
		if (curCrmLogInfo != null) {
			res = curCrmLogInfo.login;
		}
		else
			res = Crm.getPrefsByKey(context,"crmUserName");

		return res;
	}

	/** Default crm url for crm-provider.
	 */
	public static String get_crm_default_url()
	{
		String res;

		// The record's def_url takes precedence over the resource default.
		if (curCrmLogInfo != null) {
			res = curCrmLogInfo.def_url;
		}
		else
			res = context.getString(R.string.crm_default_url);

		return res;
	}

	/** Url crm-provider.
	 */
	public static String getCrmUrl(Context context)
	{
		String res;

		if (curCrmLogInfo != null) {
			res = curCrmLogInfo.url;
		}
		else
			res = "";

		// An empty stored URL falls back to get_crm_default_url. For example, a record with url ""
		// and def_url set returns def_url; with no record, the resource URL is returned.
		if (TextUtils.isEmpty(res))
			res = get_crm_default_url();

		return res;
	}

	/** Save url crm-provider.
	 */
	public static void saveCrmUrl(Context context, String url, boolean update)
	{
		Log.d(LOG_TAG,"saveCrmUrl ...");
		// Writes only to the selected record; getCrmUrl will still substitute the default when an
		// empty URL is saved here.
		if (curCrmLogInfo != null) {
			curCrmLogInfo.url = url;
			curCrmLogInfo.save(false);
		}
		else {
			Log.e(LOG_TAG,"saveCrmKey error save url!!! (curCrmLogInfo - empty!)");
			Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
		}
	}

	/** Type billing.
	 */
	public static String getBillingType()
	{
		// Always the constant "1".
		return "1";
	}

	/** Save setting billing for crm.
	 */
	public static void setBillingType(String type)
	{
		String def = getBillingType();
		if (!def.equalsIgnoreCase("1")) {
			Log.e(LOG_TAG,"setBillingType - new val: " + "1");
			Crm.savePrefsByKey(context, "type_billing", "1");
		}
	}

	/** Provider support additional field crm login.
	 */
	public static String get_crm_show_login_field()
	{
		String res;

		if (curCrmLogInfo != null) {
			// Converts the int flag into the "yes"/"no" strings callers compare. With no selection
			// it returns "yes", so the login field is shown.
			res = curCrmLogInfo.show_login == 1 ? "yes" : "no";
		}
		else
		{
			Log.e(LOG_TAG,"get_crm_show_login_field_array - unkn currPos");
			res = "yes";
		}

		return res;
	}

	/** Provider support show additionla security key field.
	 */
	public static String get_crm_use_additionla_security_key()
	{
		String res;

		// Either of the two listed record types forces "yes"; every other case, including no
		// selection, uses the resource.
		if ((curCrmLogInfo != null) && (curCrmLogInfo.type.equalsIgnoreCase("salesforcecrm") || curCrmLogInfo.type.equalsIgnoreCase("actpremcrm"))) {
			res = "yes";
		}
		else
			res = context.getString(R.string.crm_use_additionla_security_key);

		return res;
	}

	/** Provider support additional field crm password.
	 */
	public static String get_crm_show_password_field()
	{
		// Depends only on the resource, never on the selected record.
		return context.getString(R.string.crm_show_password_field);
	}

	/** Provider url field support.
	 */
	public static String get_crm_custom_url_support()
	{
		String res;

		if (curCrmLogInfo != null) {
			// 1 gives "yes", any other value gives "no"; with no selection it returns "yes".
			res = curCrmLogInfo.custom_url == 1 ? "yes" : "no";
		}
		else
		{
			Log.e(LOG_TAG, "crm_custom_url_support_array - unkn currPos");
			res = "yes";
		}

		return res;
	}

	/** Provider support additional custom field.
	 */
	public static String get_crm_show_custom_fields()
	{
		String res;

		// Only this record type forces "yes"; otherwise the resource value is returned.
		if ((curCrmLogInfo != null) && curCrmLogInfo.type.equalsIgnoreCase("vtigercrm"))
		{
			res = "yes";
		}
		else
			res = context.getString(R.string.crm_show_custom_fields);

		return res;
	}

	/** Additional info for sec. field crm login.
	 */
	public static String get_prefs_crm_add_info()
	{
		String res;

		// Only the one listed type gets extra info text; all other cases return an empty string.
		if ((curCrmLogInfo != null) && curCrmLogInfo.type.equalsIgnoreCase("salesforcecrm")) {
			res = context.getString(R.string.prefs_crm_add_info);
		}
		else {
			res = "";
		}

		return res;
	}

	/** Title of the password field.
	 */
	public static String get_prefs_crm_psw_title()
	{
		String res;

		if (isMultiMode)
		{
			// In multi mode, the title comes from an array resource at index crm_id, so crm_id
			// must be a valid index of that array. An empty entry or no selection falls back to
			// the generic password title.
			res = (curCrmLogInfo != null) ?
					context.getResources().getStringArray(R.array.prefs_crm_psw_title_array)[curCrmLogInfo.crm_id] : "";

			if (TextUtils.isEmpty(res))
				res = context.getString(R.string.prefs_crm_password_title);
		}
		else
		if (curCrmLogInfo != null && curCrmLogInfo.type.equalsIgnoreCase("actpremcrm"))
		{
			res = context.getString(R.string.prefs_crm_password_title);
		}
		else
			res = context.getString(R.string.prefs_crm_password_title);

		return res;
	}

	/** Title of the secret key field.
	 */
	public static String get_prefs_crm_secret_key_title()
	{
		String res;

		if (curCrmLogInfo != null)
		{
			// The title depends on the record type: one of two resource strings, or empty for
			// every other type and when nothing is selected.
			if (curCrmLogInfo.type.equalsIgnoreCase("salesforcecrm"))
			{
				res = context.getString(R.string.prefs_crm_security_key_title);
			}
			else
			if (curCrmLogInfo.type.equalsIgnoreCase("actpremcrm"))
			{
				res = context.getString(R.string.act_db_name_title);
			}
			else
				res = "";
		}
		else
			res = "";

		return res;
	}

	/** Additional info for sec. field crm password.
	 */
	public static String get_prefs_crm_password_add_info()
	{
		String res;

		if (isMultiMode)
		{
			// Multi mode indexes the add-info array by crm_id; single mode picks a type-specific
			// note or the generic resource.
			if (curCrmLogInfo != null)
				res = context.getResources().getStringArray(R.array.prefs_crm_password_add_info_array)[curCrmLogInfo.crm_id];
			else
			{
				Log.e(LOG_TAG,"prefs_crm_password_add_info - unkn currPos");
				res = "";
			}
		}
		else
		if (curCrmLogInfo != null && curCrmLogInfo.type.equalsIgnoreCase("actpremcrm"))
		{
			res = context.getString(R.string.act_db_name_note);
		}
		else
			res = context.getString(R.string.prefs_crm_password_add_info);

		return res;
	}

	/** Debug (default) crm login data
	 */
	public static String get_crmUserNameDebug() {
		String res;

		if (isMultiMode) {
			// Multi mode reads the debug user-name array at crm_id; with no selection it returns
			// an empty string rather than the single-mode resource.
			if (curCrmLogInfo != null)
				res =  context.getResources().getStringArray(R.array.crmUserNameDebug_array)[curCrmLogInfo.crm_id];
			else {
				Log.e(LOG_TAG,"get_crmUserNameDebug - unkn currPos");
				res = "";
			}
		}
		else
			res =  context.getString(R.string.crmUserNameDebug);

		return res;
	}

	/** Debug (default) crm login data
	 */
	public static String get_crmPasswordDebug() {
		String res;

		if (isMultiMode) {
			// Same indexing rule as get_crmUserNameDebug, using the debug password array.
			if (curCrmLogInfo != null)
				res =  context.getResources().getStringArray(R.array.crmPasswordDebug_array)[curCrmLogInfo.crm_id];
			else {
				Log.e(LOG_TAG,"get_crmPasswordDebug - unkn currPos");
				res = "";
			}
		}
		else
			res =  context.getString(R.string.crmPasswordDebug);

		return res;
	}

	/** Debug (default) crm security key data
	 */
	public static String get_crmSecurityKeyDebug() {
		String res;

		if (isMultiMode) {
			// Same indexing rule, using the debug security-key array.
			if (curCrmLogInfo != null)
				res =  context.getResources().getStringArray(R.array.crmSecurityKeyDebug_array)[curCrmLogInfo.crm_id];
			else {
				Log.e(LOG_TAG,"get_crmSecurityKeyDebug - unkn currPos");
				res = "";
			}
		}
		else
			res =  context.getString(R.string.crmSecurityKeyDebug);

		return res;
	}

	/** Debug (default) crm url
	 */
	public static String get_crmUrlDebug() {
		if (isMultiMode) {
			// Unlike the other debug getters, no selection in multi mode falls back to the
			// single-mode URL resource instead of an empty string.
			return (curCrmLogInfo != null) ?
					context.getResources().getStringArray(R.array.crmUrlDebug_array)[curCrmLogInfo.crm_id] :
					context.getString(R.string.crmUrlDebug);
		}
		else
			return context.getString(R.string.crmUrlDebug);
	}

	/** URL instruction
	 */
	public static String get_prefs_crm_password_additional_info_url() {
		String res;

		// Returns the record's paw_url, or an empty string when nothing is selected.
		if (curCrmLogInfo != null)
			res = curCrmLogInfo.paw_url;
		else {
			res = "";
			Log.e(LOG_TAG,"get_prefs_crm_password_add_info_url - unkn currPos");
		}

		return res;
	}

	/** Security Key crm storage place data2crm info
	 */
	public static String getData2CrmKey(Context context)
	{
		String res;

		// Without a record, the value is read from the "data2crmkey" preference, defaulting to an
		// empty string.
		if (curCrmLogInfo != null) {
			res = curCrmLogInfo.key;
		}
		else {
			SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
			res = prefs.getString("data2crmkey", "");
		}

		return res;
	}

	/** Get name custom field crm storage data.
	 */
	public static String getCustomFieldDataField()
	{
		String res;

		if (curCrmLogInfo != null) {
			res = curCrmLogInfo.custom_field;
		}
		else {
			res = "";
			Log.e(LOG_TAG,"getCustomFieldDataField - unkn currPos");
		}

		return res;
	}

	/** Save name custom field crm storage data.
	 */
	public static void setCustomFieldField(String value, boolean save)
	{
		if (curCrmLogInfo != null)
		{
			curCrmLogInfo.custom_field = value;
			// With save false, the field is changed only on the in-memory record.
			if (save) curCrmLogInfo.save(true);
		}
		else
			Log.e(LOG_TAG,"setCustomFieldField - unkn curCrmLogInfo");
	}

	/** Get name field custom storage value data.
	 */
	public static String getPredCustomValueField()
	{
		String res;

		if (curCrmLogInfo != null) {
			res = curCrmLogInfo.pred_custom_value;
		}
		else {
			res = "";
			Log.e(LOG_TAG,"getPredCustomValueField - unkn currPos");
		}

		return res;
	}

	/** Save name field custom storage value data.
	 */
	public static void setPredCustomValueField(String value, boolean save)
	{
		if (curCrmLogInfo != null)
		{
			curCrmLogInfo.pred_custom_value = value;
			// Same save rule as setCustomFieldField.
			if (save) curCrmLogInfo.save(true);
		}
		else
			Log.e(LOG_TAG,"setPredCustomValueField - unkn curCrmLogInfo");
	}

	/** Get name field custom storage value data.
	 */
	public static String getTmp2Field()
	{
		String res;

		if (curCrmLogInfo != null) {
			res = curCrmLogInfo.tmp2;
		}
		else {
			res = "";
			Log.e(LOG_TAG,"getTmp2Field - unkn currPos");
		}

		return res;
	}

	/** Save name field custom storage value data.
	 */
	public static void setTmp2Field(String value, boolean save)
	{
		if (curCrmLogInfo != null)
		{
			curCrmLogInfo.tmp2 = value;
			// Same save rule as setCustomFieldField.
			if (save) curCrmLogInfo.save(true);
		}
		else
			Log.e(LOG_TAG,"setTmp2Field - unkn curCrmLogInfo");
	}

	/** Ignore Cognito (from resources).
	 */
	public static boolean isCognitoIgnore() {
		return isCognitoIgnore;
	}

	/** Is enable debug mode
	 */
	public static boolean isDebugMode()
	{
		// Returns false before the constructor has stored a context, instead of calling Utils.
		return context != null ? Utils.isDebugMode(context) : false;
	}

	/** Is corporate user
	 */
	public static boolean isCorpUser()
	{
		// Returns false before the constructor has stored a context.
		return context != null ? Crm.isCorporateUser(context) : false;
	}

	/** Is logged crm act
	 */
	public static boolean isLoggedCurrentCrm()
	{
		if (curCrmLogInfo == null) return false;

		// Converts show_login into the "yes"/"no" form the string overload expects.
		return isLoggedCrm(curCrmLogInfo.provider, curCrmLogInfo.key, curCrmLogInfo.crmName, curCrmLogInfo.login, curCrmLogInfo.secret, curCrmLogInfo.psw, curCrmLogInfo.show_login == 1 ? "yes" : "no");
	}

	/** Is logged crm act
	 */
	public static boolean isLoggedCrm(CrmLogInfo crm)
	{
		// crm must be non-null; its fields are read directly.
		return isLoggedCrm(crm.provider, crm.key, crm.crmName, crm.login, crm.secret, crm.psw, crm.show_login == 1 ? "yes" : "no");
	}

	/** Is logged crm act
	 */
	public static boolean isLoggedCrm(String providerCrm,String key, String fullNameCrm, String userName, String secKey, String password, String showLogin)
	{
		boolean res;

		// For this one display name, a user name or a secret key alone counts as logged in; no
		// password is needed.
		if (fullNameCrm.equalsIgnoreCase("Salesforce CRM") && (!TextUtils.isEmpty(userName) || !TextUtils.isEmpty(secKey)))
			res = true;
		else
		{
			if (Utils.isDebugMode(context))
				Log.d(LOG_TAG,String.format("isLoggedCrm  crmName - %s; login - %s; secKey - %s; psw - %s; show_login - %s", fullNameCrm, userName,
						TextUtils.isEmpty(secKey) ? "" : "***", TextUtils.isEmpty(password) ? "" : "***", showLogin), 5);

			// Requires a non-empty password plus either a user name or a hidden login field. For
			// example, showLogin "no", password "x" and no user name gives true; showLogin "yes"
			// with no user name gives false.
			res = (!TextUtils.isEmpty(userName) || !"yes".equalsIgnoreCase(showLogin)) && !TextUtils.isEmpty(password);
		}

		return res;
	}

	/** Is logged crm (by name or type) saved into db
	 */
	public static boolean isLoggedSaved(String tp)
	{
		boolean res;

		if (isMultiMode)
		{
			// quotes are doubled so the value stays inside the SQL string literal
			String safeTp = tp != null ? tp.replace("'", "''") : null;
			// Matches a logged connection whose crm row has tp as either its name or its tp
			// column. The result is true whenever getSingleRow returns a non-null row; in single
			// mode the result is always false.
			String[] result = DBManager.getSingleRow(null, String.format("select c._id from log l, crm c where c._id = l.crm_id and (c.name = '%s' or c.tp = '%s') and logged = 1", safeTp, safeTp), 1);

			res = result != null;
		}
		else
			res = false;

		return res;
	}

	public static boolean isMultiMode()
	{
		return isMultiMode;
	}
}
