/*
 * Wraps the app's private "Prefs" SharedPreferences store, forwards the current connection's
 * account values to CrmData, and talks to the CRM gateway. Every gateway call goes through
 * request, which POSTs a JSON body to the gateway_url string resource plus a path and returns the
 * parsed reply or null. gatewayRequest exposes request to other classes, while login and revoke
 * use it internally. The login entry points differ only in which stored values they pass; login
 * stores the returned session key through CrmData, and for the workbooks type it also keeps the
 * database list in the security key. The gateway calls block on the network, so Android forbids
 * them on the main thread; revoke starts its own worker thread.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The CRM client (requests to the CRM gateway, provider "bcr2crm") and the app's "Prefs" store.
 * Account values belong to the current connection and are kept by CrmData.
 */
public class Crm
{
	private static final String LOG_TAG = "Crm";

	private static final String PREFS_NAME = "Prefs";
	/**
	 * Applied separately to connecting and to reading, so one slow call can take longer than 15
	 * seconds in total.
	 */
	private static final int GATEWAY_TIMEOUT_MS = 15000;
	/** Protocol version sent with the gateway logins. */
	static final int LOGIN_VERSION = 40;

	/** The types whose CRM field list the app can fetch (CrmPreferencesActivity.CustomFieldReqTask). */
	private static final List<String> CUSTOM_FIELD_TYPES = Arrays.asList(
			"hubspotcrm", "pipedrivecrm", "salesforcecrm", "suitecrm", "sugarcrm", "fibrecrm", "msdynamicscrm");

	// ~~~~~~~~~ "Prefs" store

	private static SharedPreferences prefs(Context context)
	{
		// MODE_PRIVATE keeps the file to this app, and every accessor below opens the same store
		// by name, so a write from one method is seen by the others.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void savePrefsByKey(Context context, String key, String value)
	{
		// commit writes synchronously before returning, so the value is stored when the caller
		// continues; on the main thread this blocks for the disk write.
		prefs(context).edit().putString(key, value).commit();
	}

	public static void savePrefsByKey(Context context, String key, boolean value)
	{
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static void savePrefsByKey(Context context, String key, int value)
	{
		prefs(context).edit().putInt(key, value).commit();
	}

	public static void savePrefsByKey(Context context, String key, long value)
	{
		prefs(context).edit().putLong(key, value).commit();
	}

	public static String getPrefsByKey(Context context, String key)
	{
		// A missing key reads as an empty string, so callers cannot tell an absent value from a
		// stored empty one.
		return prefs(context).getString(key, "");
	}

	public static int getIntPrefsByKey(Context context, String key)
	{
		// A missing key reads as 0, the same as a stored 0; getLongPrefsByKey behaves the same
		// way.
		return prefs(context).getInt(key, 0);
	}

	public static long getLongPrefsByKey(Context context, String key)
	{
		return prefs(context).getLong(key, 0);
	}

	// ~~~~~~~~~ edition and current connection

	/** The edition's CRM type ("multicrm", a single CRM type or "nocrm"). */
	public static String getTypeCrmFromSet(Context context)
	{
		// Comes from a string resource, so the value is fixed per build rather than by the
		// connection in use.
		return context.getString(R.string.crm_type);
	}

	/** The type of the current connection ("vtigercrm", "salesforcecrm", ...). */
	public static String getTypeOfCrm(Context context)
	{
		// The context is not used; the value comes from whatever connection CrmData currently
		// holds.
		return CrmData.get_crm_type();
	}

	public static String getCrmProvider(Context context)
	{
		return CrmData.get_crm_provider();
	}

	public static String getCrmPassword(Context context)
	{
		return CrmData.getCrmPassword(context);
	}

	public static void saveCrmPassword(Context context, String password, boolean update)
	{
		CrmData.saveCrmPsw(context, password, update);
	}

	public static String getCrmUserName(Context context)
	{
		return CrmData.getCrmUserName(context);
	}

	public static String getCrmUrl(Context context)
	{
		return CrmData.getCrmUrl(context);
	}

	public static String getCrmKey(Context context)
	{
		return CrmData.getCrmKey(context);
	}

	public static String getCrmSecurityKey(Context context)
	{
		return CrmData.getCrmSecurityKey(context);
	}

	public static void saveCrmAccountInfo(Context context, String url, String login, String psw, String key, String secret, boolean all)
	{
		CrmData.saveCrmAccountInfo(context, url, login, psw, key, secret, all);
	}

	public static boolean isLeadNeedSave(Context context)
	{
		return CrmData.isLeadNeedSave(context);
	}

	public static void saveIsLeadNeedSave(Context context, boolean val)
	{
		CrmData.saveIsLeadNeedSave(context, val);
	}

	public static String getPrefsCrmPswTitle(Context context)
	{
		return CrmData.get_prefs_crm_psw_title();
	}

	/** The edition works with CRMs at all. */
	public static boolean isSupprtCrm(Context context)
	{
		// The comparison ignores case, and every other value, including a single CRM type, counts
		// as CRM support.
		return !"nocrm".equalsIgnoreCase(getTypeCrmFromSet(context));
	}

	public static boolean isCorporateUser(Context context)
	{
		// When the flag was never stored, it reads as false.
		return prefs(context).getBoolean("corporate_user", false);
	}

	/** Corporate users see the corporate credit packs. */
	public static boolean isBillingCorpPricePage(Context context)
	{
		return isCorporateUser(context);
	}

	/** "yes" when the CRM field list of the current connection's type can be fetched, else "no". */
	public static String isCrmSupportCustomFields(Context context)
	{
		String type = getTypeOfCrm(context);
		// Lowercases before the lookup, so "SugarCRM" yields "yes"; a null type yields "no".
		return type != null && CUSTOM_FIELD_TYPES.contains(type.toLowerCase()) ? "yes" : "no";
	}

	/** Custom field sets can be edited in this edition ("multicrm" or a type with a field list). */
	public static boolean isCustomFieldSetAllow(String editionType)
	{
		// Example: "MultiCRM" passes through the case-insensitive compare, while "vtigercrm" fails
		// because it is not one of the field-list types.
		return editionType != null
				&& ("multicrm".equalsIgnoreCase(editionType) || CUSTOM_FIELD_TYPES.contains(editionType.toLowerCase()));
	}

	/** An OAuth connection is signed in when its token (the security key) is stored. */
	public static boolean isOauthCRMLogged(Context context)
	{
		// A null or empty security key means signed out.
		return !TextUtils.isEmpty(getCrmSecurityKey(context));
	}

	/**
	 * Asks for the Act! edition: position 0 = essentials, 1 = premium. The listener gets the OK
	 * click and reads the choice from the dialog's list view.
	 */
	public static void showDlgSelectActCrmType(Activity activity, DialogInterface.OnClickListener onClickListener)
	{
		// Item 0 starts checked and the item listener is null, so the OK listener must read the
		// checked position from the dialog's list view. The dialog cannot be cancelled, so OK is
		// the only way to close it.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.act_crm_type_title)
				.setCancelable(false)
				.setSingleChoiceItems(activity.getResources().getStringArray(R.array.act_crm_type_array), 0, null)
				.setPositiveButton(R.string.ok, onClickListener)
				.show();
	}

	// ~~~~~~~~~ CRM gateway

	/**
	 * POSTs body as JSON to gateway_url + path and returns the reply object. On an error reply
	 * or a transport failure the error goes to ErrorLog and null is returned.
	 */
	public static JSONObject gatewayRequest(Context context, String path, JSONObject body, ErrorLog.TypeTask typeTask)
	{
		// Passes no error holder, so other classes only ever see null on failure.
		return request(context, path, body, typeTask, null);
	}

	/**
	 * typeTask null: errors are only logged, not put into ErrorLog. errorReply (may be null)
	 * receives the body of an error reply.
	 */
	private static JSONObject request(Context context, String path, JSONObject body, ErrorLog.TypeTask typeTask, JSONObject[] errorReply)
	{
		HttpURLConnection conn = null;
		try {
			// path is appended to the resource value with no separator added.
			URL url = new URL(context.getString(R.string.gateway_url) + path);
			// Encoded as UTF-8 to match the charset declared in the Content-Type header.
			byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(GATEWAY_TIMEOUT_MS);
			conn.setReadTimeout(GATEWAY_TIMEOUT_MS);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("Accept", "application/json");
			// try-with-resources closes the output stream, which completes the request body before
			// the response code is read.
			try (OutputStream os = conn.getOutputStream()) {
				os.write(out);
			}

			// getResponseCode sends the request if needed and blocks until the status arrives.
			int status = conn.getResponseCode();
			// For status 400 and above the body must come from the error stream, because
			// getInputStream throws for those codes; a null error stream reads as "".
			String text = readAll(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
			Log.d(LOG_TAG, "request " + path + "; status - " + status, 5);

			if (status >= 400) {
				JSONObject err = null;
				// A body that is not JSON leaves err null, and the fallbacks below then use the
				// HTTP status.
				try {
					err = new JSONObject(text);
				} catch (Exception e) {
					Log.e(LOG_TAG, "request " + path + "; error reply is not JSON");
				}
				if (errorReply != null) errorReply[0] = err;
				// Example: status 404 with body {"error":"not_found"} gives code 404 and error
				// "not_found"; an empty or non-JSON body gives code 404 and error "HTTP 404".
				int code = err != null ? err.optInt("error_code", status) : status;
				String error = err != null ? err.optString("error", "") : "";
				if (TextUtils.isEmpty(error)) error = "HTTP " + status;
				String description = err != null ? err.optString("error_description", "") : "";
				String detail = err != null ? err.optString("detail", "") : "";
				Log.e(LOG_TAG, String.format("request %s; error %d: %s %s", path, code, error, description));
				// Only calls made with a task record the error; revoke passes null and relies on
				// the log line alone.
				if (typeTask != null) ErrorLog.set(code, error, description, detail, true, typeTask);
				return null;
			}
			// A success body that is not a JSON object throws here and ends in the catch below,
			// which returns null.
			return new JSONObject(text);
		} catch (Exception e) {
			Log.e(LOG_TAG, "request " + path + "; E: " + e);
			if (typeTask != null) {
				// The error text comes from the gateway_connection_error resource; a null
				// exception message becomes the text "null" through String.valueOf.
				ErrorLog.set(0, context.getString(R.string.gateway_connection_error), String.valueOf(e.getMessage()), e.toString(), false, typeTask);
			}
			return null;
		} finally {
			// Runs on every path, including the early returns inside the try.
			if (conn != null) conn.disconnect();
		}
	}

	private static String readAll(InputStream is) throws java.io.IOException
	{
		if (is == null) return "";
		try (InputStream in = is) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 only at the end of the stream, and otherwise blocks until at least
			// one byte is available.
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			// Decodes only after all bytes are collected, so a multi-byte character split across
			// two buffers still decodes correctly.
			return new String(bos.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Logs in with the given account. Returns the session key or "" on failure; with saveKey
	 * (every caller passes true) a non-empty key becomes the current connection's key.
	 * Workbooks: sends the database chosen in GlobalVariables.workbooksDBId, else the one of the
	 * stored key (a new login of a connection keeps its database); see login().
	 */
	public static String crmLogin(Context context, String crmType, String user, String password, String url, String securityKey, int version, boolean saveKey)
	{
		// -1 means no database is sent, so the body carries no db_id.
		int dbId = -1;
		if ("workbookscrm".equalsIgnoreCase(crmType)) {
			// A database the user has just picked takes priority over the one stored with the key.
			dbId = GlobalVariables.workbooksDBId;
			if (dbId < 0) {
				try {
					// Example: a stored key {"db_id":2,"session":"s"} yields 2, while an empty or
					// non-JSON key throws and falls back to -1.
					dbId = new JSONObject(getCrmKey(context)).optInt("db_id", -1);
				} catch (Exception e) {
					dbId = -1;
				}
			}
		}
		return login(context, crmType, user, password, url, securityKey, version, null, dbId, saveKey);
	}

	/** Checks the Google Sheets connection with the sheet URL. */
	public static String googlesheetCrmLogin(Context context, String url)
	{
		// Sends the stored user name, password and security key, but uses the given sheet URL
		// instead of the stored one.
		return login(context, "googlesheet", getCrmUserName(context), getCrmPassword(context), url,
				getCrmSecurityKey(context), LOGIN_VERSION, null, -1, true);
	}

	/** Salesforce password login (user, password and the user's security token). */
	public static String salesForceCrmGetToken(Context context, String user, String password, String securityToken)
	{
		// Uses the stored URL, and the user's security token is sent as the security_key field.
		return login(context, "salesforcecrm", user, password, getCrmUrl(context), securityToken, LOGIN_VERSION, null, -1, true);
	}

	/** Salesforce OAuth: a new access token for the stored refresh token (a sandbox one is wrapped in JSON). */
	public static String salesForceCrmGetTokenNew(Context context, String refreshToken)
	{
		// User, password and security key are empty, so only the refresh token identifies the
		// account.
		return login(context, "salesforcecrm", "", "", getCrmUrl(context), "", LOGIN_VERSION,
				unwrapRefreshToken(refreshToken), -1, true);
	}

	public static String nimbleCrmLogin(Context context, String password, String token, boolean saveKey)
	{
		// This is the only entry point that lets the caller skip storing the key.
		return login(context, "nimblecrm", getCrmUserName(context), password, getCrmUrl(context), token, LOGIN_VERSION, null, -1, saveKey);
	}

	/** Workbooks login into database dbId ("-1" or not a number: none chosen). */
	public static String workbooksCrmLogin(Context context, String user, String password, String dbId)
	{
		int id;
		try {
			// trim lets " 5 " parse as 5; a null or non-numeric value throws, lands in the catch
			// and becomes -1.
			id = Integer.parseInt(dbId.trim());
		} catch (Exception e) {
			id = -1;
		}
		return login(context, "workbookscrm", user, password, getCrmUrl(context), "", LOGIN_VERSION, null, id, true);
	}

	/**
	 * The gateway's login. Workbooks: the key is stored as {"db_id":n,"session":key}; when the
	 * account has several databases and none was sent, the gateway answers 409 with
	 * "databases", whose JSON array text is put into the security key for the caller's database
	 * choice (Utils.workbooksSelectDBAlterDlg). Any other outcome clears that list.
	 */
	private static String login(Context context, String crmType, String user, String password, String url,
			String securityKey, int version, String refreshToken, int dbId, boolean saveKey)
	{
		Log.d(LOG_TAG, "login " + crmType, 3);
		boolean workbooks = "workbookscrm".equalsIgnoreCase(crmType);
		// One-slot holder through which request returns the error reply body; it stays null on
		// success or when the error body was not JSON.
		JSONObject[] errorReply = new JSONObject[1];
		JSONObject reply;
		try {
			JSONObject body = new JSONObject();
			body.put("crm", crmType);
			// nz turns null into "", so every field is always present in the body.
			body.put("user", nz(user));
			body.put("password", nz(password));
			body.put("url", nz(url));
			body.put("security_key", nz(securityKey));
			body.put("version", version);
			// The refresh_token field is added only when a refresh token was given.
			if (!TextUtils.isEmpty(refreshToken)) body.put("refresh_token", refreshToken);
			// db_id is sent only for the workbooks type, and only when a database was chosen (0 or
			// more).
			if (workbooks && dbId >= 0) body.put("db_id", dbId);
			reply = request(context, "login", body, ErrorLog.TypeTask.LOGIN, errorReply);
		} catch (Exception e) {
			Log.e(LOG_TAG, "login " + crmType + "; E: " + e.getMessage());
			return "";
		}

		if (workbooks) {
			// The list is taken only from an error reply. A success, or an error without
			// "databases", yields an empty list, which clears a list kept from an earlier 409.
			JSONArray databases = (reply == null && errorReply[0] != null) ? errorReply[0].optJSONArray("databases") : null;
			String list = databases != null ? databases.toString() : "";
			// Writes only when the value changes; the stored key is compared with null read as "".
			if (!list.equals(nz(CrmData.getCrmSecurityKey(context)))) {
				CrmData.saveCrmSecurityKey(context, list, true);
			}
		}
		// A failure returns "" only after the database list has been updated, so the caller can
		// look at that list.
		if (reply == null) return "";

		String key = reply.optString("key", "");
		if (TextUtils.isEmpty(key)) {
			Log.e(LOG_TAG, "login " + crmType + "; reply without key");
			return "";
		}
		if (workbooks) {
			try {
				// Example: reply key "abc" with db_id 3 stores {"db_id":3,"session":"abc"}; when
				// the reply has no db_id, the sent dbId is used, which may be -1.
				key = new JSONObject().put("db_id", reply.optInt("db_id", dbId)).put("session", key).toString();
			} catch (Exception e) {
				Log.e(LOG_TAG, "login workbooks key; E: " + e.getMessage());
				return "";
			}
		}
		// Only a non-empty key reaches this point, so a failed login never overwrites the stored
		// key.
		if (saveKey) CrmData.saveCrmKey(context, key, true);
		return key;
	}

	/** Revokes the Salesforce grant (the refresh token, else the access token). Errors are only logged. */
	public static void salesForceCrmRevokeToken(Context context)
	{
		// Prefers the refresh token, taken out of its sandbox JSON wrapper if it has one; the
		// access key is the fallback.
		String token = unwrapRefreshToken(getCrmSecurityKey(context));
		if (TextUtils.isEmpty(token)) token = getCrmKey(context);
		revoke(context, "salesforcecrm", token);
	}

	/** Revokes the OAuth token of the current connection. Errors are only logged. */
	public static void oauthCrmRevokeToken(Context context)
	{
		String token = getCrmSecurityKey(context);
		if (TextUtils.isEmpty(token)) token = getCrmKey(context);
		// The crm field carries the current connection's type.
		revoke(context, getTypeOfCrm(context), token);
	}

	/**
	 * Callers clear the stored account right after this call (on the main thread), so the token
	 * is read here and sent from a worker thread.
	 */
	private static void revoke(final Context context, final String crmType, final String token)
	{
		// Nothing is sent when there is no token.
		if (TextUtils.isEmpty(token)) {
			Log.d(LOG_TAG, "revoke " + crmType + "; no token", 3);
			return;
		}
		// The application context is captured because the worker thread may outlive an activity
		// context.
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject body = new JSONObject();
					body.put("crm", crmType);
					body.put("key", token);
					// With no task type, a failure is only logged and never reaches ErrorLog; the
					// reply only feeds the log line below.
					JSONObject reply = request(appContext, "revoke", body, null, null);
					Log.d(LOG_TAG, "revoke " + crmType + "; revoked - " + (reply != null && reply.optBoolean("revoked")), 3);
				} catch (Exception e) {
					Log.e(LOG_TAG, "revoke " + crmType + "; E: " + e.getMessage());
				}
			}
		}).start();
	}

	/** A sandbox refresh token is stored as {"refresh_token":..}; others are stored as they are. */
	private static String unwrapRefreshToken(String value)
	{
		if (TextUtils.isEmpty(value)) return "";
		// When the helper yields an empty result, the value is returned as stored.
		String token = Utils.getRefreshTokenFromJSON(value, "refresh_token");
		return TextUtils.isEmpty(token) ? value : token;
	}

	private static String nz(String s)
	{
		return s == null ? "" : s;
	}
}
