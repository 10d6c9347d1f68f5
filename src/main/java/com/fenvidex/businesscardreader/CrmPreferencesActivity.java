/*
 * Edits and stores the account settings of the current CRM. onCreate shapes one form to the CRM
 * type, choosing which fields, labels, OAuth and Salesforce sign-in panels are shown, and onUpdate
 * fills the form from the stored preferences. Test and Save check the visible fields with
 * isNotFilledAllFields and then run ConnectCrmTask. That task copies the form in onPreExecute,
 * calls Crm.crmLogin off the UI thread and, on success, stores the form through onSave() and
 * finishes. The connected and isOauth flags and the tag on the Salesforce checker view carry state
 * between callbacks, and CustomFieldReqTask fetches a CRM's field list for CustomFieldSetActivity.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvidex.ui.ShowErrorDialog;

import org.json.JSONArray;

public class CrmPreferencesActivity extends ZeroActivity {
	private static final String LOG_TAG = "CrmPreferencesActivity";
	ProgressBar waitProgressBar;

	/**
	 * Set by ConnectCrmTask.onPostExecute: true after a login that returned a key, false after any
	 * failure. onSave(View) reads it for the bcr2crm provider.
	 */
	private boolean connected = false;
	/**
	 * Read once in onCreate. ConnectCrmTask only attempts a login when this equals "bcr2crm"
	 * (ignoring case), so with any other provider its result stays -1 and the error path runs.
	 */
	String crmProvider;

	/**
	 * Connection name passed in the launch extras in multi mode. onDestroy compares the edited
	 * name with it to decide whether to rename the connection.
	 */
	String startConnectName = "";
	/**
	 * Connection id from the launch extras, or -1 when they were absent. It is passed to
	 * DBManager.changeNameConnTableLog on rename.
	 */
	int proConnectId = -1;

	/**
	 * Records that onCreate switched to the OAuth panel, so onResume can restore the normal form
	 * once the CRM no longer counts as OAuth-authorized.
	 */
	boolean isOauth = false;

	/**
	 * Icon font loaded from assets in onCreate and applied to the cancel, save and custom-field
	 * label views.
	 */
	Typeface face = null;
	
	/* ACT CRM (CDM) askType Dlg*/
	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The Act type dialog is single-choice: position 1 stores "actpremcrm" under
			// "actcrmtype", and any other position, including 0, stores "actcrm". The DB
			// correction and the reset of the current CRM then run in both cases, and only the
			// premium choice rebuilds the form.
			ListView lw = ((AlertDialog)dialog).getListView();
			Log.d(LOG_TAG, "onClickListener Checked  = " +
				      ((lw.getCheckedItemPosition() == 0)?"essentials":"premium"));
			if (lw.getCheckedItemPosition() == 1) {
				Crm.savePrefsByKey(CrmPreferencesActivity.this, "actcrmtype", "actpremcrm");
			} else {
				Crm.savePrefsByKey(CrmPreferencesActivity.this, "actcrmtype", "actcrm");
			}
			DBManager.getInstance().correctActCrm(CrmPreferencesActivity.this);
			CrmData.setDfaultCurrentCrm();
			if (lw.getCheckedItemPosition() == 1) {
				rebuildActivityForActPremiumCrm();
			}
		}
	};	
	
	/**
	 * messagaeId chooses the texts later shown by ShowSuccessMessage or ShowErrorMessage: 1 gives
	 * the test texts and 2 gives the create texts. Callers pass action 2 for Save, and 1 or 5 for
	 * Test.
	 */
	private void CreateTask(int action, int messagaeId) {
		new ConnectCrmTask(CrmPreferencesActivity.this, action, messagaeId).execute();
	}

	/* ShowSuccess */
	public void ShowSuccessMessage(int messagaeId) {
		// Any id other than 1 falls through to the create-success text, so Save's id 2 shows that
		// message.
		if (messagaeId == 1) {
			Toast.makeText(this, getString(R.string.prefs_crm_test_success_msg),
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.prefs_crm_create_success_msg),
					Toast.LENGTH_LONG).show();
		}
	}
	
	public void ShowErrorMessage(int messagaeId) {
		String error_string = "";
		String error_description = "";
		String erDialogMsg = getString(R.string.prefs_crm_create_error_msg);
		// The pending ErrorLog entry is read, then cleared, so that a later failure with no new
		// error of its own does not show this one again.
		if (ErrorLog.isError()) {
			error_string = ErrorLog.get();
			error_description = ErrorLog.getDetail();
		    Log.e(LOG_TAG, "ShowErrorMessage; Error code: " + ErrorLog.error_code + "; Error: " + ErrorLog.error + "; Description: " + ErrorLog.error_description);
			ErrorLog.Clear();	
		}
		if (messagaeId == 1) erDialogMsg = getString(R.string.prefs_crm_test_error_msg);
		new ShowErrorDialog(this, "", erDialogMsg, error_string, error_description).run();
	}
	
	/**
	 * An empty stored CRM key means no successful connection has been saved yet, so the next Test
	 * or Save must run a full login.
	 */
	private boolean isNeedCreate() {
		boolean rez = true;
		if (!TextUtils.isEmpty(Crm.getCrmKey(this)))
			rez = false;
		return rez;
	}

	/**
	 * Returns true only when a key already exists and the form differs from the stored values. The
	 * URL and user name are compared ignoring case, so "Acme" against a stored "ACME" is not a
	 * change. The password must match exactly.
	 */
	private boolean isNeedUpdate() {
		boolean rez = false;
		if (isNeedCreate())
			return rez;

		if (!((EditText) findViewById(R.id.crmUrl)).getText().toString()
				.equalsIgnoreCase(Crm.getCrmUrl(this)))
			rez = true;

		if (!((EditText) findViewById(R.id.crmUserName)).getText().toString()
				.equalsIgnoreCase(Crm.getCrmUserName(this)))
			rez = true;

		if (!((EditText) findViewById(R.id.crmPassword)).getText().toString()
				.equals(Crm.getCrmPassword(this)))
			rez = true;

		return rez;
	}

	/**
	 * Returns true to block Test or Save after focusing the offending field and showing a toast.
	 * Checks run in a fixed order (Salesforce login, OAuth token, URL, user name, password,
	 * security key) and stop at the first failure, so only one message appears. Hidden layouts are
	 * skipped.
	 */
	private boolean isNotFilledAllFields() {
		
		/* check*/
		if (Crm.getTypeOfCrm(CrmPreferencesActivity.this).equalsIgnoreCase("salesforcecrm")){
			// onCreate always calls salesForceControlsControl for salesforcecrm, so this tag is
			// already 1 or 0 before the cast. A value of 1 means the new-authorization panel is
			// shown.
			TextView salforceCheckerTV = (TextView) findViewById(R.id.salforceCheckerTV);
			if (((Integer)salforceCheckerTV.getTag()) == 1) {
				if (!Utils.isSalesForceLogined(this)) {
					Toast.makeText(this, R.string.toast_sf_savepref_err,
							Toast.LENGTH_SHORT).show();
					return true;
				}
			} 
		} 
		// For OAuth CRMs the stored security key holds the sign-in result. An empty key means the
		// user has not signed in yet.
		if (Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(CrmPreferencesActivity.this))) {
			TextView salforceCheckerTV = (TextView) findViewById(R.id.salforceCheckerTV);
			if (TextUtils.isEmpty(Crm.getCrmSecurityKey(this))) {
				Toast.makeText(this, R.string.toast_sf_savepref_err,
						Toast.LENGTH_SHORT).show();
				return true;
				
			}
		} 

		if ((findViewById(R.id.crmUrlLayout).getVisibility() == View.VISIBLE)) {
			String s = ((EditText) findViewById(R.id.crmUrl)).getText()
					.toString().trim();
			if (TextUtils.isEmpty(s) || s.equalsIgnoreCase("http://")) {
				findViewById(R.id.crmUrl).requestFocus();
				Toast.makeText(
						this,
						String.format(
								getResources().getString(
										R.string.prefs_crm_not_filled_msg),
								((TextView) findViewById(R.id.crmUrlTitle))
										.getText().toString()),
						Toast.LENGTH_LONG).show();
				return true;
			} else if (!Utils.isUrlValid(s)) {
				// An invalid URL gets one repair attempt. If Utils.validAndFixURL returns empty
				// the input is rejected, and otherwise the repaired text replaces the field.
				s = Utils.validAndFixURL(s);
				if (TextUtils.isEmpty(s)) {
					Toast.makeText(this,
							getResources().getString(R.string.url_invalid),
							Toast.LENGTH_LONG).show();
					return true;
				}
				((EditText) findViewById(R.id.crmUrl)).setText(s);
			} 
			// Reached for both valid and repaired URLs. Keeping the CRM's default URL is rejected,
			// so the user has to enter their own address.
			if (s.equalsIgnoreCase(CrmData.get_crm_default_url())) {
				findViewById(R.id.crmUrl).requestFocus();
				Toast.makeText(
						this,
						String.format(getResources().getString(R.string.error_use_default_url)),
						Toast.LENGTH_LONG).show();
				return true;
			} else ((EditText) findViewById(R.id.crmUrl)).setText(s);
			
		}

		if ((findViewById(R.id.crmUserNameLayout).getVisibility() == View.VISIBLE)
				&& TextUtils.isEmpty(((EditText) findViewById(R.id.crmUserName)).getText().toString())) {
			findViewById(R.id.crmUserName).requestFocus();
			Toast.makeText(
					this,
					String.format(
							getResources().getString(
									R.string.prefs_crm_not_filled_msg),
							((TextView) findViewById(R.id.crmUserNameTitle))
									.getText().toString()), Toast.LENGTH_LONG)
					.show();
			return true;
		}

		if ((findViewById(R.id.crmPasswordLayout).getVisibility() == View.VISIBLE)
				&& TextUtils.isEmpty(((EditText) findViewById(R.id.crmPassword)).getText().toString())) {
			findViewById(R.id.crmPassword).requestFocus();
			Toast.makeText(
					this,
					String.format(
							getResources().getString(
									R.string.prefs_crm_not_filled_msg),
							((TextView) findViewById(R.id.crmPasswordTitle)).getText().toString()), 
							Toast.LENGTH_LONG).show();
			return true;
		}

		if ((findViewById(R.id.crmSecurityKeyLayout).getVisibility() == View.VISIBLE)
				&& TextUtils.isEmpty(((EditText) findViewById(R.id.crmSecurityKey)).getText().toString())) {
			findViewById(R.id.crmSecurityKey).requestFocus();
			Toast.makeText(
					this,
					String.format(
							getResources().getString(
									R.string.prefs_crm_not_filled_msg),
							((TextView) findViewById(R.id.crmSecurityKeyTitle)).getText().toString()),
							Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

	/**
	 * Runs one connection attempt. onPreExecute copies the form on the UI thread, doInBackground
	 * works only on those copies, and onPostExecute shows the outcome and either saves and
	 * finishes or reports the error.
	 */
	class ConnectCrmTask extends AsyncTask<Void, Void, Void> {
		private String crmUrl;
		private String crmUserName;
		private String crmPassword;
		private String crmSecurityKey;
		private String crmKey;
		private String crmType;
		/**
		 * Always Crm.LOGIN_VERSION, filled in onPreExecute.
		 */
		private int crmVersion;
		private int action;

		/**
		 * Stays -1 unless the login succeeds (0) or throws under the bcr2crm provider (100).
		 * onPostExecute treats only 0 as success.
		 */
		private long resultCode = -1;

		private Context context;
		private int messagaeId;

		ConnectCrmTask(Context context, int action, int messagaeId) {
			this.action = action;
			this.context = context;
			this.messagaeId = messagaeId;
		}

		/**
		 * The custom-field step needs resultCode 0, so it runs only after a successful login in
		 * this same task. It stores the account info first, without the key (empty string) and
		 * with flag false, and then asks CardData to load the CRM's custom fields. An exception in
		 * that step is logged and leaves the login result unchanged.
		 */
		@Override
		protected Void doInBackground(Void... unused) {
			try {
				if (crmProvider.equalsIgnoreCase("bcr2crm")) {
					crmKey = Crm.crmLogin(context, crmType, crmUserName, crmPassword, crmUrl, crmSecurityKey, crmVersion, true);
					if (!TextUtils.isEmpty(crmKey)) {
						resultCode = 0;
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "ConnectCrmTask; doInBackground E1: " + e.getMessage());
				if (crmProvider.equalsIgnoreCase("bcr2crm")) {
					resultCode = 100;
				}
			}
			
			try {
				if (Crm.isCrmSupportCustomFields(context).equalsIgnoreCase("yes")) {
					if (resultCode == 0){
						/*
						 * take custom fields
						 */
						CardData cd = new CardData();
						Crm.saveCrmAccountInfo(context,
								crmUrl, crmUserName,  crmPassword, "", crmSecurityKey, false);
						cd.getCustomFieldsFromCrm(context);
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "ConnectCrmTask; E2.1: " + e.getMessage());
			}
			return (null);
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			// The progress bar is hidden and the buttons re-enabled before either branch, so even
			// the early return for the Workbooks dialog leaves the screen usable.
			waitProgressBar.setVisibility(View.GONE);
			setButtonsEnable(true);
			if (resultCode == 0) {
				connected = true;
				// Calls the no-argument onSave, which writes the form values copied to
				// preferences. finish() comes after the toast so the message is still shown.
				onSave();
				ShowSuccessMessage(messagaeId);
				finish();
			} else {
				connected = false;
				/* Workbooks added DB */
				if (Crm.getTypeOfCrm(context).equalsIgnoreCase("workbookscrm")) {
					// For Workbooks, a failed login with a stored security key longer than one
					// character is handled as a request to choose a database. Such a key goes to
					// Utils.workbooksSelectDBAlterDlg, and the error dialog is skipped unless that
					// throws.
					String databasesJson = Crm.getCrmSecurityKey(context);
					if (!TextUtils.isEmpty(databasesJson) && databasesJson.length() > 1) {
						try {
							Button tbConnect = (Button) findViewById(R.id.TestConnectionBtn);
							Utils.workbooksSelectDBAlterDlg(CrmPreferencesActivity.this, databasesJson, tbConnect);
							return;
						} catch (Exception e) {
							Log.e(LOG_TAG, "onPostExecute; Workbooks E1: " + e.getMessage());
						}
					}		
				}
				ShowErrorMessage(messagaeId);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			crmUrl = ((EditText) findViewById(R.id.crmUrl)).getText()
					.toString();
			crmUserName = ((EditText) findViewById(R.id.crmUserName)).getText()
					.toString();
			crmPassword = ((EditText) findViewById(R.id.crmPassword))
					.getText().toString();
			crmSecurityKey = ((EditText) findViewById(R.id.crmSecurityKey)).getText()
			.toString();
			crmKey = ((EditText) findViewById(R.id.crmKey)).getText()
					.toString();
			crmVersion = Crm.LOGIN_VERSION;
			crmType = Crm.getTypeOfCrm(context);
			waitProgressBar.setVisibility(View.VISIBLE);
			// Disabling the buttons keeps a second task from starting while this one runs.
			setButtonsEnable(false);
		}
	}	
	
	/**
	 * Toggles between the two Salesforce sign-in modes: a tag of 1 (new mode) switches to the old
	 * form, and any other tag switches to the new panel.
	 */
	public void checkerAuthClick(View v) {
		Log.d(LOG_TAG, "checkerAuthClick " + v.getTag());
		boolean sIsNewAuth = !(v.getTag() == (Integer)1);
		salesForceControlsControl(sIsNewAuth);
	}
	
	/**
	 * Sets the oauth button and title labels by the oauth login state.
	 */
	private void chOauthLabels() {
		Log.d(LOG_TAG, "chOauthLabels");
		Button oaByn = (Button) findViewById(R.id.oauthActivateBtn);
		TextView oaTitle = (TextView) findViewById(R.id.oauthActivateTitle);
		String soaTitleTmp = "";
		// With a login the button offers deactivation, and without one it offers activation. The
		// title text is chosen by the same test.
		if (Crm.isOauthCRMLogged(this)) {
			oaByn.setText(R.string.oauth_deactivate_btn);
			soaTitleTmp = soaTitleTmp + getString(R.string.oauth_activate_tv);
		} else {
			oaByn.setText(R.string.oauth_activate_btn);
			soaTitleTmp = soaTitleTmp + getString(R.string.oauth_deactivate_tv);
		}
		oaTitle.setText(soaTitleTmp);
	}
	
	/**
	 * isNewAuth true hides the credential form, Clear and Test, and shows the OAuth panel and
	 * sandbox checkbox. It sets the checker tag to 1. false does the reverse and sets the tag to
	 * 0. The checker text always names the other mode the user can switch to.
	 */
	private void salesForceControlsControl(boolean isNewAuth) {
		Log.d(LOG_TAG, "salesForceControlsControl");
		String tmpStr = getString(R.string.sf_return_to_old_auth);
		TextView salforceCheckerTV = (TextView) findViewById(R.id.salforceCheckerTV);
		findViewById(R.id.salforceCheckerLayout).setVisibility(View.VISIBLE);
		if (isNewAuth) {
			salforceCheckerTV.setTag(1);
			findViewById(R.id.ClearBtn).setVisibility(View.GONE);
			findViewById(R.id.TestConnectionBtn).setVisibility(View.GONE);			
			findViewById(R.id.crmSetsLayout).setVisibility(View.GONE);
			findViewById(R.id.oauthActivateLayout).setVisibility(View.VISIBLE);

			Button oaByn = (Button) findViewById(R.id.oauthActivateBtn);
			TextView oaTitle = (TextView) findViewById(R.id.oauthActivateTitle);
			String soaTitleTmp = "";
			if (Utils.isSalesForceNewAuthorize(this)) {
				oaByn.setText(R.string.oauth_deactivate_btn);
				soaTitleTmp = soaTitleTmp + getString(R.string.oauth_activate_tv);
			} else {
				oaByn.setText(R.string.oauth_activate_btn);
				soaTitleTmp = soaTitleTmp + getString(R.string.oauth_deactivate_tv);
			}
			oaTitle.setText(soaTitleTmp);
			findViewById(R.id.usedSandBox).setVisibility(View.VISIBLE);
 		} else {
 			salforceCheckerTV.setTag(0);
 			tmpStr = getString(R.string.sf_return_to_new_auth);
			findViewById(R.id.ClearBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.TestConnectionBtn).setVisibility(View.VISIBLE);			
			findViewById(R.id.oauthActivateLayout).setVisibility(View.GONE);
			findViewById(R.id.crmSetsLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.usedSandBox).setVisibility(View.GONE);
 		}
		salforceCheckerTV.setText(Html.fromHtml(String.format(tmpStr)));
	}
	
	/**
	 * Used for CRMs that Utils.isOauthAuthorize accepts. The credential form is replaced by one
	 * button whose action depends on whether a security key is stored.
	 */
	private void oauthCrmControlsControl() {
		Log.d(LOG_TAG, "oauthCrmControlsControl");
		findViewById(R.id.ClearBtn).setVisibility(View.GONE);
		findViewById(R.id.TestConnectionBtn).setVisibility(View.GONE);			
		findViewById(R.id.crmSetsLayout).setVisibility(View.GONE);
		findViewById(R.id.oauthActivateLayout).setVisibility(View.VISIBLE);

		final Button oaByn = (Button) findViewById(R.id.oauthActivateBtn);
		final Context context = this;
		oaByn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Log.d(LOG_TAG, "oauthCrmControlsControlClick");
				 // With no stored key the button opens the OAuth web sign-in for this CRM type.
				 // onResume refreshes the labels and form when that screen returns.
				 if (TextUtils.isEmpty(Crm.getCrmSecurityKey(context))) {
					Intent it = new Intent(context, OauthWebViewActivity.class);
					it.putExtra("tpCRM", Crm.getTypeOfCrm(CrmPreferencesActivity.this));
					startActivity(it);
				 } else {
					// Revokes the token and then blanks every stored account field, so the next
					// label update shows the activate state.
					Crm.oauthCrmRevokeToken(context);
					Crm.saveCrmAccountInfo(context, "", "", "", "", "", true);
					chOauthLabels();
				 }
			}
		});

		TextView oaTitle = (TextView) findViewById(R.id.oauthActivateTitle);
		String soaTitleTmp = "";
		if (TextUtils.isEmpty(Crm.getCrmSecurityKey(this))) {
			oaByn.setText(R.string.oauth_activate_btn);
			soaTitleTmp = soaTitleTmp + getString(R.string.oauth_deactivate_tv);
		} else {
			oaByn.setText(R.string.oauth_deactivate_btn);
			soaTitleTmp = soaTitleTmp + getString(R.string.oauth_activate_tv);
		}
		oaTitle.setText(soaTitleTmp);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Lets the user pick which record type the custom fields are for, using the same labels as the
	 * lead/contact radio group. The index defaults to 0, and because the dialog cannot be
	 * cancelled only OK closes it.
	 */
	private void dlgSelectLeadOrContactSettingCustomField() {
		Log.d(LOG_TAG, "dlgSelectLeadOrContactSettingCustomField");
		// A one-element array so the anonymous item listener can update the choice that the OK
		// listener later reads.
		final int[] idx = new int[] {0};
		try {
			AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(this);
			singleChoiceDialog.setCancelable(false);
			RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
			String[] leadOrContactTypes = new String[rg.getChildCount()];
			for (int i = 0; i < rg.getChildCount(); i++) {
				leadOrContactTypes[i] = ((RadioButton) rg.getChildAt(i)).getText().toString();
			}
			singleChoiceDialog.setTitle(R.string.label_custom_field_set);
			singleChoiceDialog.setSingleChoiceItems(leadOrContactTypes, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ListView lw = ((AlertDialog) dialog).getListView();
					idx[0] = lw.getCheckedItemPosition();
				}
			});
			singleChoiceDialog.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String crmType = Crm.getTypeOfCrm(CrmPreferencesActivity.this);
							int leadOrContactIdx = idx[0];
							new CustomFieldReqTask(CrmPreferencesActivity.this, crmType, leadOrContactIdx).execute();
						}
					});
			singleChoiceDialog.show();
		} catch (Exception e) {
			Log.e(LOG_TAG, "dlgSelectLeadOrContactSettingCustomField; E: " + e.getMessage());
		}
	}	
	
	private void dlgSelectLeadOrContactSettingCustomField1() {
		Log.d(LOG_TAG, "dlgSelectLeadOrContactSettingCustomField");
		final int[] idx = new int[] {0};
		try {
			AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(this);
			singleChoiceDialog.setCancelable(false);
			RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
			String[] leadOrContactTypes = new String[rg.getChildCount()];
			for (int i = 0; i < rg.getChildCount(); i++) {
				leadOrContactTypes[i] = ((RadioButton) rg.getChildAt(i)).getText().toString();
			}
			singleChoiceDialog.setTitle(R.string.label_custom_field_set);
			singleChoiceDialog.setSingleChoiceItems(leadOrContactTypes, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ListView lw = ((AlertDialog) dialog).getListView();
					idx[0] = lw.getCheckedItemPosition();
				}
			});
			singleChoiceDialog.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String crmType = Crm.getTypeOfCrm(CrmPreferencesActivity.this);
							int leadOrContactIdx = idx[0];
							new CustomFieldReqTask(CrmPreferencesActivity.this, crmType, leadOrContactIdx).execute();
						}
					});
			singleChoiceDialog.show();
		} catch (Exception e) {
			Log.e(LOG_TAG, "dlgSelectLeadOrContactSettingCustomField; E: " + e.getMessage());
		}
	}		
	
	public void onCancel(View v) {
	    finish();
	}

	/**
	 * Clears the form and also blanks the stored account info immediately, without waiting for
	 * Save.
	 */
	public void onClear(View v) {
		((EditText) findViewById(R.id.crmUrl)).setText("");
		((EditText) findViewById(R.id.crmUserName)).setText("");
		((EditText) findViewById(R.id.crmPassword)).setText("");
		((EditText) findViewById(R.id.crmSecurityKey)).setText("");
		Crm.saveCrmAccountInfo(CrmPreferencesActivity.this,
				"", "", "", "", "", true);
		
	}
	
	/**
	 * Field checks are skipped in Salesforce new-authorization mode and for OAuth CRMs, because
	 * those store their credentials through their own sign-in screens.
	 */
	public void onSave(View v) {
		Log.d(LOG_TAG, "onSave " + Crm.getTypeOfCrm(this));
		Log.d(LOG_TAG, "onSave isLogged " + Boolean.toString(CrmData.isLoggedCurrentCrm()));
		if (!((Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm")) &&
				(Utils.isSalesForceNewAuthorize(this))) &&
				!(Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(CrmPreferencesActivity.this)))) {
			if (isNotFilledAllFields())
				return;
		}
		
		if (connected && crmProvider.equalsIgnoreCase("bcr2crm")) {
			finishWithMultytypeSaveSetting();
		}
		
		// In Salesforce new-authorization mode there is nothing to log in with here, so only the
		// lead/contact choice is saved before finishing.
		if (((Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm")) &&
				(Utils.isSalesForceNewAuthorize(this)))) {
			finishWithMultytypeSaveSetting();
			return;
		}
		
	    // Hides the keyboard before the task starts. A failure here is only logged and does not
	    // stop the save.
	    try {
	        InputMethodManager imm = (InputMethodManager)getSystemService(
	                Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    } catch (Exception e) {
	    	Log.e(LOG_TAG, "onSave; E: " + e.getMessage());	    	
	    }

	    // A missing key or changed credentials triggers a login that saves on success. Otherwise
	    // the stored account is unchanged and only the lead/contact choice is kept.
	    if (isNeedCreate())
			CreateTask(2, 2);
		else if (isNeedUpdate())
			CreateTask(2, 2);
		else {
			finishWithMultytypeSaveSetting();
		}
		return;
		
	}

	/**
	 * Writes the form to preferences after a successful ConnectCrmTask. The account fields are
	 * skipped in Salesforce new-authorization mode and for OAuth CRMs, whose stored values come
	 * from their sign-in flows.
	 */
	public void onSave() {
		/* save acc info */
		if (!((Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm")) &&
				(Utils.isSalesForceNewAuthorize(this))) &&
				!(Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(CrmPreferencesActivity.this)))) {
			// Google Sheets hides the password field. A stored empty password is replaced with
			// "x", the same value onCreate puts in the hidden field.
			if (Crm.getTypeOfCrm(this).equalsIgnoreCase("googlesheet")
					&& TextUtils.isEmpty(Crm.getCrmPassword(this))) {
				Crm.saveCrmPassword(this, "x", true);
			}
			Crm.saveCrmAccountInfo(CrmPreferencesActivity.this,
					((EditText) findViewById(R.id.crmUrl)).getText().toString(),
					((EditText) findViewById(R.id.crmUserName)).getText().toString(),
					((EditText) findViewById(R.id.crmPassword)).getText().toString(),
					"",
					(findViewById(R.id.crmSecurityKeyLayout).getVisibility() == View.GONE)?
					 CrmData.getCrmSecurityKey(this):((EditText) findViewById(R.id.crmSecurityKey)).getText().toString(),
					false);
		}
		/*  save isLead isNeedSave*/
		if (CrmData.isMultitypeSaveSupport()) {
			// The first radio child means lead. With children [rbLead, rbContact] and rbContact
			// checked, indexOfChild gives 1 and false is stored.
			RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
			int selectedId = rg.getCheckedRadioButtonId();
			Crm.saveIsLeadNeedSave(this, 
					rg.indexOfChild(findViewById(selectedId)) == 0);
		}

	}
	
	private void finishWithMultytypeSaveSetting() {
		if (CrmData.isMultitypeSaveSupport()) {
			RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
			int selectedId = rg.getCheckedRadioButtonId();
			Crm.saveIsLeadNeedSave(this, 
					rg.indexOfChild(findViewById(selectedId)) == 0);
		}
		finish();
	}
	
	/**
	 * ConnectCrmTask and CustomFieldReqTask both call this in onPreExecute (false) and
	 * onPostExecute (true), so the controls stay locked for the whole request.
	 */
	private void setButtonsEnable(Boolean enabled) {

		findViewById(R.id.TestConnectionBtn).setEnabled(enabled);
		findViewById(R.id.SaveBtn).setEnabled(enabled);
		findViewById(R.id.CancelBtn).setEnabled(enabled);
		findViewById(R.id.setCustomBtn).setEnabled(enabled);
		((LinearLayout) findViewById(R.id.lt_clear)).setEnabled(enabled);
		((LinearLayout) findViewById(R.id.lt_save)).setEnabled(enabled);
		((LinearLayout) findViewById(R.id.lt_set_custom_field)).setEnabled(enabled);
	}
	
	public void onTestConnection(View v) {
	    try {
	        InputMethodManager imm = (InputMethodManager)getSystemService(
	                Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    } catch (Exception e) {
	    	Log.e(LOG_TAG, "onTestConnection; E: " + e.getMessage());	    	
	    }
		
		// Validation runs only when a login with new values is needed. With a stored key and
		// unchanged fields the test runs with action 5 and no field checks.
		if (isNeedCreate()) {
			if (isNotFilledAllFields())
				return;
			CreateTask(1, 1);
		} else if (isNeedUpdate()) {
			if (isNotFilledAllFields())
				return;
			CreateTask(1, 1);
		}
		else 
			CreateTask(5, 1);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_accout);
		
		waitProgressBar = (ProgressBar) findViewById(R.id.waitProgressBar);
		((EditText) findViewById(R.id.crmKey)).setEnabled(false);
		// The glyph font must be loaded before the three label views below get it as their
		// typeface.
		face = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

		crmProvider = Crm.getCrmProvider(this);
		
		if (CrmData.isMultiMode()){
			((TextView) findViewById(R.id.NameTitle)).setText(
					String.format(getString(R.string.intro_crm_title), CrmData.getFullNameCurrentCrm()));
			((TextView) findViewById(R.id.crmPasswordTitle)).setText(Crm.getPrefsCrmPswTitle(this));
			
			LinearLayout proConnectNameLayout = (LinearLayout) findViewById(R.id.proConnectNameLayout);
			try {
				// In multi mode the connection name and id come from the launch extras. If they
				// are missing, the exception path hides the name field, and proConnectId stays -1.
				Intent intent = getIntent();
				Bundle extras = intent.getExtras();
				startConnectName = extras.getString("connect_namee");
				proConnectId = extras.getInt("connect_id");
				proConnectNameLayout.setVisibility(View.VISIBLE);
				((EditText) findViewById(R.id.connectName)).setText(startConnectName);
			} catch (Exception e) {
	    		Log.e(LOG_TAG, "onCreate;  con add E: " + e.getMessage());
	    		proConnectNameLayout.setVisibility(View.GONE);
			}					
		}
		
		((TextView) findViewById(R.id.tv_cancel)).setTypeface(face);
		((TextView) findViewById(R.id.tv_save)).setTypeface(face);
		((TextView) findViewById(R.id.tv_set_custom)).setTypeface(face);
		if (!TextUtils.isEmpty(CrmData.get_prefs_crm_password_additional_info_url())) {
			findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(CrmData.get_prefs_crm_password_add_info())) {
			findViewById(R.id.crmPasswordAdditionalInfoTitle).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.crmPasswordAdditionalInfoTitle)).setText(CrmData.get_prefs_crm_password_add_info());
		}
		if (!TextUtils.isEmpty(CrmData.get_prefs_crm_add_info())) {
			findViewById(R.id.crmAdditionalInfoTitle).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.crmAdditionalInfoTitle)).setText(CrmData.get_prefs_crm_add_info());
		}
		
		// Later steps may show layouts again: the Act premium rebuild shows the URL and user-name
		// fields, and the security-key field is shown only when the CRM data asks for it.
		if (!CrmData.get_crm_custom_url_support().equalsIgnoreCase("yes")) {
			findViewById(R.id.crmUrlLayout).setVisibility(View.GONE);
		} 

		if (CrmData.get_crm_type().equalsIgnoreCase("apptivocrm")) {
			((TextView) findViewById(R.id.crmUserNameTitle)).setText(R.string.access_key);
		}


		if (CrmData.get_crm_type().equalsIgnoreCase("salesforceiqcrm")) {
			((TextView) findViewById(R.id.crmUserNameTitle)).setText(R.string.api_secret);
		}

		
		if (!CrmData.get_crm_show_login_field().equalsIgnoreCase("yes")) {
			findViewById(R.id.crmUserNameLayout).setVisibility(View.GONE);
		}

		if (CrmData.get_crm_use_additionla_security_key().equalsIgnoreCase("yes")) {
			findViewById(R.id.crmSecurityKeyLayout).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.crmSecurityKeyTitle)).setText(CrmData.get_prefs_crm_secret_key_title());

		}
		
		if (CrmData.isMultitypeSaveSupport()) {
			findViewById(R.id.selLeadOrContactLayout).setVisibility(View.VISIBLE);
		    // Clicking the saved radio child selects it on screen: index 0 when leads are saved,
		    // otherwise index 1.
		    int leadOrContactIdx = Crm.isLeadNeedSave(this) ? 0 : 1;
		    RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
		    rg.getChildAt(leadOrContactIdx).performClick();
		}
		
		// For an Act CRM not yet resolved, the user is asked to choose the type first. An already
		// chosen premium type rebuilds the form directly.
		if (Crm.getTypeCrmFromSet(this).equalsIgnoreCase("actselcrm")) {
			switch (Crm.getTypeOfCrm(this)) {
			case "actselcrm":
				Crm.showDlgSelectActCrmType(CrmPreferencesActivity.this, onClickListener);
				break;
			case "actpremcrm":
				rebuildActivityForActPremiumCrm();
				break;
			default:
				break;
			}
		}	

		// Builds the "show password" checkbox label from the word "show" and the CRM's password
		// title. Salesforce replaces the title with a fixed hidden-value label below.
		String loginShowHidden = Utils.trimEndingW(Crm.getPrefsCrmPswTitle(this));
		loginShowHidden = String.format("%s %s", getString(R.string.show), loginShowHidden);
		if (Crm.getTypeOfCrm(CrmPreferencesActivity.this).equalsIgnoreCase("salesforcecrm")){
			String crmSecurityKey = Crm.getCrmSecurityKey(this);
			if (!TextUtils.isEmpty(crmSecurityKey)) {
				// The sandbox checkbox is checked when the stored key JSON holds a refresh token.
				String refreshToken = Utils.getRefreshTokenFromJSON(crmSecurityKey, "refresh_token");
				boolean noRefreshToken = TextUtils.isEmpty(refreshToken);
				((CheckBox) findViewById(R.id.usedSandBox)).setChecked(!noRefreshToken);
			}
			
			// A Salesforce user who is logged in without new authorization gets the old credential
			// form. Both other cases get the new-authorization panel.
			if (Utils.isSalesForceLogined(this)) {
				if (Utils.isSalesForceNewAuthorize(this)){
					salesForceControlsControl(true);
				} else {
				    salesForceControlsControl(false);
				}
			} else salesForceControlsControl(true);
			Log.d(LOG_TAG, "onCreate logged -" + Boolean.toString(Utils.isSalesForceLogined(this)), 3);

			loginShowHidden = String.format("%s %s", getString(R.string.show), getString(R.string.hidden_symb));
		} 
		
		// This runs after the Salesforce block, so for an OAuth CRM the OAuth panel layout wins.
		if (Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(CrmPreferencesActivity.this))){
			oauthCrmControlsControl();
			Log.d(LOG_TAG, "onCreate logged -", 3);
			isOauth = true;
		}
		
		/* Workbooks add multibase */
		if (Crm.getTypeOfCrm(this).equalsIgnoreCase("workbookscrm")) {
			/* clear WorkbooksDB */
			GlobalVariables.workbooksDBId = -1;
			((RadioButton) findViewById(R.id.rbLead)).setText(R.string.label_sal_lead);
			((RadioButton) findViewById(R.id.rbContact)).setText(R.string.label_person);
		}
		
		// Only the contact label changes for this type, and the lead label keeps its layout text.
		if (Crm.getTypeOfCrm(this).equalsIgnoreCase("prosperworkscrm")) {
			((RadioButton) findViewById(R.id.rbContact)).setText(R.string.label_people);
		}
		
		// The password field is hidden and filled with "x" so it never blocks validation or saves
		// as empty.
		if (Crm.getTypeOfCrm(this).equalsIgnoreCase("googlesheet")) {
			findViewById(R.id.crmPasswordLayout).setVisibility(View.GONE);
			((EditText) findViewById(R.id.crmPassword)).setText("x");
			findViewById(R.id.showPassworsLayout).setVisibility(View.GONE);
			findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.GONE);
			findViewById(R.id.crmPasswordAdditionalInfoTitle).setVisibility(View.GONE);
		}	
		
		TextView ldMsgTV = (TextView) findViewById(R.id.loginMessage);
		if (Crm.getTypeOfCrm(this).equalsIgnoreCase("hubspotcrm")) {
			ldMsgTV.setVisibility(View.VISIBLE);
			Utils.getConvertToHtmlLink(ldMsgTV, getString(R.string.hubspot_example_permissions_string));
		} else {
			ldMsgTV.setVisibility(View.GONE);
		}

		((CheckBox) findViewById(R.id.chBoxShowPassword)).setText( loginShowHidden);
		
		// The custom-field button appears only when the CRM type allows it and the current CRM is
		// logged in. A failure to build the video link is only logged.
		if (Crm.isCustomFieldSetAllow(Crm.getTypeCrmFromSet(CrmPreferencesActivity.this))) {
			if (CrmData.isLoggedCurrentCrm()) {
				findViewById(R.id.lt_set_custom_field).setVisibility(View.VISIBLE);
				try {
					TextView csfVideoUrl = (TextView) findViewById(R.id.crmCustomFieldVideoUrl);
					String videoUrl = getString(R.string.prefs_crm_custom_field_video_url);
					if (!TextUtils.isEmpty(videoUrl)) {
						Utils.getConvertToHtmlLink(csfVideoUrl, String.format(getString(R.string.prefs_crm_custom_field_video_text), videoUrl));
						csfVideoUrl.setVisibility(View.VISIBLE);						
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "onCreate video url show E: " + e.getMessage());
				}
			}
		}
		// Runs last so the stored values land in fields whose visibility and labels are already
		// final.
		onUpdate();
	}
	
	public void onCustomFieldVideoClick(View v) {
		String videoUrl = getString(R.string.prefs_crm_custom_field_video_url);
		if (!TextUtils.isEmpty(videoUrl)) {
			Utils.runUrl(this, videoUrl);
		}
	}
	
	/**
	 * With multi-type saving the user first picks lead or contact. Otherwise fields are requested
	 * for index 0.
	 */
	public void onCustomFieldsSet(View v) {
		if (CrmData.isMultitypeSaveSupport()) {
			dlgSelectLeadOrContactSettingCustomField();
		} else {
			new CustomFieldReqTask(CrmPreferencesActivity.this, 
					Crm.getTypeOfCrm(CrmPreferencesActivity.this), 0).execute();
		}
	}

	@Override
	protected void onDestroy() {
		// A trimmed connection name that differs from the starting name (ignoring case) is written
		// to the connection table when the screen closes, whether or not the user saved.
		if (CrmData.isMultiMode()){
			String connName = ((EditText) findViewById(R.id.connectName)).getText().toString().trim();
			if (!connName.equalsIgnoreCase(startConnectName)) {
				Log.d(LOG_TAG, "onDestroy new conn - " + connName, 5);
				DBManager.changeNameConnTableLog(proConnectId, connName);
			}
		}
		
		super.onDestroy();
	};
	
	/**
	 * Copies the stored account values into the form. The CRM key field is filled only for the
	 * data2crm provider.
	 */
	private void onUpdate() {
		((EditText) findViewById(R.id.crmUrl)).setText(Crm.getCrmUrl(this));
		((EditText) findViewById(R.id.crmUserName)).setText(Crm.getCrmUserName(this));
		((EditText) findViewById(R.id.crmPassword)).setText(Crm.getCrmPassword(this));
		((EditText) findViewById(R.id.crmSecurityKey)).setText(Crm.getCrmSecurityKey(this));
		if (crmProvider.equalsIgnoreCase("data2crm")) 
			((EditText) findViewById(R.id.crmKey)).setText(Crm.getCrmKey(this));
		if (Crm.getTypeOfCrm(CrmPreferencesActivity.this).equalsIgnoreCase("salesforcecrm")){
			// For Salesforce, a refresh token found in CrmData's debug key JSON replaces the key
			// field. An empty result leaves the stored key in place.
			String crmSecurityKey = Utils.getRefreshTokenFromJSON(CrmData.get_crmSecurityKeyDebug(),"refresh_token");
			if (!TextUtils.isEmpty(crmSecurityKey)) ((EditText) findViewById(R.id.crmSecurityKey)).setText(crmSecurityKey);
		}
	}

	/**
	 * Reconfigures the form for Act premium: the URL, user name and a plain-text security key
	 * become visible, the password title becomes plain, and focus moves to the URL. It then
	 * reloads stored values.
	 */
	private void rebuildActivityForActPremiumCrm() {
		((TextView) findViewById(R.id.NameTitle)).setText(getString(R.string.intro_crm_title_act_premium));
		findViewById(R.id.crmUrlLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.crmUserNameLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.GONE);
		((TextView) findViewById(R.id.crmPasswordTitle)).setText(R.string.password);
		findViewById(R.id.crmUrl).setFocusableInTouchMode(true);
		findViewById(R.id.crmUrl).requestFocus();
		findViewById(R.id.crmSecurityKeyLayout).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.crmSecurityKeyTitle)).setText(CrmData.get_prefs_crm_secret_key_title());
		((EditText) findViewById(R.id.crmSecurityKey)).setTransformationMethod(null);
		((TextView) findViewById(R.id.crmPasswordAdditionalInfoTitle)).setText(CrmData.get_prefs_crm_password_add_info());
		onUpdate();
	}
	
	public void onPasswordAdditionalInfoClick(View stepView) {
		// Capsule CRM builds its password help link from the URL typed in the form. If that yields
		// nothing, the general help link is opened.
		if (Crm.getTypeOfCrm(this).equalsIgnoreCase("capsulecrm")) {
			String pswUrl = Utils.getExtraPasswordUrlForCapsuleCrm(this, 
					((EditText) findViewById(R.id.crmUrl)).getText().toString());
			if (!TextUtils.isEmpty(pswUrl)) {
				Utils.runUrl(this, pswUrl);
				return;
			} 
		}
		Utils.runUrl(this, CrmData.get_prefs_crm_password_additional_info_url());
	}
	
	public void showPasswordClick(View v) {
		Log.d(LOG_TAG, "showPasswordClick ");
		if (((CheckBox) findViewById(R.id.chBoxShowPassword)).isChecked()) {
			((EditText) findViewById(R.id.crmPassword)).setTransformationMethod(null);
			((EditText) findViewById(R.id.crmSecurityKey)).setTransformationMethod(null);
		} else {
			((EditText) findViewById(R.id.crmPassword)).setTransformationMethod(new PasswordTransformationMethod());
			
			// Act premium keeps its security key readable even when the password is masked again,
			// matching the rebuild that shows it in plain text.
			if (!CrmData.get_crm_type().equalsIgnoreCase("actpremcrm"))
				((EditText) findViewById(R.id.crmSecurityKey)).setTransformationMethod(new PasswordTransformationMethod());
		}
	}
	
	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "onResume ");
		super.onResume();
		/* refresh oauth labels for the new salesforce auth */
		if (Crm.getTypeOfCrm(CrmPreferencesActivity.this).equalsIgnoreCase("salesforcecrm")) {
			// Tag 1 means the Salesforce new-authorization panel is showing, so the labels are
			// refreshed after a possible return from the sign-in screen.
			if (((TextView) findViewById(R.id.salforceCheckerTV)).getTag() == (Integer) 1) {
				chOauthLabels();
			}
		}
		boolean isOauthVal = Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(CrmPreferencesActivity.this));
		// The sign-in screen stored the token: the form, which Save's connect task reads, takes it.
		if (isOauthVal) { chOauthLabels(); onUpdate(); }
		//not oauth now
		if (isOauth && !isOauthVal) {
			isOauth = false;
			findViewById(R.id.ClearBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.TestConnectionBtn).setVisibility(View.VISIBLE);			
			findViewById(R.id.crmSetsLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.oauthActivateLayout).setVisibility(View.GONE);
			
		}
	}
	
	public void onSalForceActivatClick(View v) {
		Log.d(LOG_TAG, "onSalForceActivatClick");
		// Toggles the Salesforce login: a logged-in user's token is revoked and the stored account
		// blanked. Otherwise the sign-in screen starts, and it is told whether the sandbox
		// checkbox is ticked.
		if (Utils.isSalesForceLogined(CrmPreferencesActivity.this)) {
			Crm.salesForceCrmRevokeToken(CrmPreferencesActivity.this);
			Crm.saveCrmAccountInfo(CrmPreferencesActivity.this, "", "", "", "", "", true);
			chOauthLabels();
		} else {
			Intent it = new Intent(CrmPreferencesActivity.this, IntroActivity2CrmSalesForce.class);
			it.putExtra("sand_box", ((CheckBox) findViewById(R.id.usedSandBox)).isChecked());
			startActivity(it);
		}
		
	}
	
	/**
	 * Fetches all field definitions of the current CRM and opens CustomFieldSetActivity with them
	 * as a JSON string. A null result shows an error toast instead.
	 */
	class CustomFieldReqTask extends AsyncTask<Void, Void, Void> {

		private final String TAG = LOG_TAG + " CustomFieldReqTask";
		private Context context;
		private String crmType;
		private int leadOrContactIdx;
		public String error;
		public JSONArray resultJA = null;

		CustomFieldReqTask(Context context, String crmType, int leadOrContactIdx) {
			this.context = context;
			this.crmType = crmType;
			this.leadOrContactIdx = leadOrContactIdx;
		}

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				// Suite, Sugar and Fibre share one fetcher. Any other type leaves the result null,
				// so the error toast is shown.
				switch (crmType) {
				case "hubspotcrm":					
					resultJA = CustomFields.getFieldsHubspot(context);
					break;
				case "pipedrivecrm": 
					resultJA = CustomFields.getFieldsPipedrive(context);
					break;
				case "salesforcecrm": 
					resultJA = CustomFields.getFieldsSalesforce(context); 
					break;
				case "suitecrm":
				case "sugarcrm":
				case "fibrecrm":
					resultJA = CustomFields.getFieldsSuite(context); 
					break;
				case "msdynamicscrm":
					resultJA = CustomFields.getFieldsDynamics(context); 
					break;
				default:
					resultJA = null;
					Log.e(TAG, "doInBackground Unsupported type: " + crmType);
				}
			} catch (Exception e) {
				Log.e(TAG, "doInBackground E1: " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				waitProgressBar.setVisibility(View.GONE);
				setButtonsEnable(true);
				if (resultJA != null) {
					Utils.subStr(resultJA.toString(), 50, true);
					Intent intent = new Intent(CrmPreferencesActivity.this, CustomFieldSetActivity.class);
					intent.putExtra("allfieldsja", resultJA.toString());
					intent.putExtra("cstfieldslditm", leadOrContactIdx);
					startActivity(intent);
				} else {
					String errStr = getString(R.string.err_handle_cstm_field_value);
					// The ErrorLog message is preferred over the generic text. Because
					// onPreExecute cleared the log, it can only come from this request.
					if (ErrorLog.isError()){
						errStr = ErrorLog.get();
					}
					Toast.makeText(CrmPreferencesActivity.this, 
							errStr,
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Log.e(TAG, "onPostExecute E1: " + e.getMessage());
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			waitProgressBar.setVisibility(View.VISIBLE);
			setButtonsEnable(false);
			// Clearing the log before the request keeps an older error from being shown for this
			// run.
			ErrorLog.Clear();
		}
	}
	
}
