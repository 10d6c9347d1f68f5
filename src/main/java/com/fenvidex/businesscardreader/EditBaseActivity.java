package com.fenvidex.businesscardreader;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.recycleswipendrag.GroupItem;
import com.fenvidex.businesscardreader.recycleswipendrag.RecycleUtils;
import com.fenvidex.businesscardreader.recycleswipendrag.RowData;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingTextView;
import com.fenvidex.ui.ShowErrorDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The card editor: shows the recognised card (or a vCard, or an empty one in test mode) with the
 * custom fields of the current connection, and saves it to the device contacts (when the subclass
 * asks for it) and to the CRM.
 */
public abstract class EditBaseActivity extends ZeroActivity {

	private static final String LOG_TAG = "EditBaseActivity";

	protected CardData cardData;
	protected Uri imageUri;

	private boolean isSaving = false;

	protected boolean isSaveInLocalContacts() {
		return false;
	}

	protected boolean isValidData() {
		if (cardData == null
				|| (TextUtils.isEmpty(cardData.firstName) && TextUtils.isEmpty(cardData.lastName)
				&& TextUtils.isEmpty(cardData.company) && TextUtils.isEmpty(cardData.email)
				&& TextUtils.isEmpty(cardData.workPhone) && TextUtils.isEmpty(cardData.mobilePhone))) {
			Toast.makeText(this, R.string.card_empty, Toast.LENGTH_LONG).show();
			return false;
		}
		String mandatory = getEmptyMandatoryRow();
		if (mandatory != null) {
			Toast.makeText(this, getString(R.string.card_field_mandatory, mandatory), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	protected abstract boolean sendToCrm();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit);
		Log.d(LOG_TAG, "onCreate");

		selectLoggedConnection();
		readCardData();
		showCardData();
		showCustomFields();
	}

	/** In multi mode a connection that is not logged in gives way to the first logged one. */
	private void selectLoggedConnection() {
		if (!CrmData.isMultiMode() || CrmData.isLoggedCurrentCrm()) return;

		ArrayList<GlobalVariables.CrmInfo> list = new ArrayList<>();
		CrmData.fillArray(list, true, false);
		if (!list.isEmpty()) {
			Log.d(LOG_TAG, "selectLoggedConnection -> " + list.get(0).id, 3);
			CrmData.setCurrentCrm(list.get(0).id);
		}
	}

	private void readCardData() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			imageUri = getIntent().getParcelableExtra("imageUri");
			if (extras.getBoolean("TEST_MODE", false)) {
				cardData = new CardData();
			} else if (extras.containsKey("CARD_TEXT")) {
				cardData = CardData.fromText(extras.getString("CARD_TEXT"));
			} else if (extras.containsKey("CARD_VCARD")) {
				cardData = CardData.fromVcard(extras.getString("CARD_VCARD"));
			}
		}
		// No card data: the user fills an empty card.
		if (cardData == null) cardData = new CardData();
	}

	private void showCardData() {
		setFieldText(R.id.FirstName, cardData.firstName);
		setFieldText(R.id.LastName, cardData.lastName);
		setFieldText(R.id.Company, cardData.company);
		setFieldText(R.id.Title, cardData.title);
		setFieldText(R.id.Email, cardData.email);
		setFieldText(R.id.Work, cardData.workPhone);
		setFieldText(R.id.Mobile, cardData.mobilePhone);
		setFieldText(R.id.Fax, cardData.fax);
		setFieldText(R.id.Web, cardData.web);
		setFieldText(R.id.Address, cardData.address);
		setFieldText(R.id.City, cardData.city);
		setFieldText(R.id.State, cardData.state);
		setFieldText(R.id.Zip, cardData.zip);
		setFieldText(R.id.Country, cardData.country);
		setFieldText(R.id.Note, cardData.note);
	}

	private void readCardDataFromViews() {
		cardData.firstName = getFieldText(R.id.FirstName);
		cardData.lastName = getFieldText(R.id.LastName);
		cardData.company = getFieldText(R.id.Company);
		cardData.title = getFieldText(R.id.Title);
		cardData.email = getFieldText(R.id.Email);
		cardData.workPhone = getFieldText(R.id.Work);
		cardData.mobilePhone = getFieldText(R.id.Mobile);
		cardData.fax = getFieldText(R.id.Fax);
		cardData.web = getFieldText(R.id.Web);
		cardData.address = getFieldText(R.id.Address);
		cardData.city = getFieldText(R.id.City);
		cardData.state = getFieldText(R.id.State);
		cardData.zip = getFieldText(R.id.Zip);
		cardData.country = getFieldText(R.id.Country);
		cardData.note = getFieldText(R.id.Note);
	}

	private void setFieldText(int id, String text) {
		((EditText) findViewById(id)).setText(text == null ? "" : text);
	}

	private String getFieldText(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	// ---------------- custom fields

	/**
	 * Rows of the current connection's custom field set (the card-field rows are the EditTexts;
	 * cardData applies their rows when it is sent).
	 */
	private void showCustomFields() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.customFieldsLayout);
		layout.removeAllViews();

		String setStr = CrmData.getCustomFieldDataField();
		if (TextUtils.isEmpty(setStr)) return;

		try {
			// The set that CrmPreferencesActivity edits: 1 only for contacts of a lead/contact CRM.
			int setItem = CrmData.isMultitypeSaveSupport() && !Crm.isLeadNeedSave(this) ? 1 : 0;
			JSONObject setJO = new JSONArray(setStr).optJSONObject(setItem);
			if (setJO == null) return;

			JSONArray allFieldsJA = new JSONArray();
			String allFields = CrmData.getPredCustomValueField();
			if (!TextUtils.isEmpty(allFields)) {
				try {
					allFieldsJA = new JSONArray(allFields);
				} catch (Exception e) {
					Log.e(LOG_TAG, "showCustomFields all fields E: " + e.getMessage());
				}
			}

			List<Object> items = new RowData(setJO, allFieldsJA, setItem).getItemsEditList(setJO.toString());
			// A group header is added with the group's first shown row.
			String pendingGroup = null;
			for (Object item : items) {
				if (item instanceof GroupItem) {
					pendingGroup = ((GroupItem) item).getGroupName();
					continue;
				}
				if (!(item instanceof String)) continue;

				String rowStr = (String) item;
				JSONObject row = new JSONObject(rowStr);
				if (!TextUtils.isEmpty(row.optString("field", ""))) {
					cardData.addFieldRow(row);
					continue;
				}
				if (!row.optBoolean("visible", true)) continue;

				if (pendingGroup != null) {
					SettingTextView header = new SettingTextView(this);
					header.setTitle(pendingGroup);
					layout.addView(header);
					pendingGroup = null;
				}

				String title = row.optString("ocrLabel", "");
				if (TextUtils.isEmpty(title)) title = row.optString("crm_label", "");
				boolean isEnum = "enumeration".equalsIgnoreCase(row.optString("type", ""));
				String defaultValue = row.optString("defaultValue", "");

				SettingItemView itemView = new SettingItemView(this);
				itemView.setTitle(title);
				itemView.setLayoutTag(rowStr);
				// Before setTextView: it reads this tag.
				itemView.setEditTextTag(row.optString("crm_type", ""));
				itemView.setVisibleText(isEnum);
				if (isEnum)
					itemView.setTextView(RecycleUtils.getDefaultEnumValue(defaultValue));
				else
					itemView.setTextEdit(defaultValue);
				itemView.setButtonVisible(false);
				itemView.hideLayout(true);
				layout.addView(itemView);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "showCustomFields E: " + e.getMessage());
		}
	}

	/** [{"crm_field":..,"value":..}] of the custom rows that have a value. */
	private JSONArray getCustomValues() {
		JSONArray values = new JSONArray();
		LinearLayout layout = (LinearLayout) findViewById(R.id.customFieldsLayout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (!(child instanceof SettingItemView)) continue;
			SettingItemView itemView = (SettingItemView) child;
			JSONObject fieldSet = itemView.succGetFieldSet();
			if (fieldSet == null) continue;
			String crmField = fieldSet.optString("crm_field", "");
			if (TextUtils.isEmpty(crmField)) continue;

			String value = getCustomValue(itemView, fieldSet);
			if (TextUtils.isEmpty(value)) continue;
			try {
				JSONObject jo = new JSONObject();
				jo.put("crm_field", crmField);
				jo.put("value", value);
				values.put(jo);
			} catch (Exception e) {
				Log.e(LOG_TAG, "getCustomValues E: " + e.getMessage());
			}
		}
		return values;
	}

	private static String getCustomValue(SettingItemView itemView, JSONObject fieldSet) {
		// The enum dialog keeps the chosen value in the layout tag.
		return "enumeration".equalsIgnoreCase(fieldSet.optString("type", ""))
				? fieldSet.optString("defaultValue", "")
				: itemView.getEditText();
	}

	/** The title of the first mandatory row left empty (card fields first; custom rows shown are visible), else null. */
	private String getEmptyMandatoryRow() {
		String title = cardData.getEmptyMandatoryField();
		LinearLayout layout = (LinearLayout) findViewById(R.id.customFieldsLayout);
		for (int i = 0; title == null && i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			JSONObject fieldSet = child instanceof SettingItemView ? ((SettingItemView) child).succGetFieldSet() : null;
			if (fieldSet != null && fieldSet.optBoolean("mandatory", false)
					&& TextUtils.isEmpty(getCustomValue((SettingItemView) child, fieldSet)))
				title = ((TextView) child.findViewById(R.id.itemNameTitle)).getText().toString();
		}
		return title;
	}

	// ---------------- buttons

	public void onSaveClick(View view) {
		Log.d(LOG_TAG, "onSaveClick", 3);
		if (isSaving) return;

		readCardDataFromViews();
		cardData.setCustomValues(getCustomValues());

		if (!isValidData()) return;

		if (isSaveInLocalContacts()) {
			if (!saveToLocalContacts())
				Toast.makeText(this, R.string.contact_save_error, Toast.LENGTH_LONG).show();
		}

		new SaveCardTask().execute();
	}

	public void onCancelClick(View view) {
		finish();
	}

	/** Inserts the card into the device contacts. */
	private boolean saveToLocalContacts() {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());

		if (!TextUtils.isEmpty(cardData.firstName) || !TextUtils.isEmpty(cardData.lastName)) {
			ops.add(newDataInsert(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, cardData.firstName)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, cardData.lastName)
					.build());
		}
		if (!TextUtils.isEmpty(cardData.company) || !TextUtils.isEmpty(cardData.title)) {
			ops.add(newDataInsert(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, cardData.company)
					.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, cardData.title)
					.withValue(ContactsContract.CommonDataKinds.Organization.TYPE,
							ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
					.build());
		}
		if (!TextUtils.isEmpty(cardData.email)) {
			ops.add(newDataInsert(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, cardData.email)
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
							ContactsContract.CommonDataKinds.Email.TYPE_WORK)
					.build());
		}
		addPhone(ops, cardData.workPhone, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		addPhone(ops, cardData.mobilePhone, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		addPhone(ops, cardData.fax, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);

		try {
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			Log.d(LOG_TAG, "saveToLocalContacts ok", 3);
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "saveToLocalContacts E: " + e.getMessage());
			return false;
		}
	}

	private static ContentProviderOperation.Builder newDataInsert(String mimeType) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, mimeType);
	}

	private static void addPhone(ArrayList<ContentProviderOperation> ops, String number, int type) {
		if (TextUtils.isEmpty(number)) return;
		ops.add(newDataInsert(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
				.build());
	}

	private void setSavingState(boolean saving) {
		isSaving = saving;
		findViewById(R.id.editProgressBar).setVisibility(saving ? View.VISIBLE : View.GONE);
		findViewById(R.id.SaveBtn).setEnabled(!saving);
	}

	/** sendToCrm off the main thread; the result is shown on the main thread. */
	private class SaveCardTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			setSavingState(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return sendToCrm();
			} catch (Exception e) {
				Log.e(LOG_TAG, "SaveCardTask E: " + e.getMessage());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			setSavingState(false);
			if (isFinishing() || isDestroyed()) return;

			if (result != null && result) {
				Toast.makeText(EditBaseActivity.this, R.string.card_saved_crm, Toast.LENGTH_LONG).show();
				// The rate dialog, when shown, finishes the activity on cancel.
				if (Billing.getBillingPtr() == null
						|| Billing.getBillingPtr().chechRateRecognizeIterration(EditBaseActivity.this))
					finish();
			} else {
				new ShowErrorDialog(EditBaseActivity.this, "", getString(R.string.card_save_error),
						ErrorLog.get(), ErrorLog.getDetail()).run();
				ErrorLog.Clear();
			}
		}
	}
}
