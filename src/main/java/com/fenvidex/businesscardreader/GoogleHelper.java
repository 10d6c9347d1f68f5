/*
 * Manages the Google account and identity token that the app uses to reach its Amazon Cognito and
 * S3 backends, and downloads remote settings and applies them. The first constructor call that
 * finds a Google account registers itself as the shared instance, takes the first account on the
 * device and starts loadSets. Token work runs in AddTokenAsyncTask, which gets a Google ID token,
 * checks it against the Google tokeninfo endpoint, hands it to AmazonUtil and then starts a
 * SyncAsyncTask or TransferAsyncTask. These tasks share the static inProcessing flag and monitor:
 * a token fetch sets the flag, and the other tasks wait on the monitor until onPostExecute clears
 * it and calls notifyAll. Settings files are fetched over HTTP, with S3 and a bundled raw resource
 * as fallbacks, then parsed by saveJSetsFromAmazonFile into preferences.
 */
package com.fenvidex.businesscardreader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleHelper {
    /**
     * Logged by doSync, doTransfer and getTokenInSilentMode, and thrown by setEmailAccount, when
     * no instance has been registered.
     */
    public static final String CLASS_DONT_INITIAL = "Google Helper don't initialed!";

    private static final String TAG = "GoogleHelper";
    /**
     * Shared lock for the inner task classes. waitIfNeed waits on it while inProcessing is true.
     * AddTokenAsyncTask holds it during the token request and calls notifyAll on it in
     * onPostExecute.
     */
    private static final Object monitor = new Object();
    /**
     * Set only by a constructor call that found at least one account. After a failed construction
     * it stays null, and doSync, doTransfer, getTokenInSilentMode and isValidToken check for that.
     */
    private static GoogleHelper instance = null;
    /**
     * Message of the last failed construction, returned by getError.
     */
    private static String error = "";
    /**
     * Becomes true once isValidEmailAccount matches an account with setAsInitial. The account
     * dialog preselects the current account only when this is set.
     */
    private static boolean isEmailInitial = false;
    /**
     * True from the moment AddTokenAsyncTask starts a token request until its onPostExecute, and
     * changed only through processingChStatus.
     */
    private static boolean inProcessing = false;
    /**
     * Account used for token requests. It is static, so it is shared by every GoogleHelper object.
     * It starts as the first device account and is replaced only by isValidEmailAccount.
     */
    private static String emailAccount = "";
    /**
     * Email the current token belongs to. isValidToken accepts the token only when this matches
     * emailAccount, ignoring case.
     */
    public String tokenMail = "";
    public String token = "";
    /**
     * User type and purchase counters set by callers and written to the Cognito dataset by
     * SyncAsyncTask. A stored total is the last purchase count plus the matching tmpAll* count.
     */
    public String tmpTypeUser = "";
    public boolean isNewUser = false;
    public int tmpAllBuyCorpCount = 0;
    public int tmpAllBuyCount = 0;
    public int tmpBuyCount = 0;
    public int tmpBuyCorpCount = 0;
    /**
     * Expiry of the current token in epoch milliseconds. Zero means there is no usable token, and
     * several methods set it to 0 to force a new request.
     */
    private long expirationToken = 0;
    /**
     * Staged by getTokenInfo. AddTokenAsyncTask.onPostExecute copies these into tokenMail and
     * expirationToken only after the whole exchange has succeeded.
     */
    private String tmpTokenMail = "";
    private long tmpExpirationToken = 0;
    /**
     * Id of the S3 transfer started most recently here. It is set to 0 before each start, so a
     * start that throws leaves 0.
     */
    private int amazonTransferId = 0;
    private String pathDownloadLocalSetsFile = "";
    /**
     * Recognition totals staged by prepareChCountRecgn and written by the next SyncAsyncTask whose
     * pathInfo starts with "2".
     */
    private int tmpCountRecgn = 0;
    private int tmpUsedRecgn = 0;
    private Context context;

    /**
     * Only the first successful construction registers itself and loads settings. Once an instance
     * exists, a new object just stores the context and leaves the registered instance and its
     * context unchanged.
     */
    public GoogleHelper(Context context) {
        if (instance == null) {
            try {
                String[] accArray = null;
                Log.d(TAG, "GoogleHelper try create");
                accArray = GoogleHelper.getAllAccounts(context);
                // getAllAccounts returns null both when there are no Google accounts and when
                // listing them is refused. The exception thrown here ends in the catch below,
                // which records the message in error.
                if (accArray == null) {
                    throw new Exception(context.getString(R.string.google_helper_error));
                }
                emailAccount = accArray[0];
                this.context = context;
                instance = this;
                Log.d(TAG, "GoogleHelper created", 5);
                // Runs after context and instance are set, because loadSets reads files and
                // resources through the context and may call isValidToken.
                loadSets();
            } catch (Exception e) {
                // Clears the registration again if loadSets threw after instance was set, so a
                // half-built object is never returned by getInstance.
                instance = null;
                error = e.getMessage();
                Log.e(TAG, "GoogleHelper create error: " + e.getMessage());
            }
        } else {
            this.context = context;
        }
    }

    /**
     * Builds a modal dialog for choosing or adding a Google account. The same listener serves all
     * three buttons, so the caller tells them apart by the button argument. With no accounts there
     * is only a message and no Select button.
     */
    public static void dlgSelectGoogleAcc(final Context context, final DialogInterface.OnClickListener ocl) {
        Log.d(TAG, "dlgSelectGoogleAcc show " + GlobalVariables.bGoogleAccSelectShow);
        // The flag is set just before show and never cleared in this method, so the dialog opens
        // at most once until other code resets the flag.
        if (GlobalVariables.bGoogleAccSelectShow)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        String[] accArray = GoogleHelper.getAllAccounts(context);

        builder.setTitle(R.string.app_name);
        if (accArray == null) {
            builder.setMessage(R.string.dlg_msg_create_google_acc);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.google_acc_select_view, null);
            TextView dialogText1 = (TextView) view.findViewById(R.id.textView1);
            if (Build.VERSION.SDK_INT < 11) {
                dialogText1.setTextColor(context.getResources().getColor(R.color.universalTextColor));
            }
            final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.rg_acc);
            // Each change of selection is saved to preferences at once, so the last checked
            // account stays stored even if the dialog is cancelled.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton selectedElem = (RadioButton) radioGroup.findViewById(checkedId);
                    saveSelectedItemGoogleAccDlg(context, selectedElem.getText().toString());
                }

            });
            RadioButton radioElem = (RadioButton) view.findViewById(R.id.rb0);
            radioElem.setText(accArray[0]);
            radioElem.setChecked(true);
            if (accArray.length > 1) {
                // True only when an account is already initialised and it is not the first one in
                // the list. The matching later button is then checked, which unchecks the first
                // within the radio group.
                boolean isCurrElemNoactual = false;
                if (GoogleHelper.isEmailInitial()) {
                    isCurrElemNoactual = !accArray[0].equalsIgnoreCase(GoogleHelper.getEmailAccount());
                }
                // Added buttons reuse the first button's layout parameters, so every row looks
                // like the one from the layout file.
                ViewGroup.LayoutParams layoutParams = radioElem.getLayoutParams();
                for (int i = 1; i < accArray.length; i++) {
                    radioElem = new RadioButton(context);
                    radioElem.setLayoutParams(layoutParams);
                    radioElem.setGravity(Gravity.CENTER_VERTICAL);
                    radioElem.setText(accArray[i]);
                    radioGroup.addView(radioElem);
                    if (isCurrElemNoactual) {
                        radioElem.setChecked(accArray[i].equalsIgnoreCase(GoogleHelper.getEmailAccount()));
                    }
                }
            }
            if (dialogText1 != null)
                dialogText1.setText(R.string.dlg_msg_select_or_create_google_acc);
            builder.setView(view);
            builder.setNeutralButton(context.getString(R.string.select), ocl);
        }
        builder.setPositiveButton(context.getString(R.string.new_acc), ocl);
        builder.setNegativeButton(context.getString(R.string.cancel), ocl);

        AlertDialog alert = builder.create();
        Log.d(TAG, "alert.show()");
        GlobalVariables.bGoogleAccSelectShow = true;
        alert.show();
    }

    /**
     * Returns the names of the device's Google accounts in AccountManager order. It returns null
     * when there are none or a SecurityException is thrown, so callers never get an empty array.
     */
    public static String[] getAllAccounts(Context activity) {
        String[] accNames = null;
        Account[] accounts = null;
        try {
            accounts = AccountManager.get(activity).getAccountsByType("com.google");
            if (0 == accounts.length)
                return null;
            accNames = new String[accounts.length];
            StringBuilder sb = new StringBuilder();
            int i = 0;
            while (i < accounts.length) {
                // The builder only collects the names for the debug log. The array holds the names
                // themselves.
                sb.append(accounts[i].name + "\n");
                accNames[i] = accounts[i].name;
                i++;
            }
            Log.d(TAG, "getAllAccounts " + sb.toString());
        } catch (SecurityException e) {
            Log.e(TAG, String.format("getAllAccounts E: - %s ", e.getMessage()));
            accNames = null;
        }
        return accNames;
    }

    public static String getEmailAccount() {
        return emailAccount;
    }

    public static String getError() {
        return error;
    }


    public static GoogleHelper getInstance() {
        return instance;
    }

    public static boolean isEmailInitial() {
        return isEmailInitial;
    }

    /**
     * Reads the account that saveSelectedItemGoogleAccDlg stored under "google_acc_item", going
     * through the Crm preference helper.
     */
    public static String loadSelectedItemGoogleAccDlg(Context context) {
        String item = Crm.getPrefsByKey(context, "google_acc_item");
        Log.d(TAG, "loadSelectedItemGoogleAccDlg " + item);
        return item;
    }

    public static void saveSelectedItemGoogleAccDlg(Context context, String item) {
        Log.d(TAG, "saveSelectedItemGoogleAccDlg " + item);
        SharedPreferences preferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("google_acc_item", item);
        // commit writes synchronously, so the value is stored before this method returns.
        editor.commit();
    }

    public static void startAddGoogleAccActivity(Context context) {
        Log.d(TAG, "startAddGoogleAccActivity ");
        // The system add-account screen is limited to the Google account type.
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
        Intent innt = new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        innt.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
        context.startActivity(innt);
        Toast.makeText(context, R.string.add_google_account, Toast.LENGTH_LONG).show();
    }

    /**
     * Applies the common settings file (typeDlg 1). Each of four sections is handled on its own
     * and stored in preferences. After that the whole object, stamped with the current time, is
     * stored as well.
     */
    private void procCommonSetsJson(JSONObject jo) {
        if (null == jo) return;
        if (Utils.isDebugMode(context)) {
            Log.d(TAG, String.format("procCommonSetsJson jo (%s) ", jo.toString()), 5);
        }
        final String[] keys = {"ocr", "enrichment", "spec_offer", "paypro_condition"};
        JSONObject curr = null;

        for (int i = 0; i < keys.length; i++) {
            try {
                // getJSONObject throws for a missing section. The per-key catch logs the error and
                // moves on, so one absent section does not stop the rest.
                curr = jo.getJSONObject(keys[i]);
                if (Utils.isDebugMode(context)) {
                    Log.d(TAG, String.format("procCommonSetsJson for i (%s) ", curr.toString()), 5);
                }
                switch (keys[i]) {
                    case "ocr": {
                        // The stored "ocr" section gets the current time as "dt".
                        curr.put("dt", Calendar.getInstance().getTimeInMillis()); //set date
                        Crm.savePrefsByKey(context, "part_set1", curr.toString());
                        Log.d(TAG, String.format("procCommonSetsJson  <%s>) ", curr.opt("name")), 5);
                    }
                    break;
                    case "enrichment": {
                        JSONObject tc = curr.optJSONObject("tc");
                        if (null != tc) {
                            Crm.savePrefsByKey(context, "tcls_set1", tc.toString());
                        }
                    }
                    break;
                    case "spec_offer": {
                        if (null != curr) {
                            Crm.savePrefsByKey(context, "spec_offer_set", curr.toString());
                        }
                    }
                    break;
                    case "paypro_condition": {
                        if (null != curr) {
                            // A missing "percent" is saved as 0.
                            int percent = curr.optInt("percent", 0);
                            Crm.savePrefsByKey(context, "pypproprc", percent);
                        }
                    }
                    break;
                    default:
                        throw new RuntimeException("Unknown set!");
                }
            } catch (Exception e) {
                Log.e(TAG, String.format("procCommonSetsJson set %s!!! E: %s", keys[i], e.getMessage()));
            }
        }
        try {
            // The whole object, with its own "dt", replaces the "ocr" entry just written under
            // "part_set1". loadSets reads "name" and "dt" from this stored value to skip a new
            // download within six hours.
            jo.put("dt", Calendar.getInstance().getTimeInMillis());
            Crm.savePrefsByKey(context, "part_set1", jo.toString());
        } catch (Exception e) {
            Log.e(TAG, "procCommonSetsJson !!! E: " + e.getMessage());
        }
    }

    /**
     * Applies the main settings file (typeDlg 0). Each known object section goes to
     * processingSetSections and each array section to processingSetArraySections, then the file's
     * version is recorded.
     */
    private void procSetsJson(JSONObject jo) {
        if (null == jo) return;
        Log.d(TAG, "procSetsJson");
        final int minValidVers = jo.optInt("minValidVers", 0);
        // Saved before the version check, so even a file older than the stored version updates
        // this value.
        Crm.savePrefsByKey(context, "minvaldvrs1", minValidVers);
        final int currSetsVer = jo.optInt("ver", 0);
        final int predSetsVer = Crm.getIntPrefsByKey(context, "sets_ver");

        // Only a strictly older file is rejected. For example, with stored version 12, an incoming
        // 11 returns here, while an incoming 12 is applied again.
        if (predSetsVer > currSetsVer) {
            Log.e(TAG, String.format("procSetsJson cur ver (%d) < pred (%d) ", currSetsVer, predSetsVer), 5);
            return;
        }
        final String[] keysMain = {"ocr_server", "logs", "offers", "banner", "other"};
        final String[] keysArr = {"enrichment"};
        JSONObject curr = null;
        try {

            for (int i = 0; i < keysMain.length; i++) {
                curr = jo.optJSONObject(keysMain[i]);
                if (null == curr) continue;
                processingSetSections(keysMain[i], curr);
            }
            for (int i = 0; i < keysArr.length; i++) {
                JSONArray arrjo = jo.optJSONArray(keysArr[i]);
                if (null == arrjo) continue;
                processingSetArraySections(keysArr[i], arrjo);
            }
            // Written last, so an exception earlier in the loop leaves the previous version in
            // place.
            Crm.savePrefsByKey(context, "sets_ver", currSetsVer);
        } catch (Exception e) {
            Log.e(TAG, "procSetsJson !!! E: " + e.getMessage());
        }
    }

    /**
     * AddTokenAsyncTask calls this while holding monitor, so a waiter in waitIfNeed sees the
     * change when it wakes.
     */
    private synchronized void processingChStatus(boolean bInProces) {
        Log.d(TAG, String.format("processingChStatus  %d ", Calendar.getInstance().getTimeInMillis()) + bInProces);
        inProcessing = bInProces;
    }

    /**
     * Handles array sections. "hosts" comes from the ocr_server section and "enrichment" from the
     * top level. Any exception is logged here and not passed on.
     */
    private void processingSetArraySections(String key, JSONArray sectionArr) {
        try {
            switch (key) {
                case "hosts": {
                    int idx = -1;
                    for (int i = 0; i < sectionArr.length(); i++) {
                        JSONObject obj = (JSONObject) sectionArr.get(i);
                        if (null == obj) continue;
                        String ip = obj.optString("ip");
                        int port = obj.optInt("port", -1);
                        // Entries without an ip, or without a port (read as -1), are skipped.
                        // Valid entries fill loc_ip0, loc_ip1 and so on with no gaps.
                        if (!TextUtils.isEmpty(ip) && -1 != port) {
                            String ipp = ip + ":" + port;
                            if (Utils.isUrlValid("http://" + ipp)) {
                                Crm.savePrefsByKey(context, "loc_ip" + (++idx), ipp);
                                Log.d(TAG, "procSetArraySections load ip " + idx + "  = " + ipp);
                            } else {
                                Log.e(TAG, "procSetArraySections valid ip error - " + ipp);
                            }
                        }
                    }
                    // Clears the unused slots up to loc_ip4. Example: two valid hosts end with idx
                    // 1, so loc_ip2, loc_ip3 and loc_ip4 are set to empty. With five or more valid
                    // hosts nothing is cleared.
                    if (idx < 4) {
                        for (int i = idx + 1; i < 5; i++) {
                            Crm.savePrefsByKey(context, "loc_ip" + i, "");
                        }
                    }
                }
                break;
                case "enrichment": {
                    for (int i = 0; i < sectionArr.length(); i++) {
                        JSONObject obj = (JSONObject) sectionArr.get(i);
                        if (null == obj) continue;
                        String name = obj.optString("name");
                        String key2 = obj.optString("key");
                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(key2)) {
                            if (name.equalsIgnoreCase("daaata.io")) {
                                // Only the first entry with this name is used. It is saved as key
                                // and version, for example key "abc" with ver 2 gives "abc:2", and
                                // the return ends the scan.
                                String keyType = String.format("%s:%d", key2, obj.optInt("ver", 0));
                                Crm.savePrefsByKey(context, "fc_key_type", keyType);
                                return;
                            }
                        }

                    }

                }
                break;
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("procSetArraySections (%s) E: %s", key, e.getMessage()));
        }
    }

    /**
     * Handles one object section of the main settings. Each case writes its values to preferences
     * or passes them to Utils. "offers" calls this method again for its "present" and "network"
     * parts.
     */
    private void processingSetSections(String key, JSONObject curr) {
        try {
            switch (key) {
                case "ocr_server": {
                    // Missing values fall back to these defaults: access on, the alternate engine
                    // off, a connect timeout of 10000 and a delay of 11. Both numbers are stored
                    // as strings.
                    boolean recognAccess = curr.optBoolean("recogn_access", true);
                    Crm.savePrefsByKey(context, "avb_access", recognAccess);
                    boolean abbyRecognAccess = curr.optBoolean("abby_recogn_access", false);
                    Crm.savePrefsByKey(context, "abby_access", abbyRecognAccess);
                    int timeout_connect = curr.optInt("timeout_connect", 10000);
                    Crm.savePrefsByKey(context, "avb_conn_timeout", "" + timeout_connect);
                    int recogn_delay = curr.optInt("recogn_delay", 11);
                    Crm.savePrefsByKey(context, "avb_recogn_delay", "" + recogn_delay);
                    JSONArray hostsArr = curr.optJSONArray("hosts");
                    if (null != hostsArr) processingSetArraySections("hosts", hostsArr);
                }
                break;
                case "logs": {
                    // Each logging switch is stored under the same key as in the settings file.
                    boolean deny_send = curr.optBoolean("deny_send_log", false);
                    Crm.savePrefsByKey(context, "deny_send_log", deny_send);
                    boolean send_avb = curr.optBoolean("log_err_avb", true);
                    Crm.savePrefsByKey(context, "log_err_avb", send_avb);
                    boolean send_avb_first = curr.optBoolean("log_err_avb_first", false);
                    Crm.savePrefsByKey(context, "log_err_avb_first", send_avb_first);
                    boolean send_crm = curr.optBoolean("log_err_save_crm", true);
                    Crm.savePrefsByKey(context, "log_err_save_crm", send_crm);
                }
                break;
                case "other": {
                    // sub dir
                    String subdirImg = curr.optString("subdir_img");
                    Crm.savePrefsByKey(context, "subdir_img", subdirImg);

                }
                break;
                case "offers": {
                    JSONObject part = curr.optJSONObject("present");
                    if (null != part) processingSetSections("present", part);
                    part = curr.optJSONObject("network");
                    if (null != part) processingSetSections("network", part);
                }
                break;
                case "present": {
                    boolean haly = curr.optBoolean("active", false);
                    int haltime = curr.optInt("time", -1);
                    int halcount = curr.optInt("cnt", 0);
                    String str = "f000";
                    // Encodes the offer as "t", a two-digit hour and the count, or "f000" when it
                    // is off or out of range. Example: time 9 and cnt 3 give "t093". A time of 24
                    // or a count of 0 gives "f000".
                    if (haly && -1 < haltime && 24 > haltime && 0 < halcount) {
                        str = String.format("t%02d%d", haltime, halcount);
                    }
                    Crm.savePrefsByKey(context, "pref_halyava", str);
                    Utils.procesingPresent(context, true);
                }
                break;
                case "network": {
                    boolean isActive = curr.optBoolean("active", false);
                    int ver = curr.optInt("ver", -1);
                    int cnt = curr.optInt("cnt", 0);
                    String str = "f:000:0";
                    // Encodes the offer as "t:", a three-digit version, ":" and the count.
                    // Example: ver 7 and cnt 2 give "t:007:2". When it is inactive or a value is
                    // not positive, the result is "f:000:0".
                    if (isActive && 0 < ver && 0 < cnt) {
                        str = String.format("t:%03d:%d", ver, cnt);
                    }
                    Utils.procesingNetWorkOffer(context, str);
                }
                break;
                case "banner":
                    Utils.procesingReklama(context, curr);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("processingSetSections (%s) E: %s", key, e.getMessage()));
        }
    }

    /**
     * Starts a Cognito sync. If the token is not valid, AddTokenAsyncTask gets one first and then
     * starts the SyncAsyncTask with the same arguments.
     */
    public void doSync(String pathInfo, Dataset.SyncCallback syncCallback, GoogleHelperCallbackListener ghCallbackLisener) {
        Log.d(TAG, "doSync op = " + pathInfo);
        if (null == instance) {
            Toast.makeText(context, R.string.google_helper_error, Toast.LENGTH_LONG).show();
            Log.e(TAG, "doSync " + CLASS_DONT_INITIAL);
            return;
        }
        if (!isValidToken()) {
            new AddTokenAsyncTask(context, nextRunTask.SYNCHRONIZE, pathInfo, syncCallback, ghCallbackLisener).execute();
        } else {
            new SyncAsyncTask(context, pathInfo, syncCallback, ghCallbackLisener).execute();
        }
    }

    /**
     * Starts an S3 upload. pathInfo must be "subdir file", split at the first space by
     * TransferAsyncTask. An invalid token is refreshed first, as in doSync.
     */
    public void doTransfer(String pathInfo, TransferListener transferListener, GoogleHelperCallbackListener ghCallbackLisener) {
        if (Utils.isDebugMode(context)) {
            Log.d(TAG, "doTransfer " + pathInfo);
        }
        if (null == instance) {
            Toast.makeText(context, R.string.google_helper_error, Toast.LENGTH_LONG).show();
            Log.e(TAG, "doTransfer " + CLASS_DONT_INITIAL);
            return;
        }
        if (!isValidToken()) {
            new AddTokenAsyncTask(context, nextRunTask.TRANSFER, pathInfo, transferListener, ghCallbackLisener).execute();
        } else {
            new TransferAsyncTask(context, pathInfo, transferListener, ghCallbackLisener).execute();
        }
    }

    /**
     * Downloads a banner on a new thread. The banner table is updated only when the download
     * succeeded, the version is not negative and the id is not empty.
     */
    public void downloadBaner(final String url, final String filePath, final int ver, final String banerId) {
        Log.d(TAG, "downloadBaner try " + ver + "  " + banerId, 5);
        Thread download = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = Utils.downloadFile(url, filePath);
                if (isUpdated && -1 < ver && !TextUtils.isEmpty(banerId)) {
                    updateBanerTable(filePath, ver, banerId);
                }
            }
        });
        download.start();
    }

    /**
     * The listener runs on the download thread, not the UI thread, so it must not touch views
     * directly.
     */
    public void downloadFileInThread(final String url, final String filePath, final DownloadFileListener fileListener) {
        Log.d(TAG, "downloadFileInThread ", 5);
        Thread download = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = Utils.downloadFile(url, filePath);
                if (null != fileListener) {
                    fileListener.callback(isUpdated);
                }
            }
        });
        download.start();
    }

    public int getAmazonTransferId() {
        return amazonTransferId;
    }

    /**
     * Opens the dataset named by the CRM type and returns the value for key. It returns null if
     * anything throws.
     */
    public String getDataFromCognitoDB(String key) {
        try {
            CognitoSyncManager sync = AmazonUtil.getSyncManag(context);
            Dataset dataset = sync.openOrCreateDataset(Crm.getTypeCrmFromSet(context));
            return dataset.get(key);
        } catch (Exception e) {
            Log.e(TAG, "getDataFromCognitoDB E:" + e.getMessage());
            return null;
        }
    }

    /**
     * Gets a token in the background with no follow-up task and no callback. Nothing happens when
     * the current token is still valid.
     */
    public void getTokenInSilentMode() {
        Log.d(TAG, "getTokenInSilentMode");
        if (null == instance) {
            Toast.makeText(context, R.string.google_helper_error, Toast.LENGTH_LONG).show();
            Log.e(TAG, "getTokenInSilentMode " + CLASS_DONT_INITIAL);
            return;
        }
        if (!isValidToken()) {
            new AddTokenAsyncTask(context, nextRunTask.NOTHING_TO_DO, "", null, null).execute();
        }
    }

    /**
     * Sends the ID token to the Google tokeninfo endpoint. On HTTP 200 with a usable body it
     * stages the email and expiry in tmpTokenMail and tmpExpirationToken and returns true. Every
     * other path returns false.
     */
    public boolean getTokenInfo(String tokenData) {
        Log.d(TAG, "getTokenInfo");
        // Cleared first, so any failure leaves empty staged values that onPostExecute cannot copy
        // by mistake.
        tmpExpirationToken = 0;
        tmpTokenMail = "";
        if (TextUtils.isEmpty(tokenData)) {
            Log.e(TAG, "getTokenInfo empty token!!!");
            return false;
        }
        String urlStr = "https://www.googleapis.com/oauth2/v1/tokeninfo?id_token=" + tokenData;
        URL url = null;
        try {
            url = new URL(urlStr);
        } catch (Exception e) {
            Log.e(TAG, "getTokenInfo; E: " + e.getMessage());
            return false;
        }


        try {
            HttpsURLConnection httpCon = (HttpsURLConnection) url.openConnection();
            int respCod = -1;
            BufferedReader in = null;

            httpCon.setRequestMethod("GET");
            httpCon.setDefaultUseCaches(false);
            httpCon.setDoOutput(true);
            httpCon.setDoInput(true);
            httpCon.setUseCaches(false);
            httpCon.setAllowUserInteraction(false);
            httpCon.setRequestProperty("Content-Type", "text/xml");


            respCod = httpCon.getResponseCode();
            // A non-200 answer carries its JSON error in the error stream. If that stream cannot
            // be opened, the input stream is read instead.
            if (HttpsURLConnection.HTTP_OK != respCod) {
                try {
                    in = new BufferedReader(new InputStreamReader(httpCon.getErrorStream()));
                } catch (Exception e) {
                    Log.e(TAG, "getTokenInfo; try open ErrorStream - failed!");
                    in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                }
            } else {
                in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
            }
            StringBuilder sb = new StringBuilder();
            String str;
            while ((str = in.readLine()) != null) {
                sb.append(str);
            }
            in.close();
            httpCon.disconnect();
            // The logged body is cut to 30 characters, or to 1000 in debug mode.
            int showLen = 30;
            if (Utils.isDebugMode(context)) {
                showLen = 1000;
            }
            Log.d(TAG, "getTokenInfo result " + Utils.subStr(sb.toString(), showLen, true));

            // On an error response the body is parsed only to log "error" and "error_description".
            if (HttpsURLConnection.HTTP_OK != respCod) {
                try {
                    JSONObject jo = new JSONObject(sb.toString());
                    Log.e(TAG, "getTokenInfo; error " + jo.optString("error") + " " + jo.optString("error_description"));
                } catch (Exception e) {
                    Log.e(TAG, "getTokenInfo; JSON2 error: " + e.getMessage());
                }
                return false;
            }

            try {
                JSONObject jo = new JSONObject(sb.toString());
                String issueDate = jo.optString("issued_at");
                String rest = jo.optString("expires_in");
                tmpTokenMail = jo.optString("email");
                // issued_at must be present, but the expiry is computed from expires_in alone.
                if (TextUtils.isEmpty(issueDate)) {
                    Log.e(TAG, "getTokenInfo; JSON error: unkn issued_at");
                    return false;
                }
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd HH:mm:ss", Locale.US);
                // Expiry is now plus expires_in seconds. Example: expires_in "3600" gives now +
                // 3,600,000 ms. A missing or non-numeric value makes parseLong throw, and the
                // catch returns false.
                tmpExpirationToken = cal.getTimeInMillis() + (Long.parseLong(rest) * 1000);//milliseconds

                Log.d(TAG, "getTokenInfo OK " +
                        String.format("email: %s issued_at: %s  cur.time: %s  rest(sec.): %s", tmpTokenMail, simpleDateFormat.format(tmpExpirationToken), simpleDateFormat.format(cal.getTime()), rest));
                return true;
            } catch (Exception e) {
                Log.e(TAG, "getTokenInfo; JSON error: " + e.getMessage());
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "getTokenInfo; Connect error " + e.getMessage());
        }
        return false;
    }

    public String getTokenMail() {
        return tokenMail;
    }

    /**
     * Makes the chosen account the initial one and aligns tokenMail with it. Through setTokenMail
     * this may start a silent token request.
     */
    public void initialGoogleHelper(String accArrayElem) {
        Log.d(TAG, "initialGoogleHelper " + accArrayElem);
        isValidEmailAccount(accArrayElem, true);
        setTokenMail(accArrayElem);
    }

    /**
     * True when accEmail matches a device account, ignoring case. With setAsInitial it also marks
     * the helper as initialised and switches emailAccount to that account.
     */
    public boolean isValidEmailAccount(String accEmail, boolean setAsInitial) {
        if (null == instance) return false;
        boolean bRezult = false;
        int i = 0;
        String[] accArray = GoogleHelper.getAllAccounts(context);
        if (accArray == null) return bRezult; // no account on the device (or no right to list them)
        for (i = 0; i < accArray.length; i++) {
            if (accEmail.equalsIgnoreCase(accArray[i])) {
                bRezult = true;
                if (setAsInitial) {
                    isEmailInitial = true;
                    // Switching to a different account clears the token expiry and the last
                    // successful sync time, so the next operation gets a new token and syncs
                    // again.
                    if (!emailAccount.equalsIgnoreCase(accEmail)) {
                        emailAccount = accEmail;
                        expirationToken = 0;
                        GlobalVariables.lastTimeSyncSucc = 0;
                    }
                }
                break;
            }
        }
        return bRezult;
    }

    /**
     * A token counts as valid when an instance exists, tokenMail equals emailAccount ignoring
     * case, and expirationToken is set and still in the future. Each failed check throws so the
     * reason can be logged.
     */
    public boolean isValidToken() {
        String errorStr = "";
        boolean willBeRezult = true;
        try {
            if (null == instance) {
                throw new Exception("instance == null");
            } else if (!tokenMail.equalsIgnoreCase(emailAccount)) {
                throw new Exception(String.format("tokenMail(%s) <> emailAccount(%s)", tokenMail, emailAccount));
            } else if (0 == expirationToken || (expirationToken < Calendar.getInstance().getTimeInMillis())) {
                throw new Exception(String.format("(%s) expirationToken %d < %d currentTime", tokenMail, expirationToken, Calendar.getInstance().getTimeInMillis()));
            }
        } catch (Exception e) {
            willBeRezult = false;
            errorStr = String.format("(%s)", e.getMessage());
            // When Cognito is ignored, a failed check realigns tokenMail with emailAccount. If
            // they differed, setTokenMail clears the expiry and may start a silent request.
            if (CrmData.isCognitoIgnore()) {
                setTokenMail(emailAccount);
            }
        }
        Log.d(TAG, String.format("isValidToken - %s  %s", willBeRezult, errorStr));
        return willBeRezult;
    }

    public void loadReklamaFromAmazon(String bucketName, String bucketFilePath, final String localFilePath, final int ver, final String baner_id) {
        // Throttled: nothing happens within 30 minutes of the last completed download, or within
        // 120 seconds of the last attempt.
        if ((System.currentTimeMillis() - GlobalVariables.timeLastDownloadReklMsec) < 30 * 60 * 1000)
            return;
        if ((System.currentTimeMillis() - GlobalVariables.timeStartDownloadReklMsec) < 120 * 1000)
            return;
        GlobalVariables.timeStartDownloadReklMsec = System.currentTimeMillis();
        Log.d(TAG, "loadReklFromAmazon " + bucketFilePath + " " + localFilePath, 5);
        try {
            amazonTransferId = 0;
            File file = new File(localFilePath);
            TransferUtility tu = AmazonUtil.getTransferUtility(context);
            TransferObserver observer = tu.download(bucketName, bucketFilePath, file);
            amazonTransferId = observer.getId();

            observer.setTransferListener(new TransferListener() {

                public void onError(int id, Exception e) {
                    Log.e(TAG, "Error during download rekl: " + id + " " + e.getMessage());
                }

                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    Log.d(TAG, "onProgressChanged download rekl (bytesCurrent): " + bytesCurrent + " (bytesTotal): " + bytesTotal, 5);
                }

                public void onStateChanged(int id, TransferState state) {
                    Log.d(TAG, String.format("onStateChanged download rekl: %s", state), 5);
                    switch (state) {
                        case COMPLETED:
                            // Success records the time and resets the failure counter.
                            GlobalVariables.timeLastDownloadReklMsec = System.currentTimeMillis();
                            Crm.savePrefsByKey(context, "reklama_downl_cnt", 0);
                            Log.d(TAG, String.format("onStateChanged download rekl :- %s   ver %d   id = %s", localFilePath, ver, baner_id), 5);
                            if (-1 < ver && !TextUtils.isEmpty(baner_id)) {
                                updateBanerTable(localFilePath, ver, baner_id);
                            }
                            break;
                        case CANCELED:
                        case FAILED:
                        case WAITING_FOR_NETWORK: {
                            // Clearing the start time lets the next call retry at once. The
                            // counter stops at 5: once five failures are stored, each further
                            // failure sends an error log and the counter stays at 5.
                            GlobalVariables.timeStartDownloadReklMsec = 0;
                            int tryReklCnt = Crm.getIntPrefsByKey(context, "reklama_downl_cnt");
                            if (tryReklCnt < 5) {
                                Crm.savePrefsByKey(context, "reklama_downl_cnt", ++tryReklCnt);
                            }else{
                                Utils.sendLogError(context, "load_rekl_err");
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }

            });

        } catch (Exception e) {
            Log.e(TAG, "loadReklamaFromAmazon download error 1 " + e.getMessage());
        }
    }

    /**
     * Downloads the main and common settings files over HTTP. If the main file fails, it falls
     * back to S3. On the main thread both downloads run on their own threads; on any other thread
     * they run inline, one after the other.
     */
    public void loadSets() {
        Log.d(TAG, "loadSets SETS", 5);
        // Throttled: skipped within 30 minutes of the last successful download, or within 60
        // seconds of the last start.
        if ((System.currentTimeMillis() - GlobalVariables.timeLastDownloadSettingsMsec) < 30 * 60 * 1000)
            return;
        if ((System.currentTimeMillis() - GlobalVariables.timeStartDownloadSettingsMsec) < 60 * 1000)
            return;

        pathDownloadLocalSetsFile = context.getFilesDir() + "/ip";

        String partnSetsPath = context.getFilesDir() + "/ab";
        final String downloadSetFileName = String.format("%s%s", context.getString(R.string.sets_url), context.getString(R.string.setFileName));
        String downloadPartnSetFileName = String.format("%s%s", context.getString(R.string.sets_url), "common_set");

        String sDlgInfo = Crm.getPrefsByKey(context, "part_set1");
        if (!TextUtils.isEmpty(sDlgInfo)) {
            try {
                JSONObject jo = new JSONObject(sDlgInfo);
                String partnName = jo.getString("name");
                // When the stored name equals this default, the exception skips the freshness
                // check and the common file is downloaded. The same happens when the stored value
                // has no "name".
                if (partnName.equalsIgnoreCase("Business Card Reader for XXXXX CRM"))
                    throw new RuntimeException("default partner app");
                long tek = Calendar.getInstance().getTimeInMillis();
                long dt = jo.optLong("dt", tek);
                // Age in seconds. Example: a value stored two hours ago gives 7200, which is under
                // 21600, so the common file is not downloaded.
                long diff = (tek - dt) / 1000;
                Log.d(TAG, "loadSets PARTN SETS = " + jo.optString("name"), 5);
                if (diff < 6 * 3600) {
                    downloadPartnSetFileName = "";
                    Log.d(TAG, "downloadFileIn Partn SETS < 6 hr!! ", 5);
                }
            } catch (Exception e) {
                Log.e(TAG, "loadSets Partn read E " + e.getMessage());
            }
        }

        // On the main thread the network work goes to threads, and the callbacks below run on
        // those download threads.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            GlobalVariables.timeStartDownloadSettingsMsec = System.currentTimeMillis();
            downloadFileInThread(downloadSetFileName, pathDownloadLocalSetsFile, new DownloadFileListener() {
                @Override
                public void callback(boolean isUpdated) {
                    Log.d(TAG, "loadSets downloadFileInThread SETS -  " + isUpdated, 5);
                    if (isUpdated) {
                        GlobalVariables.timeLastDownloadSettingsMsec = System.currentTimeMillis();
                        saveJSetsFromAmazonFile(pathDownloadLocalSetsFile, 0);
                    } else {
                        // Clearing the start time keeps loadSetsFromAmazon from rejecting the
                        // fallback under its own 60-second guard.
                        GlobalVariables.timeStartDownloadSettingsMsec = 0;
                        loadSetsFromAmazon("bcrsets", context.getString(R.string.setFileName), pathDownloadLocalSetsFile);
                    }
                }
            });
            if (!TextUtils.isEmpty(downloadPartnSetFileName))
                downloadFileInThread(downloadPartnSetFileName, partnSetsPath, new DownloadFileListener() {
                    @Override
                    public void callback(boolean isUpdated) {
                        Log.d(TAG, "loadSets downloadPartn SET -  " + isUpdated, 5);
                        if (isUpdated) {
                            saveJSetsFromAmazonFile(partnSetsPath, 1);
                        }
                    }
                });
        } else {
            // Off the main thread the downloads run in order, so the main settings are applied
            // before the common file is fetched.
            GlobalVariables.timeStartDownloadSettingsMsec = System.currentTimeMillis();
            boolean isUpdated = Utils.downloadFile(downloadSetFileName, pathDownloadLocalSetsFile);
            Log.d(TAG, "loadSets downl SETS -  " + isUpdated, 5);
            if (isUpdated) {
                GlobalVariables.timeLastDownloadSettingsMsec = System.currentTimeMillis();
                saveJSetsFromAmazonFile(pathDownloadLocalSetsFile, 0);
            } else {
                GlobalVariables.timeStartDownloadSettingsMsec = 0;
                loadSetsFromAmazon("bcrsets", context.getString(R.string.setFileName), pathDownloadLocalSetsFile);
            }
            if (!TextUtils.isEmpty(downloadPartnSetFileName)) {
                isUpdated = Utils.downloadFile(downloadPartnSetFileName, partnSetsPath);
                Log.d(TAG, "loadSets download Partn SET -  " + isUpdated, 5);
                if (isUpdated) {
                    saveJSetsFromAmazonFile(partnSetsPath, 1);
                }
            }
        }
    }

    /**
     * Downloads the main settings from S3, under the same throttles as loadSets and only with a
     * valid token. If the transfer fails, the settings bundled as a raw resource are used, except
     * in debug mode.
     */
    public void loadSetsFromAmazon(String bucketName, String bucketFilePath, final String localFilePath) {
        if ((System.currentTimeMillis() - GlobalVariables.timeLastDownloadSettingsMsec) < 30 * 60 * 1000)
            return;
        if ((System.currentTimeMillis() - GlobalVariables.timeStartDownloadSettingsMsec) < 60 * 1000)
            return;
        if (!isValidToken()) return;
        GlobalVariables.timeStartDownloadSettingsMsec = System.currentTimeMillis();
        if (Utils.isDebugMode(context)) {
            Log.d(TAG, "loadSetsFromAmazon " + bucketFilePath + " " + localFilePath);
        }
        try {
            amazonTransferId = 0;
            File file = new File(localFilePath);
            TransferUtility tu = AmazonUtil.getTransferUtility(context);
            TransferObserver observer = tu.download(bucketName, bucketFilePath, file);
            amazonTransferId = observer.getId();

            Log.d(TAG, "startAmazonTransfer download amazonTransferId = " + amazonTransferId);
            observer.setTransferListener(new TransferListener() {

                public void onError(int id, Exception e) {
                    Log.e(TAG, "Error during download: " + id + " " + e.getMessage(), 1);
                }

                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    Log.d(TAG, "onProgressChanged download (bytesCurrent): " + bytesCurrent + " (bytesTotal): " + bytesTotal, 1);
                }

                public void onStateChanged(int id, TransferState state) {
                    Log.d(TAG, String.format("onStateChanged download: %s", state));
                    switch (state) {
                        case COMPLETED:
                            GlobalVariables.timeLastDownloadSettingsMsec = System.currentTimeMillis();
                            saveJSetsFromAmazonFile(localFilePath, 0);
                            break;
                        case CANCELED:
                        case FAILED:
                        // Failure clears the start time so a later call may try again, then writes
                        // the bundled settings to the same local path and applies them.
                        case WAITING_FOR_NETWORK: {
                            GlobalVariables.timeStartDownloadSettingsMsec = 0;
                            Log.d(TAG, "startAmazonTransfer download SET error - try load with raw", 5);
                            if (!CrmData.isDebugMode()) {
                                boolean wasLoad = Utils.saveTxtDataToFile(context, localFilePath, Utils.getDataFromRawResource(context, R.raw.sets));
                                Log.d(TAG, "startAmazonTransfer download RAW SET - " + wasLoad, 5);
                                if (wasLoad) {
                                    saveJSetsFromAmazonFile(localFilePath, 0);
                                }
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }

            });

        } catch (Exception e) {
            Log.e(TAG, "startAmazonTransfer download error " + e.getMessage());
        }
    }

    public void prepareChCountRecgn(int countRecgn, int usedRecgn) {
        Log.d(TAG, String.format("tryChCountRecgn total = %d   used = %d", countRecgn, usedRecgn));
        tmpCountRecgn = countRecgn;
        tmpUsedRecgn = usedRecgn;
    }

    /**
     * Reads the whole file as JSON and sends it to procSetsJson (0) or procCommonSetsJson (1). The
     * file is deleted only after it has been parsed.
     */
    public void saveJSetsFromAmazonFile(String fileNameAmazon, int typeDlg) {
        Log.d(TAG, "saveJSetsFromAmazonFile " + typeDlg);
        JSONObject jsonSets = null;
        FileReader fr = null;
        File file = null;
        char[] buffer = null;
        try {
            file = new File(fileNameAmazon);
            fr = new FileReader(file);
            // The buffer is sized from the file length and filled with a single read call.
            buffer = new char[(int) file.length()];
            fr.read(buffer);
            fr.close();
            jsonSets = new JSONObject(String.valueOf(buffer));
        } catch (Exception e) {
            try {
                Log.e(TAG, String.format("saveJSetsFromAmazonFile (%s) E: %s", String.valueOf(buffer), e.getMessage()));
            } catch (Exception exc) {
            }
            // A read or parse failure returns here and leaves the file on disk.
            return;
        }
        switch (typeDlg) {
            case 0:
                procSetsJson(jsonSets);
                break;
            case 1:
                procCommonSetsJson(jsonSets);
                break;
            default:
                Log.e(TAG, "saveJSetsFromAmazonFile Unkn type " + typeDlg);
        }
        try {
            // Deleted after processing, so a later run does not apply the same download again.
            file.delete();
        } catch (Exception exc) {
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Writes key and value into the dataset named by the CRM type and returns false if anything
     * throws. The value reaches the server only when the dataset is synchronized, as SyncAsyncTask
     * does.
     */
    public boolean setDataToCognitoDB(String key, String value) {
        try {
            CognitoSyncManager syncManag = AmazonUtil.getSyncManag(context);
            Dataset dataset = syncManag.openOrCreateDataset(Crm.getTypeCrmFromSet(context));
            dataset.put(key, value);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "setDataToCognitoDB E:" + e.getMessage());
            return false;
        }
    }

    /**
     * Throws when no instance exists, when the email is empty, or when it is not a device account.
     * Otherwise isValidEmailAccount has already made it the current account.
     */
    public void setEmailAccount(String accEmail) throws Exception {
        if (null == instance) {
            throw new Exception(CLASS_DONT_INITIAL);
        }
        if (TextUtils.isEmpty(accEmail)) {
            throw new Exception("Email is empty!");
        }
        if (!isValidEmailAccount(accEmail, true)) {
            throw new Exception("Email is invalid!");
        }
        Log.d(TAG, "setEmailAccount " + accEmail);
    }

    public void setExpirationToken(long expirationToken) {
        this.expirationToken = expirationToken;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Same effect as setToken.
     */
    public void setTokenData(String tk) {
        token = tk;
    }

    /**
     * A change of email clears the expiry. A silent token request starts only when a previous
     * email was set and the billing type is "0". Example: going from empty to an address only
     * resets the expiry.
     */
    public void setTokenMail(String accEmail) {
        boolean isFirst = TextUtils.isEmpty(tokenMail);
        if (!tokenMail.equalsIgnoreCase(accEmail)) {
            tokenMail = accEmail;
            expirationToken = 0;
            if (!isFirst && "0".equalsIgnoreCase(CrmData.getBillingType())) {
                getTokenInSilentMode();
            }
        }
    }

    /**
     * The email is always stored. The token and its expiry are stored only while isValidToken
     * holds.
     */
    public void tokenDataToShPref() {
        Log.d(TAG, "tokenDataToShPref tokenMail = " + tokenMail);
        SharedPreferences preferences = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("temail", tokenMail);
        if (isValidToken()) {
            editor.putString("ttoken", token);
            editor.putLong("texp", expirationToken);
        }
        editor.commit();
    }

    /**
     * Records a downloaded banner. Nothing changes when a row with the same version, id and file
     * already exists. A row with the same id and file gets the new version, and otherwise a row is
     * inserted with the id in lower case.
     */
    public void updateBanerTable(String filenameTo, int ver, String baner_id) {
        SQLiteDatabase db = null;
        try {
            db = DBManager.getInstance().openDatabase();
            DB.addBanerTable(db);
            // quotes doubled for use inside SQL string literals
            String banerIdSql = baner_id.toLowerCase().replace("'", "''");
            String filenameSql = filenameTo.replace("'", "''");
            String[] row = DBManager.getSingleRow(null, String.format("select _id from baner where ver = %d and baner_id = '%s' and filename = '%s'", ver, banerIdSql, filenameSql), 1);
            if (null == row) {
                String[] oldRec = null;
                long id = 0;
                boolean wasRec = false;
                // A row counts as existing only if its _id parses to a non-negative number.
                if (null != (oldRec = DBManager.getSingleRow(null, String.format("select _id from baner where baner_id = '%s' and filename = '%s'", banerIdSql, filenameSql), 1)) && (id = Utils.strToInt(oldRec[0], -1)) > -1) {
                    wasRec = true;
                }
                ContentValues values = new ContentValues();
                long rec = 0;
                values.put("ver", ver);
                if (wasRec) {
                    rec = db.update("baner", values, "_id = " + id, null);// update
                } else {
                    values.put("baner_id", baner_id.toLowerCase());
                    values.put("filename", filenameTo);
                    rec = db.insert("baner", null, values);
                }
                Log.d(TAG, String.format("updateBanerTable; update - %s rec = %d", wasRec, rec), 5);
            }

        } catch (Exception e) {
            Log.e(TAG, "updateBanerTable; E: " + e.getMessage());
        } finally {
            // The database is closed in finally, so it is released after an exception too.
            DBManager.getInstance().closeDatabase();
        }
    }

    /**
     * Statuses passed to GoogleHelperCallbackListener. The tasks in this class send only ERROR
     * themselves; success reaches callers through the sync and transfer listeners.
     */
    public static enum statusOperation {OK, ERROR, COMPLETE, OK_NO_SHOW, COMPLETE_NO_SHOW}

    /**
     * Called on the download thread with true when Utils.downloadFile reports success.
     */
    public static interface DownloadFileListener {
        public void callback(boolean isUpdated);
    }

    public static interface GoogleHelperCallbackListener {
        public void callback(String msg, statusOperation status);
    }

    /**
     * What AddTokenAsyncTask starts once a token has been obtained.
     */
    private enum nextRunTask {
        SYNCHRONIZE, TRANSFER, NOTHING_TO_DO
    }

    /**
     * Base for the three tasks. It holds the callback listener, the success flag set in the
     * background and the context. It adds error reporting to the listener and the shared wait for
     * a token request in progress.
     */
    class AsyncTaskCB extends AsyncTask<Void, Void, Void> {
        protected GoogleHelperCallbackListener ghCallbackLisener;
        boolean isAllOk = false;
        Context context;

        AsyncTaskCB() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Reports to the listener if one is set, and only logs otherwise. Exceptions thrown by the
         * listener are caught and logged, so they never reach AsyncTask.
         */
        protected void tryCallbackMsg(String message, statusOperation statOp) {
            // Removes the outer class prefix from the class name in log lines. Example: "class
            // com.fenvidex.businesscardreader.GoogleHelper$SyncAsyncTask" becomes "SyncAsyncTask".
            final String patern = ".*\\.\\w+\\$";
            Log.d(TAG, String.format("%s tryCallbackMsg", getClass().toString().replaceAll(patern, "")));
            if (null == ghCallbackLisener) {
                try {
                    Log.e(TAG, String.format("%s %s dont initial!\nmsg - %s", getClass().toString().replaceAll(patern, ""), "CallbackListener", message));
                } catch (Exception ex) {
                }
            } else {
                try {
                    ghCallbackLisener.callback(message, statOp);
                } catch (Exception exc) {
                    try {
                        Log.e(TAG, String.format("%s tryCallbackMsg error - %s", getClass().toString().replaceAll(patern, ""), exc.getMessage()));
                    } catch (Exception ex) {
                    }
                }
            }
        }

        /**
         * Blocks the background thread until no token request is running. The loop checks the flag
         * again after each wake-up, and an interrupt is logged before waiting resumes.
         */
        protected void waitIfNeed() {
            final String patern = ".*\\.\\w+\\$";
            synchronized (monitor) {
                while ((GoogleHelper.inProcessing)) {
                    Log.d(TAG, String.format("%s waitIfNeed beg- %d", getClass().toString().replaceAll(patern, ""), Calendar.getInstance().getTimeInMillis()));
                    try {
                        monitor.wait();
                        if (!GoogleHelper.inProcessing)
                            Log.d(TAG, String.format("%s waitIfNeed end- %d", getClass().toString().replaceAll(patern, ""), Calendar.getInstance().getTimeInMillis()));
                    } catch (InterruptedException e) {
                        Log.e(TAG, String.format("%s waitIfNeed error - %s", getClass().toString().replaceAll(patern, ""), e.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * Gets the Cognito sync manager in the background, then on the UI thread fills the dataset
     * named by the CRM type and starts synchronize with the caller's callback.
     */
    class SyncAsyncTask extends AsyncTaskCB {
        CognitoSyncManager client;
        String pathInfo;
        Dataset.SyncCallback syncCallback;

        public SyncAsyncTask(Context context, String pathInfo, Dataset.SyncCallback syncCallback, GoogleHelperCallbackListener ghCallbackLisener) {
            super();
            this.context = context;
            this.pathInfo = pathInfo;
            this.syncCallback = syncCallback;
            this.ghCallbackLisener = ghCallbackLisener;
            // Cleared at creation, so the last successful sync time reads 0 until a new sync
            // succeeds.
            GlobalVariables.lastTimeSyncSucc = 0;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "SyncAsyncTask doInBackground ");
            // Waits first so a running token request can finish before Cognito is used.
            waitIfNeed();
            try {
                client = AmazonUtil.getSyncManag(context);
                isAllOk = true;
            } catch (Exception e) {
                Log.e(TAG, "SyncAsyncTask doInBackground getSyncManag " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d(TAG, "SyncAsyncTask  onPostExecute =" + isAllOk);
            if (!isAllOk) {
                tryCallbackMsg("Sync error", statusOperation.ERROR);
                return;
            }
            String typeRec = Crm.getTypeCrmFromSet(context);
            Dataset dataset = client.openOrCreateDataset(typeRec);
            Log.d(TAG, String.format("SyncAsyncTask  onPostExecute (dataset=%s)  typeOperation=%s", Crm.getTypeCrmFromSet(context), pathInfo));
            try {
                // The push id is written only when the device has one and it differs from the
                // stored value.
                String pushkeyCloud = dataset.get("push_id");
                String pushkeyCur = Utils.getPushNotifId(context);
                if (!TextUtils.isEmpty(pushkeyCur) && !pushkeyCur.equalsIgnoreCase(pushkeyCloud)) {
                    dataset.put("push_id", pushkeyCur);
                }
            } catch (Exception ex) {
                Log.e(TAG, "SyncAsyncTask  push_key sync E " + ex.getMessage());
            }
            try {
                // A pathInfo starting with "2" writes the recognition totals, then handles one
                // block per letter after it. Example: "2FB" writes total and used, then email and
                // type, then the purchase date, last count and total. An empty pathInfo throws
                // here, and the catch reports an error without syncing.
                if (pathInfo.substring(0, 1).equalsIgnoreCase("2")) {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd HHmmss", Locale.US);
                    dataset.put("total", "" + tmpCountRecgn);
                    dataset.put("used", "" + tmpUsedRecgn);
                    char[] cArray = pathInfo.substring(1, pathInfo.length()).toCharArray();
                    for (char c : cArray) {
                        switch (c) {
                            case 'F': {
                                dataset.put("email", emailAccount);
                                dataset.put("type", tmpTypeUser);
                            }
                            break;
                            case 'O': {
                                dataset.put("date_buy_corp", simpleDateFormat.format(cal.getTime()));
                                dataset.put("last_buy_corp", "" + tmpBuyCorpCount);
                                dataset.put("total_buy_corp", "" + (tmpBuyCorpCount + tmpAllBuyCorpCount));
                            }
                            break;
                            case 'B': {
                                dataset.put("date_buy", simpleDateFormat.format(cal.getTime()));
                                dataset.put("last_buy", "" + tmpBuyCount);
                                dataset.put("total_buy", "" + (tmpBuyCount + tmpAllBuyCount));
                            }
                            break;
                            case 'R': {
                                dataset.put("date_rcgn", simpleDateFormat.format(cal.getTime()));
                            }
                            break;
                        }
                    }
                }
                // The result of the sync reaches the caller through syncCallback, not through
                // ghCallbackLisener.
                dataset.synchronize(syncCallback);
            } catch (Exception e) {
                Log.e(TAG, "SyncAsyncTask  onPostExecute error " + e.getMessage());
                tryCallbackMsg("Error setting data", statusOperation.ERROR);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Uploads one local file to the bucket in GlobalVariables. The object key is the subdirectory
     * from pathInfo followed by the file's own name. The caller's TransferListener reports
     * progress and the result.
     */
    class TransferAsyncTask extends AsyncTaskCB {
        TransferListener transferListener;
        String fileName;
        String bucketSubDir;

        public TransferAsyncTask(Context context, String pathInfo, TransferListener transferListener, GoogleHelperCallbackListener ghCallbackLisener) {
            super();
            this.context = context;
            this.transferListener = transferListener;
            this.ghCallbackLisener = ghCallbackLisener;

            // Splits at the first space. Example: "cards/ /data/x/card1.jpg" gives the
            // subdirectory "cards/" and the file "/data/x/card1.jpg", and the key becomes
            // "cards/card1.jpg". Without a space, substring throws here, in the constructor.
            int index = pathInfo.indexOf(" ");
            bucketSubDir = pathInfo.substring(0, index);
            fileName = pathInfo.substring(index + 1, pathInfo.length());
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "TransferAsyncTask doInBackground ");
            // An empty file name leaves isAllOk false, so onPostExecute reports an error.
            if (TextUtils.isEmpty(fileName)) {
                Log.e(TAG, "TransferAsyncTask doInBackground FileName is empty!");
                return null;
            }
            waitIfNeed();
            AmazonUtil.getS3Client(context);
            Log.d(TAG, "TransferAsyncTask doInBackground " + String.format("end waiting %d", Calendar.getInstance().getTimeInMillis()));
            // With billing type "0" a valid token is required. Other billing types go on without
            // one.
            if (!isValidToken() && "0".equalsIgnoreCase(CrmData.getBillingType())) {
                return null;
            }
            isAllOk = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d(TAG, "TransferAsyncTask  onPostExecute " + isAllOk);
            if (!isAllOk) {
                tryCallbackMsg("error transfer", statusOperation.ERROR);
                return;
            }
            try {
                amazonTransferId = 0;
                File file = new File(fileName);
                TransferUtility transferUtil = AmazonUtil.getTransferUtility(context);
                TransferObserver observer = transferUtil.upload(GlobalVariables.bucketName, bucketSubDir + file.getName(), file);
                amazonTransferId = observer.getId();

                Log.d(TAG, "startAmazonTransfer amazonTransferId = " + amazonTransferId);
                observer.setTransferListener(transferListener);

            } catch (Exception e) {
                tryCallbackMsg("error transfer", statusOperation.ERROR);
                Log.e(TAG, "startAmazonTransfer error " + e.getMessage());
            }
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "TransferAsyncTask onPreExecute");
            super.onPreExecute();
        }
    }

    /**
     * Gets a Google ID token for emailAccount, checks it, and registers it with AmazonUtil. On
     * success it stores the token and starts the follow-up task. Any running sync or transfer task
     * waits until onPostExecute releases the monitor.
     */
    class AddTokenAsyncTask extends AsyncTaskCB {
        final int COGNITO_SYNC_SUCC = 1;
        final int COGNITO_SYNC_ERR_OCCUR = 2;
        Object listenerObj;
        String param = "";
        nextRunTask nextTask;
        /**
         * False when no new token was fetched, so onPostExecute keeps the current token data.
         */
        boolean needSaveTokenToShPref = true;
        String mToken;

        public AddTokenAsyncTask(Context context, nextRunTask nextTask, String param, Object listenerObj, GoogleHelperCallbackListener ghCallbackLisener) {
            super();
            this.context = context;
            this.listenerObj = listenerObj;
            this.nextTask = nextTask;
            this.param = param;
            mToken = "";
            this.ghCallbackLisener = ghCallbackLisener;
        }

        /**
         * Tracks error and recovery episodes in the "cogn_errrr" preference and sends one
         * analytics event per change. Example: the first error sends "Occur" and sets send_err. A
         * second error sends nothing. A success then sends "Normalised", moves the flag into
         * send_err_early and sets send_normal. The next error sends "Occur Repeat". Returns true
         * when nothing was sent.
         */
        private boolean procCognitoError(int stat) {
            try {
                int sendErr = 0;
                int sendErrEarly = 0;
                int sendNormal = 0;
                int sendNormalEarly = 0;
                String cogn_errrr = Crm.getPrefsByKey(context, "cogn_errrr");
                JSONObject jo;
                if (TextUtils.isEmpty(cogn_errrr)) {
                    jo = new JSONObject();
                } else {
                    jo = new JSONObject(cogn_errrr);
                    sendErr = jo.optInt("send_err", 0);
                    sendErrEarly = jo.optInt("send_err_early", 0);
                    sendNormal = jo.optInt("send_normal", 0);
                    sendNormalEarly = jo.optInt("send_normal_early", 0);
                }
                Log.e(TAG, "sendStatistic jo: " + jo.toString(), 5);
                String stt = "";
                switch (stat) {
                    case COGNITO_SYNC_SUCC: {
                        if (TextUtils.isEmpty(cogn_errrr)) {
                            // A success before any error was ever recorded sends nothing and
                            // stores nothing.
                            return true;    // don't sending first win
                        } else if (sendNormal > 0) {
                            return true;
                        }
                        stt = "Normalised" + (sendNormalEarly > 0 ? " Repeat" : "");
                        if (sendErr > 0) {
                            jo.put("send_err", 0);
                            jo.put("send_err_early", sendErrEarly + 1);
                        }
                        jo.put("send_normal", 1);
                    }
                    break;
                    case COGNITO_SYNC_ERR_OCCUR: {
                        if (sendErr > 0) {
                            return true;
                        } else {
                            stt = "Occur" + (sendErrEarly > 0 ? " Repeat" : "");
                        }
                        if (sendNormal > 0) {
                            jo.put("send_normal", 0);
                            jo.put("send_normal_early", sendNormalEarly + 1);
                        }
                        jo.put("send_err", 1);
                    }
                    break;
                    default:
                        break;
                }
                sendStatistic(stt);
                Crm.savePrefsByKey(context, "cogn_errrr", jo.toString());
            } catch (Exception exception) {
                Log.e(TAG, "sendStatistic E: " + exception.getMessage(), 5);
            }
            return false;
        }

        /**
         * The tracker comes from ZeroActivity or the application object, depending on the context.
         * With neither, no event is sent.
         */
        private void sendStatistic(String statusName) {
            Tracker mTracker = null;
            if (context instanceof ZeroActivity) {
                mTracker = ((ZeroActivity) context).mTracker;
            } else if (context instanceof BaseBusinessCardReaderApplication) {
                mTracker = ((BaseBusinessCardReaderApplication) context).getDefaultTracker();
            }
            if (null == mTracker) {
                Log.e(TAG, "sendStatistic E: mTracker == null", 5);
                return;
            }
            Utils.sendStatistic(mTracker, "Cognito Sync Errror", statusName, null, 1L);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "AddTokenAsyncTask doInBackgr " + emailAccount);
            waitIfNeed();
            Log.d(TAG, "AddTokenAsyncTask doInBackgr " + String.format("end waiting %d", Calendar.getInstance().getTimeInMillis()));
            // A token that is still valid ends the task as a success without a request.
            if (isValidToken()) {
                isAllOk = true;
                needSaveTokenToShPref = false;
                return null;
            }
            // Billing type "1" is treated as success without a Google token.
            if("1".equalsIgnoreCase( CrmData.getBillingType()) ){
                isAllOk = true;
                needSaveTokenToShPref = false;
                return null;
            }

            // Holding monitor while inProcessing is set makes other tasks' waitIfNeed block until
            // onPostExecute clears the flag and calls notifyAll.
            synchronized (monitor) {
                processingChStatus(true);
                final String scopes = "audience:server:client_id:";
                Context context = this.context;
                try {
                    Log.d(TAG, "AddTokenAsyncTask doInBackgr " + scopes + Utils.hidePartStr(context.getResources().getString(R.string.server_client_id), "(^\\d+)(\\D.*)(\\w{3}.apps.googleusercontent.com)", 2, "-XX-XX-XX-"), 1);
                    String scope = scopes + context.getResources().getString(R.string.server_client_id);
                    Thread.sleep(300, 1);
                    // Uses the current Activity when one is available, so the recovery intent
                    // below can be started from it.
                    Activity curact = Utils.getActivity();
                    if (null != curact) {
                        Log.d(TAG, "AddTokenAsyncTask doInBackgr curr Act " + curact.getClass().getSimpleName());
                        context = curact;
                    } else {
                        Log.e(TAG, "AddTokenAsyncTask doInBackgr curr Act = null");
                    }
                    mToken = GoogleAuthUtil.getToken(context, emailAccount, scope);
                    Log.d(TAG, "AddTokenAsyncTask doInBackgr token: " + mToken.substring(0, 5) + "...");
                    // Removes the token from the local cache, so the next getToken call fetches a
                    // new one instead of returning this one.
                    GoogleAuthUtil.clearToken(context, mToken);
                    // Fills tmpTokenMail and tmpExpirationToken, and the expiry is then passed to
                    // AmazonUtil.
                    boolean isValid = getTokenInfo(mToken);
                    if (isValid) {
                        try {
                            isAllOk = AmazonUtil.addToken(this.context, mToken, tmpExpirationToken);
                            procCognitoError(COGNITO_SYNC_SUCC);
                            Log.d(TAG, "AddTokenAsyncTask doInBackgr  result = " + isAllOk);
                        } catch (Exception e) {
                            expirationToken = 0;
                            String errMess = e.getMessage();
                            Log.e(TAG, "AddTokenAsyncTask doInBackgr addToken error (Amazon) " + errMess);
                            // Only this error message triggers recovery: the error is recorded,
                            // the local Cognito data is cleared and the credentials provider is
                            // refreshed. isAllOk stays false.
                            if (!TextUtils.isEmpty(errMess) && errMess.toLowerCase().contains("unique constraint")) {
                                procCognitoError(COGNITO_SYNC_ERR_OCCUR);
                                Utils.clearCognitoDB(this.context);
                                boolean cacheUpdated = AmazonUtil.refreshCognitoCachingCredentialsProvider(this.context);
                                Log.d(TAG, "AddTokenAsyncTask doInBackgr  try refresh Amazon provider = " + cacheUpdated);
                            }
                        }
                    }
                } catch (UserRecoverableAuthException userAuthEx) {
                    // Start the user recoverable action using the intent returned by
                    // getIntent()
                    Log.e(TAG, "AddTokenAsyncTask doInBackgr UserRecoverableAuthException " + userAuthEx.getMessage());
                    // Works only when context is an Activity. Otherwise the cast throws and is
                    // logged, and the task still ends as a failure.
                    try {
                        ((Activity) context).startActivityForResult(userAuthEx.getIntent(), 5555);
                    } catch (Exception e) {
                        Log.e(TAG, "AddTokenAsyncTask doInBackgr UserRecoverableAuthException Exception ^ 2 )) " + e.getMessage());
                    }
                } catch (IOException transientEx) {
                    Log.e(TAG, "AddTokenAsyncTask doInBackgr IOException " + transientEx.getMessage());
                } catch (GoogleAuthException authEx) {
                    Log.e(TAG, "AddTokenAsyncTask doInBackgr GoogleAuthException  " + authEx.getMessage());
                } catch (Exception ex) {
                    Log.e(TAG, "AddTokenAsyncTask doInBackgr Exception " + ex.getMessage());
                }
                return null;

            }

        }

        /**
         * Runs on the UI thread. It always clears inProcessing, wakes waiting tasks and calls
         * loadSets. On failure it clears the expiry and reports an error unless no follow-up task
         * was requested.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d(TAG, "GetTokenAsyncTask onPostExecute");
            if (!isAllOk) {
                synchronized (monitor) {
                    processingChStatus(false);
                    monitor.notifyAll();
                }
                loadSets();
                expirationToken = 0;
                if (nextRunTask.NOTHING_TO_DO != nextTask) {
                    tryCallbackMsg("Google authorization error!", statusOperation.ERROR);
                }
                return;
            }

            // The staged values become the current token only here, after the background checks
            // have succeeded, and are then saved to preferences.
            if (needSaveTokenToShPref) {
                token = mToken;
                tokenMail = tmpTokenMail;
                expirationToken = tmpExpirationToken;
                tokenDataToShPref();
            }
            synchronized (monitor) {
                processingChStatus(false);
                monitor.notifyAll();
            }
            loadSets();
            // NOTHING_TO_DO has no case, so a silent request ends here.
            switch (nextTask) {
                case TRANSFER:
                    new TransferAsyncTask(context, param, (TransferListener) listenerObj, ghCallbackLisener).execute();
                    break;
                case SYNCHRONIZE:
                    new SyncAsyncTask(context, param, (Dataset.SyncCallback) listenerObj, ghCallbackLisener).execute();
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }
}
