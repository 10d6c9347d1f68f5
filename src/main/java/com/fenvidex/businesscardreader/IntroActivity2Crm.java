/*
 * Shows the setup screen where the user connects the app to the currently selected CRM, or skips
 * that step, and stores the result in preferences. init() shapes the form from CrmData and Crm
 * flags, onUpdate() fills the fields from stored values, and onConnectClick() checks the visible
 * fields before starting ConnectCrmTask. The task logs in off the UI thread and then either saves
 * the account and closes the screen or shows an error. OAuth and Salesforce modes hide the
 * credential form and offer an activate or deactivate button instead. Lead or contact choice and
 * the intro-shown flag are saved on every exit path except back, which skips the flag.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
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

public class IntroActivity2Crm extends ZeroActivity {
    private static final String LOG_TAG = "IntroActivity2Crm";

    /**
     * Set by init() when the CRM was already OAuth-authorized at creation; onResume() uses it to
     * restore the credential form once that authorization is gone.
     */
    boolean isOauth = false;

    /**
     * Handles the Act edition dialog: list position 1 stores "actpremcrm" as the Act type and any
     * other position stores "actcrm", then the database and current CRM data are reset before the
     * premium form is built.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int clickIndex) {
            AlertDialog mDialog = (AlertDialog) dialog;
            ListView listView = mDialog.getListView();
            // The log text treats only position 0 as essentials, while the branch below treats
            // only position 1 as premium.
            Log.d(LOG_TAG, "onClickListener Checked  = " + ((listView.getCheckedItemPosition() == 0) ? "essentials" : "premium"));
            if (listView.getCheckedItemPosition() == 1) {
                Crm.savePrefsByKey(IntroActivity2Crm.this, "actcrmtype", "actpremcrm");
            } else {
                Crm.savePrefsByKey(IntroActivity2Crm.this, "actcrmtype", "actcrm");
            }
            // Called after the type is saved, so the database correction and the default current
            // CRM both see the new Act type.
            DBManager.getInstance().correctActCrm(IntroActivity2Crm.this);

            CrmData.setDfaultCurrentCrm();
            // Only premium changes the layout; essentials keeps the form that init() already
            // built.
            if (listView.getCheckedItemPosition() == 1) {
                rebuildActivityForActPremiumCrm();
            }
        }
    };

    /**
     * Switches the form to the premium Act layout: URL, user name and security key rows are shown,
     * the key field is left unmasked, and labels and note text are reloaded for the current CRM.
     */
    private void rebuildActivityForActPremiumCrm() {
        ((TextView) findViewById(R.id.textView1)).setText(getString(R.string.intro_crm_title_act_premium));
        findViewById(R.id.crmUrlLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.crmUserNameLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.crmPasswordTitle)).setText(R.string.password);
        // The URL field is made focusable before focus is requested, so the cursor lands in the
        // first field the user must fill.
        findViewById(R.id.crmUrl).setFocusableInTouchMode(true);
        findViewById(R.id.crmUrl).requestFocus();
        String crmName = CrmData.getFullNameCurrentCrm();
        ((TextView) findViewById(R.id.tvNoteConnectLater)).setText(String.format(getString(R.string.intro_crm_note), crmName, crmName));

        // The label is set straight from the password string, unlike init(), which builds it from
        // the CRM's own password title.
        String showPasswordFieldString = String.format("%s %s", getString(R.string.show), getString(R.string.password));
        ((CheckBox) findViewById(R.id.chBoxShowPassword)).setText(showPasswordFieldString);
        findViewById(R.id.crmSecurityKeyLayout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.crmSecurityKeyTitle)).setText(CrmData.get_prefs_crm_secret_key_title());
        ((EditText) findViewById(R.id.crmSecurityKey)).setTransformationMethod(null);
        ((TextView) findViewById(R.id.crmPasswordAdditionalInfoTitle)).setText(CrmData.get_prefs_crm_password_add_info());
        // Runs last so the rows that were just made visible are filled from stored account values.
        onUpdate();
    }

    /**
     * Connection name read from the intent in multi mode; onDestroy() compares it with the edited
     * name to decide whether to rename.
     */
    String startConnectName = "";
    /**
     * Id of the connection being edited in multi mode; stays -1 when the intent carries no extras.
     */
    int proConnectId = -1;
    /**
     * Read once in onCreate(); ConnectCrmTask only attempts a login when it equals "bcr2crm",
     * ignoring case.
     */
    String crmProvider;


    /**
     * Records in the "Prefs" store that the intro was shown; in multi mode nothing is written, so
     * adding a connection leaves that flag as it was.
     */
    private void IntroShowed() {
        if (CrmData.isMultiMode()) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IntroViewShowed", true);
        // commit() writes synchronously; the callers run finish() right after this returns.
        editor.commit();

    }

    /**
     * Shown in onPreExecute() and hidden in onPostExecute(), so it is visible exactly while a
     * login is running.
     */
    ProgressBar waitProgressBar;

    /**
     * Runs one login attempt: onPreExecute() copies the form values on the UI thread,
     * doInBackground() calls the CRM and sets resultCode, and onPostExecute() acts on it back on
     * the UI thread.
     */
    class ConnectCrmTask extends AsyncTask<Void, Void, Void> {
        private String crmUrl, crmUserName, crmPassword, crmSecurityKey, crmKey, crmType;
        private int crmVersion;
        private Context context;
        /**
         * 0 means success; 100 means the login threw; it stays -1 when the login returned an empty
         * key or when no login ran.
         */
        private long resultCode = -1;

        ConnectCrmTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // If crmProvider is null this throws a NullPointerException, which the outer catch
                // logs as E2; resultCode then stays -1 and the error dialog follows.
                if (crmProvider.equalsIgnoreCase("bcr2crm")) {
                    try {
                        crmKey = Crm.crmLogin(context, crmType, crmUserName, crmPassword, crmUrl, crmSecurityKey, crmVersion, true);

                        // Only a non-empty key counts as success; an empty key leaves resultCode
                        // at -1.
                        if (!TextUtils.isEmpty(crmKey)) {
                            resultCode = 0;
                        }


                    } catch (Exception ee) {

                        Log.e(LOG_TAG, "ConnectCrmTask; E1: " + ee.getMessage(), 1);
                        resultCode = 100;
                    }
                }
            } catch (Exception ff) {
                Log.e(LOG_TAG, "ConnectCrmTask; E2: " + ff.getMessage(), 1);
            }
            try {
                // The custom field fetch runs only when the CRM reports "yes" for custom field
                // support and the login above succeeded.
                if (("yes").equalsIgnoreCase(Crm.isCrmSupportCustomFields(context))) {
                    if (resultCode == 0) {

                        CardData cd = new CardData();
                        // The entered URL, user name, password and key are stored first, so the
                        // custom field request runs against the account just used to log in.
                        Crm.saveCrmAccountInfo(context, crmUrl, crmUserName, crmPassword, "", crmSecurityKey, false);
                        cd.getCustomFieldsFromCrm(context);
                    }

                }
            } catch (Exception ff) {
                Log.e(LOG_TAG, "ConnectCrmTask; E2.1: " + ff.getMessage(), 1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            waitProgressBar.setVisibility(View.GONE);
            // Buttons are re-enabled before either branch, so they never stay disabled after a
            // finished attempt.
            setButtonsEnable(true);

            if (resultCode == 0) {
                // On success, the account is stored and a toast is shown, then the intro is marked
                // shown and the screen closes.
                onSave(crmKey);
                ShowSuccessMessage();
                IntroShowed();
                finish();
            } else {
                // For Workbooks, a stored key longer than one character means a database still has
                // to be picked, so the selection dialog is opened in place of the error.
                if ("workbookscrm".equalsIgnoreCase(Crm.getTypeOfCrm(context))) {
                    String aut_key = Crm.getCrmSecurityKey(context);
                    if (!TextUtils.isEmpty(aut_key) && aut_key.length() > 1) {
                        try {
                            Button connectBtn = (Button) findViewById(R.id.ConnectBtn);
                            Utils.workbooksSelectDBAlterDlg(IntroActivity2Crm.this, aut_key, connectBtn);
                            // Returns early so no error dialog appears on top of the database
                            // dialog; if opening that dialog throws, the generic error below is
                            // shown.
                            return;
                        } catch (Exception ww) {
                            Log.e(LOG_TAG, "onPostExecute; Workbooks E1: " + ww.getMessage());
                        }
                    }
                }
                ShowErrorMessage(resultCode);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Field values are read here on the UI thread because doInBackground() must not touch
            // views.
            crmUrl = ((EditText) findViewById(R.id.crmUrl)).getText().toString();
            crmUserName = ((EditText) findViewById(R.id.crmUserName)).getText().toString();
            crmPassword = ((EditText) findViewById(R.id.crmPassword)).getText().toString();
            crmSecurityKey = ((EditText) findViewById(R.id.crmSecurityKey)).getText().toString();
            crmVersion = Crm.LOGIN_VERSION;
            crmKey = "";
            crmType = Crm.getTypeOfCrm(context);
            waitProgressBar.setVisibility(View.VISIBLE);
            // Connect and Skip are disabled so neither can run again while this login is in
            // flight.
            setButtonsEnable(false);
        }

    }

    /**
     * A new task object is needed for every attempt, since an AsyncTask instance can run execute()
     * only once.
     */
    private void CreateTask() {
        new ConnectCrmTask(this).execute();
    }

    /**
     * Builds the error dialog from ErrorLog when it holds an error; a known error swaps in the
     * create-error text, and any other error keeps the generic connect-error text.
     */
    public void ShowErrorMessage(long resultCode) {
        String messageError = "";
        String messageDetails = "";
        String messageText = getString(R.string.intro_crm_connected_error_msg);

        if (ErrorLog.isError()) {
            messageError = ErrorLog.get();
            messageDetails = ErrorLog.getDetail();
            if (ErrorLog.isKnownError()) {
                messageText = getString(R.string.prefs_crm_create_error_msg);
            }
            // The log is cleared after reading so a later failure does not show this message
            // again.
            ErrorLog.Clear();
        }

        ShowErrorDialog sed = new ShowErrorDialog(this, "", messageText, messageError, messageDetails);
        sed.run();
        Log.e(LOG_TAG, "ShowErrorMessage; Error code - " + resultCode + "; responseMessage" + messageError);
    }

    public void ShowSuccessMessage() {
        Toast.makeText(this, getString(R.string.intro_crm_connected_success_msg), Toast.LENGTH_LONG).show();
    }

    /**
     * Back saves only the lead or contact choice, because onSave("") stores no account, and unlike
     * Skip it does not mark the intro as shown.
     */
    @Override
    public void onBackPressed() {

        Log.d(LOG_TAG, "onBackPressed", 1);

        onSave("");
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreate ");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro2crm);
        // Cached here because ConnectCrmTask shows and hides it from its callbacks.
        waitProgressBar = ((ProgressBar) findViewById(R.id.waitProgressBar));

        crmProvider = Crm.getCrmProvider(this);
        // init() needs the layout set above, because every step in it looks up views.
        init();

    }

    /**
     * In multi mode the edited connection name is written back when it differs from the start
     * name, ignoring case; a null start name also counts as changed.
     */
    @Override
    protected void onDestroy() {
        if (CrmData.isMultiMode()) {
            String newConnName = ((EditText) findViewById(R.id.connectName)).getText().toString().trim();
            if (!newConnName.equalsIgnoreCase(startConnectName)) {
                Log.d(LOG_TAG, "onDestroy new conn - " + newConnName, 5);
                DBManager.changeNameConnTableLog(proConnectId, newConnName);
            }

        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume ");
        super.onResume();

        // The Salesforce checker tag is 1 in new-auth mode; comparing with == works here because
        // setTag(1) autoboxes through Integer.valueOf, which returns the same cached object for 1.
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm")) {
            if (((TextView) findViewById(R.id.salforceCheckerTV)).getTag() == Integer.valueOf(1)) {
                chOauthLabels();
            }
        }

        // After returning from the OAuth or Salesforce screen, the labels are refreshed to the
        // current login state.
        boolean oauthAuthorized = Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(this));
        if (oauthAuthorized) {
            chOauthLabels();
        }
        // Authorization was present at creation but is gone now, so the connect button and
        // credential rows come back and the OAuth panel is hidden.
        if (isOauth && !oauthAuthorized) {
            isOauth = false;

            findViewById(R.id.ConnectBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.crmSetsLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.oauthActivateLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Shows, hides and labels the form according to the current CRM's flags, sets Salesforce,
     * OAuth and HubSpot variants, and ends with onUpdate() to fill the fields.
     */
    private void init() {
        String crmName = CrmData.getFullNameCurrentCrm();
        // An empty CRM name becomes "" so the format calls below never receive null.
        if (TextUtils.isEmpty(crmName)) {
            crmName = "";
        }

        if (CrmData.isMultiMode()) {
            ((TextView) findViewById(R.id.textView1)).setText(String.format(getString(R.string.intro_crm_title), crmName));
            ((TextView) findViewById(R.id.crmPasswordTitle)).setText(Crm.getPrefsCrmPswTitle(this));

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.proConnectNameLayout);
            try {
                Intent intent = getIntent();
                // If the intent has no extras, getExtras() returns null and the call throws; the
                // catch then hides the connection name row.
                startConnectName = intent.getExtras().getString("connect_namee");
                proConnectId = intent.getExtras().getInt("connect_id");
                linearLayout.setVisibility(View.VISIBLE);
                ((EditText) findViewById(R.id.connectName)).setText(startConnectName);
            } catch (Exception ee) {
                Log.e(LOG_TAG, "onCreate;  con add E: " + ee.getMessage());
                linearLayout.setVisibility(View.GONE);
            }
        }

        try {
            ((TextView) findViewById(R.id.tvNoteConnectLater)).setText(String.format(getString(R.string.intro_crm_note), crmName, crmName));
        } catch (Exception eee) {
            Log.e(LOG_TAG, "init; E1: " + eee.getMessage());
        }

        // Each optional help line appears only when CrmData holds text or a URL for it.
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

        // The URL row stays only for CRMs whose custom URL support is "yes";
        // isNotFilledAllFields() skips hidden rows, so a hidden URL is never required.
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

        if (!CrmData.get_crm_show_password_field().equalsIgnoreCase("yes")) {
            findViewById(R.id.crmPasswordLayout).setVisibility(View.GONE);
        }

        // The key row is shown only on request, so the visible check in isNotFilledAllFields() and
        // in onSave() follows this flag.
        if (CrmData.get_crm_use_additionla_security_key().equalsIgnoreCase("yes")) {
            findViewById(R.id.crmSecurityKeyLayout).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.crmSecurityKeyTitle)).setText(CrmData.get_prefs_crm_secret_key_title());
        }

        if (!CrmData.get_crm_show_login_field().equalsIgnoreCase("yes")) {
            findViewById(R.id.crmUserNameLayout).setVisibility(View.GONE);
        }

        // Radio index 0 means lead and 1 means contact; performClick() checks the stored choice so
        // that onSave() reads it back.
        if (CrmData.isMultitypeSaveSupport()) {
            findViewById(R.id.selLeadOrContactLayout).setVisibility(View.VISIBLE);
            boolean isLeadNeedSave = Crm.isLeadNeedSave(this);
            int leadOrContactIdx = 0;
            if (!isLeadNeedSave) {
                leadOrContactIdx = 1;
            }
            RadioGroup rg = (RadioGroup) (findViewById(R.id.rg));
            rg.getChildAt(leadOrContactIdx).performClick();
        }


        // Acts only when the configured type is the Act selector: an unchosen Act type opens the
        // edition dialog and premium rebuilds the form.
        if (Crm.getTypeCrmFromSet(this).equalsIgnoreCase("actselcrm")) {
            String acttype = Crm.getTypeOfCrm(this);

            // Act type not chosen yet: ask; premium: switch the form; other types keep it as is
            switch (acttype) {
                case "actselcrm":
                    Crm.showDlgSelectActCrmType(IntroActivity2Crm.this, onClickListener);
                    break;
                case "actpremcrm":
                    rebuildActivityForActPremiumCrm();
                    break;
            }
        }

        // The Show checkbox label is "Show" plus the CRM's password title; the branches below can
        // replace it.
        String showPasswordFieldString = Utils.trimEndingW(Crm.getPrefsCrmPswTitle(this));
        showPasswordFieldString = String.format("%s %s", getString(R.string.show), showPasswordFieldString);
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm")) {

            String sfKey = Crm.getCrmSecurityKey(this);
            if (!TextUtils.isEmpty(sfKey)) {
                // The sandbox box is checked when a refresh_token value can be read from the
                // stored security key.
                String sk = Utils.getRefreshTokenFromJSON(sfKey, "refresh_token");
                ((CheckBox) findViewById(R.id.usedSandBox)).setChecked(!TextUtils.isEmpty(sk));
            }

            // When logged in, new-auth mode is used only if that login used the new authorization;
            // when not logged in, new-auth mode is always used.
            if (Utils.isSalesForceLogined(this)) {
                salesForceControlsControl(Utils.isSalesForceNewAuthorize(this));
            } else {
                salesForceControlsControl(true);
            }

            showPasswordFieldString = String.format("%s %s", getString(R.string.show), getString(R.string.hidden_symb));
        }

        // Google Sheets needs no password: the row is hidden and filled with "x" so it is not
        // empty, and the show and help rows go too.
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("googlesheet")) {
            findViewById(R.id.crmPasswordLayout).setVisibility(View.GONE);
            ((EditText) findViewById(R.id.crmPassword)).setText("x");
            findViewById(R.id.showPassworsLayout).setVisibility(View.GONE);
            findViewById(R.id.crmPasswordAdditionalInfoUrlTitle).setVisibility(View.GONE);
            findViewById(R.id.crmPasswordAdditionalInfoTitle).setVisibility(View.GONE);
        }

        // OAuth CRMs swap the credential form for the activate panel; isOauth lets onResume() undo
        // this later.
        if (Utils.isOauthAuthorize(this, Crm.getTypeOfCrm(this))) {
            oauthCrmControlsControl();
            isOauth = true;
            Log.d(LOG_TAG, "onCreate logged -", 3);
        }

        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("workbookscrm")) {
            // Resets the chosen Workbooks database before a new login, and renames the radio
            // labels for Workbooks terms.
            GlobalVariables.workbooksDBId = -1;
            ((RadioButton) findViewById(R.id.rbLead)).setText(R.string.label_sal_lead);
            ((RadioButton) findViewById(R.id.rbContact)).setText(R.string.label_person);
        }

        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("prosperworkscrm")) {
            ((RadioButton) findViewById(R.id.rbContact)).setText(R.string.label_people);
        }


        TextView messageTW = ((TextView) findViewById(R.id.loginMessage));
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("hubspotcrm")) {
            messageTW.setVisibility(View.VISIBLE);
            // For HubSpot, the permissions text is shown as HTML with clickable links and also
            // reused as the checkbox label.
            showPasswordFieldString = getString(R.string.hubspot_example_permissions_string);
            messageTW.setMovementMethod(LinkMovementMethod.getInstance());
            // From API 24 the flags overload of fromHtml is used; older versions only have the
            // one-argument form.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                messageTW.setText(Html.fromHtml(showPasswordFieldString, Html.FROM_HTML_MODE_LEGACY));
            } else {
                messageTW.setText(Html.fromHtml(showPasswordFieldString));
            }
        } else {
            messageTW.setVisibility(View.GONE);
        }
        ((CheckBox) findViewById(R.id.chBoxShowPassword)).setText(showPasswordFieldString);
        // Runs after all visibility changes so the stored values go into the fields as they are
        // now laid out.
        onUpdate();

    }

    /**
     * Hides the connect button and credential rows and shows the OAuth panel; its button revokes a
     * stored token or opens the OAuth web view.
     */
    private void oauthCrmControlsControl() {
        Log.d(LOG_TAG, "oauthCrmControlsControl");
        findViewById(R.id.ConnectBtn).setVisibility(View.GONE);
        findViewById(R.id.crmSetsLayout).setVisibility(View.GONE);
        findViewById(R.id.oauthActivateLayout).setVisibility(View.VISIBLE);
        Button oauthActivateBtn = (Button) findViewById(R.id.oauthActivateBtn);
        final Context context = this;
        oauthActivateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "oauthCrmControlsControlClick");
                // A non-empty stored key means a token exists, so this click revokes it, clears
                // the account info and refreshes the labels.
                if (!TextUtils.isEmpty(Crm.getCrmSecurityKey(context))) {
                    Crm.oauthCrmRevokeToken(context);
                    Crm.saveCrmAccountInfo(context, "", "", "", "", "", true);
                    chOauthLabels();
                } else {
                    // The web view gets the CRM type under "tpCRM"; on return, onResume()
                    // refreshes the labels.
                    Intent intent = new Intent(context, OauthWebViewActivity.class);
                    intent.putExtra("tpCRM", Crm.getTypeOfCrm(IntroActivity2Crm.this));
                    startActivity(intent);
                }
            }
        });
        TextView otext = ((TextView) findViewById(R.id.oauthActivateTitle));
        String am_text = "";
        // The button text follows whether a key is stored: with no key it offers activation, with
        // a key it offers deactivation.
        if (TextUtils.isEmpty(Crm.getCrmSecurityKey(this))) {

            oauthActivateBtn.setText(R.string.oauth_activate_btn);
            am_text += getString(R.string.oauth_deactivate_tv);
        } else {
            oauthActivateBtn.setText(R.string.oauth_deactivate_btn);
            am_text += getString(R.string.oauth_activate_tv);
        }
        otext.setText(am_text);
    }

    /**
     * Refreshes the OAuth panel from the login state; when logged in, Skip reads "next" because
     * the account is already connected.
     */
    private void chOauthLabels() {
        Log.d(LOG_TAG, "chOauthLabels");
        Button oauthActivateBtn = (Button) findViewById(R.id.oauthActivateBtn);
        TextView otext = ((TextView) findViewById(R.id.oauthActivateTitle));
        String am_text = "";
        if (Crm.isOauthCRMLogged(this)) {
            ((Button) findViewById(R.id.SkipBtn)).setText(R.string.next);
            oauthActivateBtn.setText(R.string.oauth_deactivate_btn);
            am_text += getString(R.string.oauth_activate_tv);
        } else {
            ((Button) findViewById(R.id.SkipBtn)).setText(R.string.skip);
            oauthActivateBtn.setText(R.string.oauth_activate_btn);
            am_text += getString(R.string.oauth_deactivate_tv);
        }
        otext.setText(am_text);
    }

    /**
     * Fills the credential fields from storage; in debug mode an empty user name is replaced by
     * the CrmData debug values.
     */
    private void onUpdate() {
        ((EditText) findViewById(R.id.crmUrl)).setText(Crm.getCrmUrl(this));
        ((EditText) findViewById(R.id.crmUserName)).setText(Crm.getCrmUserName(this));
        ((EditText) findViewById(R.id.crmPassword)).setText(Crm.getCrmPassword(this));
        ((EditText) findViewById(R.id.crmSecurityKey)).setText(Crm.getCrmSecurityKey(this));
        if ((Utils.isDebugMode(this)) && TextUtils.isEmpty(((EditText) findViewById(R.id.crmUserName)).getText())) {
            ((EditText) findViewById(R.id.crmUrl)).setText(CrmData.get_crmUrlDebug());
            ((EditText) findViewById(R.id.crmUserName)).setText(CrmData.get_crmUserNameDebug());
            ((EditText) findViewById(R.id.crmPassword)).setText(CrmData.get_crmPasswordDebug());
            ((EditText) findViewById(R.id.crmSecurityKey)).setText(CrmData.get_crmSecurityKeyDebug());
        }
        // For Salesforce, a refresh_token read from the debug key JSON replaces the key field,
        // whether or not debug mode is on.
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm")) {
            String newToken = Utils.getRefreshTokenFromJSON(CrmData.get_crmSecurityKeyDebug(), "refresh_token");
            if (!TextUtils.isEmpty(newToken)) {
                ((EditText) findViewById(R.id.crmSecurityKey)).setText(newToken);
            }
        }

    }

    /**
     * Toggles Salesforce mode: tag 1 (new auth) passes false and switches to old auth, and any
     * other tag switches to new auth.
     */
    public void checkerAuthClick(View view) {
        Log.d(LOG_TAG, "checkerAuthClick " + view.getTag());
        salesForceControlsControl(view.getTag() != Integer.valueOf(1));

    }

    /**
     * Switches between Salesforce new OAuth mode (tag 1, activate panel, sandbox box) and old
     * credential mode (tag 0, connect form); the checker text offers the opposite mode.
     */
    private void salesForceControlsControl(boolean isNewAuth) {
        Log.d(LOG_TAG, "salesForceControlsControl");
        String descr = getString(R.string.sf_return_to_old_auth);
        TextView checker = findViewById(R.id.salforceCheckerTV);
        findViewById(R.id.salforceCheckerLayout).setVisibility(View.VISIBLE);
        if (isNewAuth) {
            checker.setTag(1);
            findViewById(R.id.ConnectBtn).setVisibility(View.GONE);
            findViewById(R.id.crmSetsLayout).setVisibility(View.GONE);
            findViewById(R.id.oauthActivateLayout).setVisibility(View.VISIBLE);
            Button oauthActivateBtn = (Button) findViewById(R.id.oauthActivateBtn);

            TextView otext = ((TextView) findViewById(R.id.oauthActivateTitle));
            String am_text = "";
            // The button and text follow whether the Salesforce login used the new authorization.
            if (Utils.isSalesForceNewAuthorize(this)) {

                oauthActivateBtn.setText(R.string.oauth_deactivate_btn);
                am_text += getString(R.string.oauth_activate_tv);
            } else {
                oauthActivateBtn.setText(R.string.oauth_activate_btn);
                am_text += getString(R.string.oauth_deactivate_tv);
            }
            otext.setText(am_text);
            findViewById(R.id.usedSandBox).setVisibility(View.VISIBLE);
        } else {
            checker.setTag(0);
            descr = getString(R.string.sf_return_to_new_auth);
            findViewById(R.id.ConnectBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.oauthActivateLayout).setVisibility(View.GONE);
            findViewById(R.id.crmSetsLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.usedSandBox).setVisibility(View.GONE);
        }
        checker.setText(Html.fromHtml(String.format(descr)));
    }

    /**
     * Checks only visible rows, in the order URL, user name, password, key; the first empty one
     * gets focus and a toast naming its title, and true is returned.
     */
    private boolean isNotFilledAllFields() {
        String urlTmp;

        if ((findViewById(R.id.crmUrlLayout).getVisibility() == View.VISIBLE)) {

            String crmUrl = ((EditText) findViewById(R.id.crmUrl)).getText().toString().trim();
            if (TextUtils.isEmpty(crmUrl) || crmUrl.equalsIgnoreCase("http://")) {
                findViewById(R.id.crmUrl).requestFocus();
                Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg), ((TextView) findViewById(R.id.crmUrlTitle)).getText().toString()), Toast.LENGTH_LONG).show();
                return true;
            }

            // An invalid URL is passed to validAndFixURL; an empty result rejects it, otherwise
            // the fixed URL is written back so the task sends it.
            if (!Utils.isUrlValid(crmUrl)) {
                urlTmp = Utils.validAndFixURL(crmUrl);
                if (TextUtils.isEmpty(urlTmp)) {
                    Toast.makeText(this, getResources().getString(R.string.url_invalid), Toast.LENGTH_LONG).show();
                    return true;
                } else {
                    crmUrl = urlTmp;
                    ((EditText) findViewById(R.id.crmUrl)).setText(crmUrl);
                }
            }

            // The CRM's default URL is rejected, so the user must enter their own address.
            if (crmUrl.equalsIgnoreCase(CrmData.get_crm_default_url())) {
                findViewById(R.id.crmUrl).requestFocus();
                Toast.makeText(this, String.format(getResources().getString(R.string.error_use_default_url)), Toast.LENGTH_LONG).show();
                return true;
            }

            ((EditText) findViewById(R.id.crmUrl)).setText(crmUrl);

        }

        if ((findViewById(R.id.crmUserNameLayout).getVisibility() == View.VISIBLE)) {
            if (TextUtils.isEmpty(((EditText) findViewById(R.id.crmUserName)).getText().toString())) {
                findViewById(R.id.crmUserName).requestFocus();
                Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg), ((TextView) findViewById(R.id.crmUserNameTitle)).getText().toString()), Toast.LENGTH_LONG).show();
                return true;
            }
        }
        if ((findViewById(R.id.crmPasswordLayout).getVisibility() == View.VISIBLE)) {
            if (TextUtils.isEmpty(((EditText) findViewById(R.id.crmPassword)).getText().toString())) {
                findViewById(R.id.crmPassword).requestFocus();

                Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg), ((TextView) findViewById(R.id.crmPasswordTitle)).getText().toString()), Toast.LENGTH_LONG).show();
                return true;
            }
        }

        if ((findViewById(R.id.crmSecurityKeyLayout).getVisibility() == View.VISIBLE)) {
            if (TextUtils.isEmpty(((EditText) findViewById(R.id.crmSecurityKey)).getText().toString())) {
                findViewById(R.id.crmSecurityKey).requestFocus();

                Toast.makeText(this, String.format(getResources().getString(R.string.prefs_crm_not_filled_msg), ((TextView) findViewById(R.id.crmSecurityKeyTitle)).getText().toString()), Toast.LENGTH_LONG).show();
                return true;
            }

        }

        // All visible required fields have a value.
        return false;
    }

    /**
     * Hides the keyboard, then checks the fields; if any visible required field is empty, no login
     * starts.
     */
    public void onConnectClick(View view) {
        try {
            InputMethodManager iMM = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            iMM.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ee) {
            Log.e(LOG_TAG, "onConnectClick; E: " + ee.getMessage());
        }

        // Keeps the keyboard hidden while the progress bar and the result dialog or toast are
        // shown.
        try {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception ee) {
            Log.e(LOG_TAG, "onConnectClick; E1: " + ee.getMessage());
        }
        if (isNotFilledAllFields()) {
            return;
        }

        CreateTask();

    }

    /**
     * Called with false in onPreExecute() and true in onPostExecute(), so Connect and Skip cannot
     * start a second action during a login.
     */
    private void setButtonsEnable(Boolean enabled) {
        findViewById(R.id.ConnectBtn).setEnabled(enabled);
        findViewById(R.id.SkipBtn).setEnabled(enabled);

    }

    /**
     * Leaves without logging in: the lead or contact choice is saved, the intro is marked shown,
     * and the screen closes.
     */
    public void onSkipClick(View view) {
        try {
            InputMethodManager iMM = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            iMM.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ee) {
            Log.e(LOG_TAG, "onSave; E: " + ee.getMessage(), 1);
        }

        onSave("");
        IntroShowed();
        finish();
    }

    public void onSave(String crmKey) {

        // Account fields are stored only after a successful login returned a key
        if (!TextUtils.isEmpty(crmKey)) {
            // Skipped for Salesforce with new authorization, whose tokens come from its own OAuth
            // screen and not from this form.
            if (!Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm") || !Utils.isSalesForceNewAuthorize(this)) {
                // For Google Sheets an empty stored password is set to "x" before the account info
                // is saved.
                if (Crm.getTypeOfCrm(this).equalsIgnoreCase("googlesheet") && TextUtils.isEmpty(Crm.getCrmPassword(this))) {
                    Crm.saveCrmPassword(this, "x", true);
                }
                Crm.saveCrmAccountInfo(this, ((EditText) findViewById(R.id.crmUrl)).getText().toString(),
                        ((EditText) findViewById(R.id.crmUserName)).getText().toString(),
                        ((EditText) findViewById(R.id.crmPassword)).getText().toString(),
                        "",
                        findViewById(R.id.crmSecurityKeyLayout).getVisibility() == View.GONE ? CrmData.getCrmSecurityKey(this) : ((EditText) findViewById(R.id.crmSecurityKey)).getText().toString(), false);

            }
        }

        // Runs on every call, even with an empty key, so Back and Skip also store the lead or
        // contact choice; index 0 means lead.
        if (CrmData.isMultitypeSaveSupport()) {
            RadioGroup rg = (RadioGroup) (findViewById(R.id.rg));
            int radioButtonID = rg.getCheckedRadioButtonId();
            View radioButton = findViewById(radioButtonID);
            int idx = rg.indexOfChild(radioButton);
            Crm.saveIsLeadNeedSave(this, idx == 0);
        }

    }

    /**
     * Logged in to Salesforce: the token is revoked and the account cleared; otherwise the
     * Salesforce login screen opens with the sandbox choice in "sand_box".
     */
    public void onSalForceActivatClick(View view) {
        Log.d(LOG_TAG, "onSalForceActivatClick");
        if (Utils.isSalesForceLogined(this)) {
            Crm.salesForceCrmRevokeToken(this);
            Crm.saveCrmAccountInfo(this, "", "", "", "", "", true);
            chOauthLabels();
        } else {
            Intent intent = new Intent(IntroActivity2Crm.this, IntroActivity2CrmSalesForce.class);
            intent.putExtra("sand_box", ((CheckBox) findViewById(R.id.usedSandBox)).isChecked());
            startActivity(intent);
        }

    }

    /**
     * Checked shows the password and key in plain text; unchecked masks the password, and the key
     * too unless the type is "actpremcrm", whose key stays readable.
     */
    public void showPasswordClick(View view) {
        Log.d(LOG_TAG, "showPasswordClick ");
        if (((CheckBox) findViewById(R.id.chBoxShowPassword)).isChecked()) {
            ((EditText) findViewById(R.id.crmPassword)).setTransformationMethod(null);
            ((EditText) findViewById(R.id.crmSecurityKey)).setTransformationMethod(null);
        } else {
            ((EditText) findViewById(R.id.crmPassword)).setTransformationMethod(new PasswordTransformationMethod());
            if (!CrmData.get_crm_type().equalsIgnoreCase("actpremcrm")) {
                ((EditText) findViewById(R.id.crmSecurityKey)).setTransformationMethod(new PasswordTransformationMethod());
            }
        }
    }

    public void onPasswordAdditionalInfoClick(View view) {

        // For Capsule the help URL is built from the entered CRM URL; if that yields nothing, the
        // general help URL is opened.
        if (Crm.getTypeOfCrm(this).equalsIgnoreCase("capsulecrm")){
            String pass_add_info = Utils.getExtraPasswordUrlForCapsuleCrm(this, ((EditText) findViewById(R.id.crmUrl)).getText().toString());
            if (!TextUtils.isEmpty(pass_add_info)){
                Utils.runUrl(this,pass_add_info);
                return;
            }
        }


        Utils.runUrl(this, CrmData.get_prefs_crm_password_additional_info_url());
    }
}
