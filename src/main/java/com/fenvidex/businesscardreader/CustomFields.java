/*
 * Fetches the CRM's own field list through the gateway and filters it for the custom field set
 * screens. Each per-CRM getter calls getFields, which posts the current connection's key and URL,
 * blocks on the network and returns the reply's "fields" array or null. The two list methods take
 * such an array and keep the fields that belong to the requested set through isForItem. One of
 * them drops fields already used in the current set, matching crm_field without regard to case.
 * The other keeps fields whose type fits an OCR field.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The CRM's own field list (from the gateway's "fields" request) and the filters of that list
 * that the custom field set screens show.
 */
public class CustomFields
{
	private static final String LOG_TAG = "CustomFields";

	/** Field types that can take the text of an OCR (card) field. */
	private static final String[] STRING_TYPES = {"string", "text", "email", "phone", "url"};

	public static JSONArray getFieldsHubspot(Context context)
	{
		return getFields(context, "hubspotcrm");
	}

	public static JSONArray getFieldsPipedrive(Context context)
	{
		return getFields(context, "pipedrivecrm");
	}

	public static JSONArray getFieldsSalesforce(Context context)
	{
		return getFields(context, "salesforcecrm");
	}

	/** SuiteCRM, SugarCRM and FibreCRM share one API, so the current connection's type is sent. */
	public static JSONArray getFieldsSuite(Context context)
	{
		// The type is read from the current connection, so the request only fits when that
		// connection is one of those three types.
		return getFields(context, Crm.getTypeOfCrm(context));
	}

	public static JSONArray getFieldsDynamics(Context context)
	{
		return getFields(context, "msdynamicscrm");
	}

	/** The "fields" array of the gateway's reply, or null after an error (recorded in ErrorLog). */
	private static JSONArray getFields(Context context, String crmType)
	{
		try {
			JSONObject body = new JSONObject();
			body.put("crm", crmType);
			// The key is read from CrmData directly and the URL through Crm; both belong to the
			// current connection.
			body.put("key", CrmData.getCrmKey(context));
			body.put("url", Crm.getCrmUrl(context));
			// REST_CLIENT makes a gateway failure land in ErrorLog under that task.
			JSONObject reply = Crm.gatewayRequest(context, "fields", body, ErrorLog.TypeTask.REST_CLIENT);
			if (reply == null) {
				return null;
			}
			// A reply without a "fields" array also yields null, but no error is recorded in that
			// case.
			JSONArray fields = reply.optJSONArray("fields");
			Log.d(LOG_TAG, "getFields " + crmType + ": " + (fields == null ? "none" : fields.length()), 3);
			return fields;
		} catch (Exception e) {
			Log.e(LOG_TAG, "getFields " + crmType + "; E: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The fields allowed for the lead/contact set customFieldSetItem that no row of currentItem
	 * (a field set {groupKey: {"data": [rows]}}) has chosen yet.
	 */
	public static JSONArray getListAccessFields(String crmType, JSONObject currentItem, JSONArray allFieldsJA, int customFieldSetItem)
	{
		// Collects the lowercased crm_field values already used in any group; rows without a
		// crm_field are skipped.
		Set<String> chosen = new HashSet<>();
		if (currentItem != null) {
			// names() returns null for an empty object, which the loop condition checks.
			JSONArray keys = currentItem.names();
			for (int i = 0; keys != null && i < keys.length(); i++) {
				JSONObject group = currentItem.optJSONObject(keys.optString(i));
				JSONArray data = group == null ? null : group.optJSONArray("data");
				for (int j = 0; data != null && j < data.length(); j++) {
					JSONObject row = data.optJSONObject(j);
					String crmField = row == null ? "" : row.optString("crm_field", "");
					if (!TextUtils.isEmpty(crmField)) {
						chosen.add(crmField.toLowerCase());
					}
				}
			}
		}
		JSONArray res = new JSONArray();
		for (int i = 0; allFieldsJA != null && i < allFieldsJA.length(); i++) {
			JSONObject field = allFieldsJA.optJSONObject(i);
			// Example: a row with crm_field "Email" excludes a field whose crm_field is "EMAIL". A
			// field without crm_field compares as "", which is never in the set, so that field is
			// kept.
			if (isForItem(field, customFieldSetItem)
					&& !chosen.contains(field.optString("crm_field", "").toLowerCase())) {
				res.put(field);
			}
		}
		return res;
	}

	/**
	 * The fields allowed for the set customFieldSetItem whose type fits the OCR field's type: an
	 * empty type or "string" takes the string-like types, any other type takes fields of that
	 * type (by "type" or "crm_type").
	 */
	public static JSONArray getListAccessFieldsForOcr(String crmType, String ocrFieldToCheck, String ocrFieldFieldType, JSONArray allFieldsJA, int customFieldSetItem)
	{
		// Example: an OCR type of "" or "String" accepts string, text, email, phone and url
		// fields; "date" accepts fields whose type or crm_type is "date", ignoring case.
		boolean stringLike = TextUtils.isEmpty(ocrFieldFieldType) || "string".equalsIgnoreCase(ocrFieldFieldType);
		JSONArray res = new JSONArray();
		for (int i = 0; allFieldsJA != null && i < allFieldsJA.length(); i++) {
			JSONObject field = allFieldsJA.optJSONObject(i);
			// isForItem also rejects null entries, so field is never null below.
			if (!isForItem(field, customFieldSetItem)) {
				continue;
			}
			String type = field.optString("type", "");
			boolean fits = stringLike ? isStringType(type)
					: type.equalsIgnoreCase(ocrFieldFieldType)
					|| field.optString("crm_type", "").equalsIgnoreCase(ocrFieldFieldType);
			if (fits) {
				res.put(field);
			}
		}
		return res;
	}

	/** only_arrs_item absent = the field serves both sets. */
	static boolean isForItem(JSONObject field, int customFieldSetItem)
	{
		if (field == null) {
			return false;
		}
		// Example: only_arrs_item 0 keeps the field for set 0 only; a missing or non-numeric value
		// reads as -1, and the field then serves both sets.
		int onlyArrItem = field.optInt("only_arrs_item", -1);
		return onlyArrItem == -1 || onlyArrItem == customFieldSetItem;
	}

	private static boolean isStringType(String type)
	{
		// The comparison ignores case, and a null type matches nothing.
		for (String t : STRING_TYPES) {
			if (t.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}
}
