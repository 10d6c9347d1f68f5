/*
 * Holds one business card's fields and converts them between three forms: parsed from OCR text
 * (fromText with readPhones), parsed from a vCard (fromVcard with components and part), and sent
 * as a JSON "save" request through the CRM gateway. Sending depends on the field-set rows given by
 * addFieldRow and on the custom values from setCustomValues; each row decides whether its card
 * field is skipped, filled from a default, or sent under a CRM field. getCustomFieldsFromCrm
 * stores the CRM's field list and, when the connection has no field set, builds a default one
 * (lead, then contact). The public fields start as empty strings.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One business card: its fields, read from the OCR text or a vCard, and sent to the current CRM
 * connection through the gateway.
 */
public class CardData
{
	private static final String LOG_TAG = "CardData";

	/** Card field names (as sent in "contact" and used as "field" in the field set) and labels. */
	private static final String[] FIELD_NAMES = {"firstName", "lastName", "company", "title", "email",
			"workPhone", "mobilePhone", "fax", "web", "address", "city", "state", "zip", "country", "note"};
	private static final String[] FIELD_LABELS = {"First name", "Last name", "Company", "Title", "E-mail",
			"Work phone", "Mobile phone", "Fax", "Web", "Address", "City", "State", "Zip", "Country", "Note"};

	private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	private static final Pattern WEB = Pattern.compile("(?i)(https?://|www\\.)\\S+"
			+ "|\\b[a-z0-9-]+(\\.[a-z0-9-]+)*\\.(com|net|org|info|biz|io|ru|de|uk|us|eu)\\b\\S*");
	/**
	 * An optional leading '+' or '(', a digit, at least five digits, spaces, brackets, dots or
	 * dashes, then a digit; short matches are dropped later by the 7-digit check in readPhones.
	 */
	private static final Pattern PHONE = Pattern.compile("\\+?\\(?\\d[\\d\\s().-]{5,}\\d");
	/**
	 * Matched against the text before a number; the lone word "f" counts too, so "F 555-123-4568"
	 * is read as a fax.
	 */
	private static final Pattern FAX_LABEL = Pattern.compile("(?i).*\\b(fax|telefax|f)\\b.*");
	private static final Pattern MOBILE_LABEL = Pattern.compile("(?i).*\\b(mobile|mob|cell|m)\\b.*");
	/**
	 * Two or three words, each starting with a letter and made of letters, apostrophes, dots or
	 * dashes; it is used with matches(), so the whole line must fit.
	 */
	private static final Pattern NAME = Pattern.compile("\\p{L}[\\p{L}'.-]*(\\s+\\p{L}[\\p{L}'.-]*){1,2}");
	private static final Pattern COMPANY = Pattern.compile("(?i)\\b(inc|ltd|llc|gmbh|corp|corporation|company)\\b");
	private static final Pattern TITLE = Pattern.compile("(?i)\\b(manager|director|ceo|cto|cfo|coo|president|"
			+ "founder|owner|partner|engineer|developer|consultant|officer|head|specialist|assistant|executive|"
			+ "analyst|designer|architect|sales|marketing|accountant|agent|representative|coordinator|"
			+ "administrator|supervisor|chief)\\b");
	/**
	 * "Springfield, IL 62701" gives city "Springfield", state "IL" and zip "62701"; a ZIP+4 such
	 * as "62701-1234" is kept whole in group 3.
	 */
	private static final Pattern CITY_STATE_ZIP = Pattern.compile("(.+?),\\s*([A-Za-z]{2})\\s+(\\d{5}(-\\d{4})?)");

	public String firstName = "";
	public String lastName = "";
	public String company = "";
	public String title = "";
	public String email = "";
	public String workPhone = "";
	public String mobilePhone = "";
	public String fax = "";
	public String web = "";
	public String address = "";
	public String city = "";
	public String state = "";
	public String zip = "";
	public String country = "";
	public String note = "";

	/** Custom field values: [{"crm_field":..,"value":..}]. */
	private JSONArray customValues = new JSONArray();
	/** The field set's card-field rows (group "main": rows with "field") by field name. */
	private final Map<String, JSONObject> fieldRows = new HashMap<>();

	public CardData()
	{
	}

	/**
	 * Reads the OCR text of a card, one item per line: e-mail, web and phone lines first, then
	 * company (marker words) and title (title words), the first 2-3 word line of letters as the
	 * name, the first other line without digits as the company when none was marked; the rest
	 * goes to the address (lines with digits, or "City, ST 12345") or the note.
	 */
	public static CardData fromText(String text)
	{
		CardData cd = new CardData();
		List<String> rest = new ArrayList<>();
		// A null text is read as empty and gives a card with every field empty; lines are split on
		// LF or CRLF.
		for (String raw : (text == null ? "" : text).split("\\r?\\n")) {
			String line = raw.trim();
			if (line.isEmpty()) {
				continue;
			}
			// Each item found is cut out of the line, so one line may give e-mail, web and phones.
			boolean taken = false;
			Matcher m = EMAIL.matcher(line);
			if (m.find()) {
				if (cd.email.isEmpty()) cd.email = m.group();
				// The match is replaced by a space so the phone search below cannot read its
				// digits; any other text on a taken line is dropped, not kept for name or address.
				line = m.replaceFirst(" ");
				taken = true;
			}
			m = WEB.matcher(line);
			if (m.find()) {
				if (cd.web.isEmpty()) cd.web = m.group();
				line = m.replaceFirst(" ");
				taken = true;
			}
			// Only lines with no e-mail, web address or phone number go on to the company, title,
			// name and address steps.
			if (!cd.readPhones(line) && !taken) {
				rest.add(line);
			}
		}

		boolean[] used = new boolean[rest.size()];
		for (int i = 0; i < rest.size(); i++) {
			String line = rest.get(i);
			// Company is tested first, so "Sales Director, Example Ltd" becomes the company, not
			// the title; only the first line of each kind is taken.
			if (cd.company.isEmpty() && COMPANY.matcher(line).find()) {
				cd.company = line;
				used[i] = true;
			} else if (cd.title.isEmpty() && TITLE.matcher(line).find()) {
				cd.title = line;
				used[i] = true;
			}
		}
		for (int i = 0; i < rest.size(); i++) {
			String line = rest.get(i);
			// Lines with company or title words are never read as a name, even when the loop above
			// did not take them.
			if (!used[i] && !COMPANY.matcher(line).find() && !TITLE.matcher(line).find()
					&& NAME.matcher(line).matches()) {
				String[] w = line.split("\\s+");
				cd.lastName = w[w.length - 1];
				// The last word is the last name and everything before it the first name, so "Mary
				// Ann Lee" gives first "Mary Ann" and last "Lee".
				cd.firstName = line.substring(0, line.lastIndexOf(cd.lastName)).trim();
				used[i] = true;
				break;
			}
		}
		// The loop condition stops it as soon as a company is set, so at most one fallback line is
		// taken, and only when no marker word gave a company.
		for (int i = 0; i < rest.size() && cd.company.isEmpty(); i++) {
			if (!used[i] && !rest.get(i).matches(".*\\d.*")) {
				cd.company = rest.get(i);
				used[i] = true;
			}
		}

		List<String> addr = new ArrayList<>();
		List<String> notes = new ArrayList<>();
		for (int i = 0; i < rest.size(); i++) {
			if (used[i]) {
				continue;
			}
			String line = rest.get(i);
			Matcher m = CITY_STATE_ZIP.matcher(line);
			// Only the first "City, ST zip" line fills city, state and zip; a later one contains
			// digits and goes to the address.
			if (cd.city.isEmpty() && m.matches()) {
				cd.city = m.group(1).trim();
				cd.state = m.group(2);
				cd.zip = m.group(3);
			} else if (line.matches(".*\\d.*")) {
				addr.add(line);
			} else {
				notes.add(line);
			}
		}
		// Address lines are joined with ", " and notes with newlines; with none, both fields stay
		// empty strings.
		cd.address = TextUtils.join(", ", addr);
		cd.note = TextUtils.join("\n", notes);
		return cd;
	}

	/**
	 * Takes every phone number (7+ digits) of the line; the text just before a number tells its
	 * kind (fax, mobile, else work). Returns false when the line has no phone number.
	 */
	private boolean readPhones(String line)
	{
		boolean found = false;
		int prevEnd = 0;
		Matcher m = PHONE.matcher(line);
		while (m.find()) {
			String number = m.group().trim();
			// Matches with fewer than 7 digits are skipped without moving prevEnd, so their text
			// becomes part of the next number's label.
			if (number.replaceAll("\\D", "").length() < 7) {
				continue;
			}
			found = true;
			// The label is the text between the previous counted number and this one. In "T
			// 555-123-4567 F 555-123-4568" the first number gets "T " and is a work phone; the
			// second gets " F " and is a fax.
			String label = line.substring(prevEnd, m.start());
			prevEnd = m.end();
			if (FAX_LABEL.matcher(label).matches()) {
				if (fax.isEmpty()) fax = number;
			} else if (MOBILE_LABEL.matcher(label).matches() && mobilePhone.isEmpty()) {
				mobilePhone = number;
			} else if (workPhone.isEmpty()) {
				workPhone = number;
			} else if (mobilePhone.isEmpty()) {
				mobilePhone = number;
			}
		}
		return found;
	}

	/** Reads a vCard 2.1/3.0: N, FN, ORG, TITLE, TEL, EMAIL, URL, ADR, NOTE. */
	public static CardData fromVcard(String vcard)
	{
		CardData cd = new CardData();
		String fn = "";
		// Unfolding: a line that starts with a space or tab continues the previous one.
		String text = (vcard == null ? "" : vcard).replace("\r\n", "\n").replace("\r", "\n").replaceAll("\n[ \t]", "");
		for (String line : text.split("\n")) {
			int colon = line.indexOf(':');
			// Lines with no colon, or starting with one, such as blank lines, are skipped.
			if (colon <= 0) {
				continue;
			}
			String[] head = line.substring(0, colon).split(";");
			String name = head[0].trim().toUpperCase(Locale.US);
			name = name.substring(name.lastIndexOf('.') + 1);   // drop a group prefix ("item1.")
			Set<String> types = new HashSet<>();
			for (int i = 1; i < head.length; i++) {
				String p = head[i].replace("\"", "");
				// Handles both "TYPE=CELL,VOICE" and a bare "CELL": with no '=', indexOf gives -1
				// and the whole parameter is used.
				for (String t : p.substring(p.indexOf('=') + 1).split(",")) {
					types.add(t.trim().toUpperCase(Locale.US));
				}
			}
			List<String> v = components(line.substring(colon + 1));
			switch (name) {
				// N is family;given;..., so "Smith;John;;;" gives last "Smith" and first "John"; a
				// second N line overwrites the first.
				case "N":
					cd.lastName = part(v, 0);
					cd.firstName = part(v, 1);
					break;
				case "FN":
					fn = part(v, 0);
					break;
				case "ORG":
					cd.company = part(v, 0);
					break;
				case "TITLE":
					cd.title = part(v, 0);
					break;
				case "TEL":
					String tel = part(v, 0);
					// Same order as readPhones: FAX types fill fax, CELL fills an empty mobile
					// slot, and others fill work then mobile; extras are dropped.
					if (types.contains("FAX")) {
						if (cd.fax.isEmpty()) cd.fax = tel;
					} else if (types.contains("CELL") && cd.mobilePhone.isEmpty()) {
						cd.mobilePhone = tel;
					} else if (cd.workPhone.isEmpty()) {
						cd.workPhone = tel;
					} else if (cd.mobilePhone.isEmpty()) {
						cd.mobilePhone = tel;
					}
					break;
				case "EMAIL":
					if (cd.email.isEmpty()) cd.email = part(v, 0);
					break;
				case "URL":
					// Components split at ';' are joined back with ';', so a semicolon in the
					// value survives without its backslash.
					if (cd.web.isEmpty()) cd.web = TextUtils.join(";", v);
					break;
				case "ADR":
					// ADR components are PO box;extended;street;locality;region;postal
					// code;country, so indices 2 to 6 are used and the first two are ignored.
					cd.address = part(v, 2);
					cd.city = part(v, 3);
					cd.state = part(v, 4);
					cd.zip = part(v, 5);
					cd.country = part(v, 6);
					break;
				case "NOTE":
					cd.note = TextUtils.join(";", v);
					break;
				default:
					break;
			}
		}
		// FN is used only when N gave no name. "John Smith" splits at the last space into "John"
		// and "Smith"; a single word becomes the first name.
		if (cd.firstName.isEmpty() && cd.lastName.isEmpty() && !fn.isEmpty()) {
			int sp = fn.lastIndexOf(' ');
			cd.firstName = sp < 0 ? fn : fn.substring(0, sp).trim();
			cd.lastName = sp < 0 ? "" : fn.substring(sp + 1);
		}
		return cd;
	}

	/** Splits a vCard value at unescaped ';' and undoes the escapes (\n, \, \; \\). */
	private static List<String> components(String value)
	{
		List<String> res = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// A backslash takes the next character literally, except n or N, which give a line
			// break; a backslash at the very end is kept as is.
			if (c == '\\' && i + 1 < value.length()) {
				char n = value.charAt(++i);
				sb.append(n == 'n' || n == 'N' ? '\n' : n);
			} else if (c == ';') {
				res.add(sb.toString().trim());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		// The last component is always added, so an empty value gives one empty string and "a;;b"
		// gives "a", "" and "b".
		res.add(sb.toString().trim());
		return res;
	}

	private static String part(List<String> v, int i)
	{
		// Missing components read as empty strings rather than failing.
		return i < v.size() ? v.get(i) : "";
	}

	/**
	 * Megaplan's phone form. Spaces, dashes, dots and brackets are dropped; what remains must be
	 * an optional '+' and 7-15 digits, else null; an 11-digit number starting with the Russian
	 * trunk prefix 8 gets country code 7. Result: "+" + digits ("8 (495) 123-45-67" -> "+74951234567").
	 */
	public static String corectMegaplanPhone(String phone)
	{
		if (phone == null) {
			return null;
		}
		String s = phone.replaceAll("[\\s\\-.()\\[\\]]", "");
		if (!s.matches("\\+?\\d{7,15}")) {
			return null;
		}
		String digits = s.startsWith("+") ? s.substring(1) : s;
		// Applied whether or not a '+' was given, so "+89161234567" also becomes "+79161234567".
		if (digits.length() == 11 && digits.charAt(0) == '8') {
			digits = "7" + digits.substring(1);
		}
		return "+" + digits;
	}

	public void setCustomValues(JSONArray values)
	{
		// null becomes an empty array, so saveBody can always copy it.
		customValues = values == null ? new JSONArray() : values;
	}

	public void addFieldRow(JSONObject row)
	{
		// Keyed by "field": a later row with the same name replaces the earlier one, and a row
		// without "field" is kept under the empty string, which no card field uses.
		fieldRows.put(row.optString("field"), row);
	}

	/** The label of the first visible mandatory card-field row left empty (no value, no default), else null. */
	public String getEmptyMandatoryField()
	{
		String[] values = fieldValues();
		for (int i = 0; i < FIELD_NAMES.length; i++) {
			JSONObject row = fieldRows.get(FIELD_NAMES[i]);
			// A row missing "visible" counts as visible; a card field with no row is never
			// reported.
			if (row != null && row.optBoolean("visible", true) && row.optBoolean("mandatory")
					&& TextUtils.isEmpty(values[i]) && TextUtils.isEmpty(row.optString("defaultValue"))) {
				return row.optString("ocrLabel");
			}
		}
		return null;
	}

	private String[] fieldValues()
	{
		return new String[]{firstName, lastName, company, title, email, workPhone, mobilePhone, fax,
				web, address, city, state, zip, country, note};
	}

	/**
	 * Saves the card (and its custom values) in the current connection. Without a session key, or
	 * when the gateway says the session is invalid (401), logs in once with the stored account and
	 * retries once. Errors are left in ErrorLog.
	 */
	public boolean sendToCrm(Context context)
	{
		try {
			ErrorLog.Clear();
			boolean loggedIn = false;
			String key = CrmData.getCrmKey(context);
			if (TextUtils.isEmpty(key)) {
				key = loginWithStoredAccount(context);
				if (TextUtils.isEmpty(key)) {
					return false;
				}
				// Marks a key made by a fresh login, so a 401 on it is not retried with yet
				// another login.
				loggedIn = true;
			}
			JSONObject reply = Crm.gatewayRequest(context, "save", saveBody(context, key), ErrorLog.TypeTask.SAVE);
			// Retried only once, and only when the first key came from storage and the gateway
			// left error code 401; any other failure ends here.
			if (reply == null && !loggedIn && ErrorLog.error_code == 401) {
				Log.i(LOG_TAG, "sendToCrm: session invalid, logging in again", 1);
				key = loginWithStoredAccount(context);
				if (TextUtils.isEmpty(key)) {
					return false;
				}
				// Clears the error left by the first attempt, so ErrorLog reflects only the retry.
				ErrorLog.Clear();
				reply = Crm.gatewayRequest(context, "save", saveBody(context, key), ErrorLog.TypeTask.SAVE);
			}
			if (reply == null) {
				Log.e(LOG_TAG, "sendToCrm: not saved: " + ErrorLog.get(), 1);
				return false;
			}
			Log.i(LOG_TAG, "sendToCrm: saved, id = " + reply.optString("id"), 1);
			Crm.savePrefsByKey(context, "countsuccsaved", Crm.getIntPrefsByKey(context, "countsuccsaved") + 1);
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "sendToCrm; E: " + e.getMessage(), 1);
			return false;
		}
	}

	/**
	 * Logs in with the stored account (a Salesforce OAuth connection: with its refresh token);
	 * returns the new session key or null/"" on failure.
	 */
	private static String loginWithStoredAccount(Context context)
	{
		ErrorLog.Clear();
		try {
			if (Utils.isSalesForceNewAuthorize(context)) {
				return Crm.salesForceCrmGetTokenNew(context, Crm.getCrmSecurityKey(context));
			}
			return Crm.crmLogin(context, Crm.getTypeOfCrm(context), Crm.getCrmUserName(context),
					Crm.getCrmPassword(context), Crm.getCrmUrl(context), Crm.getCrmSecurityKey(context), 40, true);
		} catch (Exception e) {
			Log.e(LOG_TAG, "loginWithStoredAccount; E: " + e.getMessage(), 1);
			return null;
		}
	}

	private JSONObject saveBody(Context context, String key) throws JSONException
	{
		JSONObject contact = new JSONObject();
		// A copy of customValues, so mapped card values added below never end up in the card's own
		// list; a retry calls saveBody again and would otherwise send them twice.
		JSONArray custom = new JSONArray(customValues.toString());
		String[] values = fieldValues();
		for (int i = 0; i < FIELD_NAMES.length; i++) {
			// By the field's row: ignored, not sent; empty, its default; mapped, sent under its CRM field.
			JSONObject row = fieldRows.getOrDefault(FIELD_NAMES[i], new JSONObject());
			// Empty values take the row's default, which is "" when the row has none; a field with
			// no row uses an empty row, so it is sent under its own name.
			String value = TextUtils.isEmpty(values[i]) ? row.optString("defaultValue") : values[i];
			if (row.optBoolean("ignore")) {
				continue;
			}
			// Unmapped fields go into "contact" even when empty; mapped ones go to "custom" only
			// when they have a value, so title "CEO" mapped to "job_title" gives
			// {"crm_field":"job_title","value":"CEO"}.
			if (row.optString("crm_field").isEmpty()) {
				contact.put(FIELD_NAMES[i], value);
			} else if (!value.isEmpty()) {
				custom.put(new JSONObject().put("crm_field", row.optString("crm_field")).put("value", value));
			}
		}
		JSONObject body = new JSONObject();
		body.put("crm", Crm.getTypeOfCrm(context));
		body.put("key", key);
		body.put("url", Crm.getCrmUrl(context));
		body.put("lead", Crm.isLeadNeedSave(context));
		body.put("contact", contact);
		body.put("custom", custom);
		return body;
	}

	/**
	 * After a login: fetches the CRM's field list, keeps it (pred_custom_value) and, when the
	 * connection has no field set yet, stores the default one (lead set, contact set).
	 */
	public void getCustomFieldsFromCrm(Context context)
	{
		try {
			String type = Crm.getTypeOfCrm(context);
			JSONArray fields;
			// Only the listed CRM types have a field list; for any other type nothing is stored
			// and the field set is left as it is.
			switch (type) {
				case "hubspotcrm":
					fields = CustomFields.getFieldsHubspot(context);
					break;
				case "pipedrivecrm":
					fields = CustomFields.getFieldsPipedrive(context);
					break;
				case "salesforcecrm":
					fields = CustomFields.getFieldsSalesforce(context);
					break;
				case "suitecrm":
				case "sugarcrm":
				case "fibrecrm":
					fields = CustomFields.getFieldsSuite(context);
					break;
				case "msdynamicscrm":
					fields = CustomFields.getFieldsDynamics(context);
					break;
				default:
					Log.d(LOG_TAG, "getCustomFieldsFromCrm: no custom fields for " + type, 3);
					return;
			}
			if (fields == null) {
				Log.e(LOG_TAG, "getCustomFieldsFromCrm: no field list: " + ErrorLog.get(), 1);
				return;
			}
			// The fetched list is always stored, but the default set below is written only when
			// the connection has no field set, so an edited set is never replaced.
			CrmData.setPredCustomValueField(fields.toString(), true);
			if (TextUtils.isEmpty(CrmData.getCustomFieldDataField())) {
				JSONArray set = new JSONArray();
				// Order matters: index 0 is the lead set and index 1 the contact set, matching the
				// item argument.
				set.put(defaultFieldSet(fields, 0));
				set.put(defaultFieldSet(fields, 1));
				CrmData.setCustomFieldField(set.toString(), true);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "getCustomFieldsFromCrm; E: " + e.getMessage(), 1);
		}
	}

	/**
	 * Default set for one item (0 lead, 1 contact): group "main" with a row per card field (not
	 * fixed, so its CRM field can be picked in the set editor), bound to the CRM field of the same
	 * name (crm_field or crm_label, ignoring case), and group "custom" with the item's CRM fields
	 * that no card field took.
	 */
	private static JSONObject defaultFieldSet(JSONArray fields, int item) throws JSONException
	{
		List<JSONObject> allowed = new ArrayList<>();
		for (int i = 0; i < fields.length(); i++) {
			JSONObject f = fields.optJSONObject(i);
			if (CustomFields.isForItem(f, item)) {
				allowed.add(f);
			}
		}
		JSONArray mainRows = new JSONArray();
		for (int i = 0; i < FIELD_NAMES.length; i++) {
			JSONObject match = null;
			for (JSONObject f : allowed) {
				// The first allowed CRM field whose name or label equals the card field name,
				// ignoring case, is bound; a CRM field "Email" binds to card field "email".
				if (FIELD_NAMES[i].equalsIgnoreCase(f.optString("crm_field"))
						|| FIELD_NAMES[i].equalsIgnoreCase(f.optString("crm_label"))) {
					match = f;
					break;
				}
			}
			if (match != null) {
				// Removed so one CRM field binds to at most one card field and does not reappear
				// in the custom group.
				allowed.remove(match);
			}
			JSONObject row = new JSONObject();
			row.put("field", FIELD_NAMES[i]);
			row.put("ocrLabel", FIELD_LABELS[i]);
			row.put("localizeLabel", false);
			row.put("fixed", false);
			row.put("ignore", false);
			row.put("visible", true);
			row.put("hide", false);
			row.put("crm_field", match == null ? "" : match.optString("crm_field"));
			row.put("crm_label", match == null ? "" : match.optString("crm_label"));
			row.put("type", "string");
			row.put("mandatory", false);
			row.put("defaultValue", "");
			row.put("was_edited", false);
			mainRows.put(row);
		}
		JSONArray customRows = new JSONArray();
		for (JSONObject f : allowed) {
			JSONObject row = new JSONObject();
			row.put("field", "");
			row.put("ocrLabel", f.optString("crm_label"));
			row.put("localizeLabel", false);
			row.put("fixed", false);
			row.put("ignore", false);
			row.put("visible", true);
			row.put("hide", false);
			row.put("crm_field", f.optString("crm_field"));
			row.put("crm_label", f.optString("crm_label"));
			row.put("type", f.optString("type", "string"));
			row.put("fieldType", f.optString("fieldType"));
			// Options are copied as given; a field without them gets an empty array.
			row.put("options", f.has("options") ? f.get("options") : new JSONArray());
			row.put("crm_type", f.optString("crm_type"));
			row.put("mandatory", false);
			row.put("defaultValue", "");
			// The CRM field is already chosen, as after a pick in the field set editor.
			row.put("was_edited", true);
			customRows.put(row);
		}
		JSONObject set = new JSONObject();
		set.put("main", group("Contact", 0, mainRows));
		set.put("custom", group("Custom fields", 1, customRows));
		return set;
	}

	private static JSONObject group(String name, int order, JSONArray rows) throws JSONException
	{
		JSONObject g = new JSONObject();
		g.put("group_name", name);
		g.put("order", order);
		g.put("data", rows);
		return g;
	}
}
