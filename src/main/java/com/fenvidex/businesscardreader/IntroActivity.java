/*
 * Runs the first welcome screen. On a Next tap it warns once about a camera without autofocus,
 * asks for runtime permissions once, and then makes sure a Google account email is chosen. Picking
 * an account from the dialog sends a request through OCRServerManager. The reply arrives as a
 * broadcast, which handleSocketResponse receives only between onStart and onStop. The reply's
 * billing line, a retry on the next server, or an error code then decides whether
 * startOldInitialise (which also syncs billing) or startNextActivity runs. isSocketRequestRunning
 * blocks new taps and requests while one is in flight, and the static isGoogleAccSelLunched makes
 * onResume reopen account selection.
 */
package com.fenvidex.businesscardreader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenvidex.businesscardreader.billing.Billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntroActivity extends BaseActivity {

    private static String LOG_TAG = IntroActivity.class.getSimpleName();

    private boolean isDlgAboutBadCameraShowed = false;
    /**
     * Static, so it outlives this activity instance; nextStep sets it and onResume reads it to
     * resume account selection.
     */
    private static boolean isGoogleAccSelLunched = false;
    /**
     * Static email taken from the account dialog; handleSocketResponse and startOldInitialise read
     * it after the server reply, so it must be set before startSocketRequest.
     */
    private static String selectedEmail = "";

//OCR Server variables
    private BroadcastReceiver socketResponseReceiver;
    /**
     * True from a successful startSocketRequest until the reply is handled or endLaunchNext runs;
     * onNextClick ignores taps while it is set.
     */
    boolean isSocketRequestRunning=false;
    OCRServerManager oCRServerManager;

    /**
     * onCreate drops the last entry unless CrmData.isMultiMode(), so READ_PHONE_STATE must stay
     * last in this array.
     */
    final String[] PERMISSIONS_REQUIRED = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE};

    String[] arr_permission;

    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Returns true when nothing needs asking: below API 23, once the "first_lunch" pref is
     * non-empty, or when every listed permission is already granted. Otherwise it requests only
     * the missing ones and returns false, and the flow continues in onRequestPermissionsResult.
     * For example, if only CAMERA and READ_CONTACTS are missing, a two-element array is requested.
     * The context is cast to Activity, so it must be one.
     */
    public static boolean checkPermission(Context context, String[] arr_permissionsRequired, int permissionRequestCode) {
        Log.d(LOG_TAG, "checkPermission", 1);
        boolean result = true;
        // onRequestPermissionsResult saves "first_lunch", so after the first answered request this
        // whole block is skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && TextUtils.isEmpty(Crm.getPrefsByKey(context, "first_lunch"))) {
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (String p : arr_permissionsRequired) {
                int permState = ActivityCompat.checkSelfPermission(context, p);
                if (permState != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(p);
                }
            }
            if (!listPermissionsNeeded.isEmpty()) {
                String[] arrNeededPermission = new String[listPermissionsNeeded.size()];
                listPermissionsNeeded.toArray(arrNeededPermission);
                ActivityCompat.requestPermissions((Activity) context, arrNeededPermission,
                        permissionRequestCode);
                result = false;
            }
        }
        return result;
    }



    /**
     * Runs when no further server is left or switching servers threw. It clears the manager and
     * the running flag, refreshes the UI, and falls back to startOldInitialise.
     */
    private void endLaunchNext() {
        oCRServerManager = null;
        isSocketRequestRunning = false;
        onUpdate();
        startOldInitialise();
    }

    Billing.GetResultSyncListener getResSync;
    /**
     * Handles the account dialog. Positive opens adding a Google account, negative marks the app
     * for destruction and finishes, and neutral reads the chosen email and starts the server
     * request.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.d(LOG_TAG, "click dlg select acc IntroActivity "+ which);
            // Cleared for every button before branching.
            GlobalVariables.bGoogleAccSelectShow = false;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Log.d(LOG_TAG, "click add ");
                    GoogleHelper.getInstance();
                    GoogleHelper.startAddGoogleAccActivity(IntroActivity.this);
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Log.d(LOG_TAG, "click cancel ");
                    GlobalVariables.needDestroyApk = true;
                    finish();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    String email = GoogleHelper.loadSelectedItemGoogleAccDlg(IntroActivity.this);
                    Log.d(LOG_TAG, "sel acc = " + email);
                    if (TextUtils.isEmpty(email))
                    {
                        Log.e(LOG_TAG,"click select but unkn");
                        finish();
                    }
                    else
                    {
                        Log.d(LOG_TAG,"click select "+email);
                        // When no helper is held yet, the shared instance is reused, or a new
                        // helper is created if there is none.
                        if(googleHelper==null){//mybe is null
                            Log.d(LOG_TAG,"click googleHelper == null");
                            if(null == GoogleHelper.getInstance()){//mybe is null
                                Log.d(LOG_TAG,"click getInstance == null");
                                googleHelper = new GoogleHelper(IntroActivity.this);
                                if(googleHelper == null)
                                {
                                    Log.e(LOG_TAG,"click select googleHelper = null");
                                    finish();
                                    break;
                                }
                            }
                            else
                                googleHelper = GoogleHelper.getInstance();
                        }
                        Log.d(LOG_TAG,"click initialGoogleHelper");
                        Utils.sendStatistic(mTracker, "Welcome Wizard", "End Welcome", null, 1L);
                        // Stored before the request because the response handler initialises the
                        // helper with this value.
                        selectedEmail = email;
                        startSocketRequest("anu",email);
                    }
                    break;
            }
        }
    };

    /**
     * Empty override, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Example: with seven entries, multi mode copies all 7; otherwise it copies the first 6,
        // leaving out READ_PHONE_STATE.
        int needLength = CrmData.isMultiMode()?PERMISSIONS_REQUIRED.length:PERMISSIONS_REQUIRED.length-1;
        arr_permission = new String[needLength];
        System.arraycopy(PERMISSIONS_REQUIRED, 0, arr_permission, 0, needLength);
        setContentView(R.layout.intro);

        // Passed to the Billing sync in startOldInitialise; both callbacks only log.
        getResSync = new Billing.GetResultSyncListener() {
            @Override
            public void needResync() {
                Log.d(LOG_TAG,"needResync",3);
            }
            @Override
            public void isSyncSucc(boolean needContinue) {
                Log.d(LOG_TAG,"isSyncSucc " + needContinue,3);
            }
        };

        Utils.sendStatistic(mTracker, "Welcome Wizard", "Start Welcome", null, 1L);
        int gdprState = Crm.getIntPrefsByKey(this, "gdprey");
        Log.d(LOG_TAG,"onCreate policy "+gdprState,3);
        // The GDPR dialog shows for any stored value other than 2, including an unset one.
        if(gdprState != 2){
                Utils.showGDPRDlg(this,true);
        }
    }

    /**
     * Steps run in order: ignore the tap while a request runs, warn once about missing autofocus,
     * then check permissions. nextStep runs here only when checkPermission returns true; otherwise
     * it runs later from the permission result.
     */
    public void onNextClick(View view) {
        Log.d(LOG_TAG,"onNextClick "+(googleHelper==null));
        if(isSocketRequestRunning)
            return;
        try {
            // isDlgAboutBadCameraShowed limits the warning to once per instance, and the dialog's
            // OK button resumes the same permission check.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) && !isDlgAboutBadCameraShowed) {
                showDialogAboutBadCamera();
                return;
            }
        } catch (Exception e) {
            // camera feature check is optional; continue with permissions
        }
        if(checkPermission(this,arr_permission, PERMISSION_REQUEST_CODE))
            nextStep();
    }

    /**
     * Denials are only logged, except READ_CONTACTS, whose denial marks the app for destruction,
     * shows a toast and finishes. Otherwise it saves "first_lunch" so permissions are not asked
     * again, makes sure a GoogleHelper instance exists, and calls nextStep.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d(LOG_TAG,"onRequestPermissionsResult");
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                int idx = 0;
                for(int permissionResult : grantResults){
                    if (permissionResult != PackageManager.PERMISSION_GRANTED){
                        // idx pairs each result with its permission name by position.
                        String message = String.format(getString(R.string.permissionDenied), permissions[idx]);
                        Log.d(LOG_TAG, "onRequestPermissionsResult " + message);
                    }
                    idx++;
                }
                if (ActivityCompat.checkSelfPermission(IntroActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    GlobalVariables.needDestroyApk = true;
                    String message = String.format(getString(R.string.permissionDenied), Manifest.permission.READ_CONTACTS);
                    Log.i(LOG_TAG, "onRequestPermissionsResult " + message);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    finish();

                    return;
                }



                // From here on checkPermission returns true without asking.
                Crm.savePrefsByKey(this, "first_lunch", "+");
                // The instance is read again after construction and adopted only if it is
                // non-null.
                if (null == GoogleHelper.getInstance()) {
                    new GoogleHelper(this);
                    if (null != GoogleHelper.getInstance()) {
                        googleHelper = GoogleHelper.getInstance();
                    }
                }
                nextStep();
            } break;
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume()",9);
        // Reopens account selection when nextStep started it and no email is set yet, for example
        // on returning from the add-account screen launched by the dialog. It is skipped while a
        // permission request is being processed.
        if(isGoogleAccSelLunched && !GoogleHelper.isEmailInitial())
        {
            if(!processingRequestPermission)
                selectAndSaveAccount();
        }
        else{
            onUpdate();
        }

    }
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart",9);
        // Registered here and unregistered in onStop, so replies are handled only while the
        // activity is started; the receiver is not exported.
        socketResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleSocketResponse(intent);
            }
        };
        ContextCompat.registerReceiver(this, socketResponseReceiver,
                new IntentFilter("com.fenvidex.businesscardreader.socket_req_result"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "onStop",9);
        if(socketResponseReceiver!=null)
        {
            unregisterReceiver(socketResponseReceiver);
        }
    }

    public void showDialogAboutBadCamera() {
        Log.d(LOG_TAG, "showDialogAboutBadCamera");
        isDlgAboutBadCameraShowed = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.dlg_msg_camera_without_autofocus);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(checkPermission(IntroActivity.this, arr_permission, PERMISSION_REQUEST_CODE)){
                    nextStep();
                }
            }
        });
        builder.show();
    }

    /**
     * A null account list opens the selection dialog. Exactly one account, when the config does
     * not offer adding one, is used directly. Any other count also opens the dialog.
     */
    private void selectAndSaveAccount() {
        Log.d(LOG_TAG, "selectAndSaveAccount " + (googleHelper == null));
        String[] arr = GoogleHelper.getAllAccounts(this);
        if (arr == null) {
            GoogleHelper.dlgSelectGoogleAcc(this, onClickListener);
        } else {
            if (!getResources().getBoolean(R.bool.offerAddGoogleAcc) && arr.length == 1) {
                // This path skips the server request and the billing sync.
                googleHelper.initialGoogleHelper(arr[0]);
                startNextActivity();
            } else {
                GoogleHelper.dlgSelectGoogleAcc(this, onClickListener);
            }
        }
    }
    /**
     * Goes straight on if an email is already set; otherwise it flags selection as launched so
     * onResume can pick it up again.
     */
    private void nextStep(){
        if (GoogleHelper.isEmailInitial()) {
            startNextActivity();
        } else {
            isGoogleAccSelLunched = true;
            selectAndSaveAccount();
        }
    }

    /**
     * Routing works like this. With CRM supported, multi mode opens MultiLogActivity. A "personal"
     * CRM type sets the prefs and finishes without opening anything. Other CRM types open
     * IntroActivity2Crm. Without CRM support it opens IntroActivity2. This activity finishes in
     * every case.
     */
    public void startNextActivity() {
        Log.d(LOG_TAG, "startNextActivity "+ (googleHelper == null));
        Intent intent;
        if (Crm.isSupprtCrm(this)) {
            if (CrmData.isMultiMode()) {
                intent = new Intent(getApplicationContext(), MultiLogActivity.class);
            }else{
                if (CrmData.get_crm_type().equalsIgnoreCase("personal")){
                    PreferenceUtils.setBooleanFlag(this, getString(R.string.prefs_contact_save_to_contacts_key), true);
                    PreferenceUtils.setBooleanFlag(this, getString(R.string.prefs_upload_card_image_key), false);
                    PreferenceUtils.setBooleanFlag(this, getString(R.string.prefs_upload_voice_note_key), false);
                    Crm.saveCrmAccountInfo(this, "", "", "x", "", "", false);
                    Crm.savePrefsByKey(this, "IntroViewShowed", true);
                    finish();
                    return;
                }else{
                    intent = new Intent(getApplicationContext(), IntroActivity2Crm.class);
                }
            }
        }else {
            intent = new Intent(getApplicationContext(), IntroActivity2.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * An empty email shows a toast and stops, and a call while a request runs does nothing. The
     * running flag is set only after the manager starts, so a failed start leaves taps able to
     * retry.
     */
    private void startSocketRequest(String code, String email)
    {
        Log.d(LOG_TAG, "startSocketRequest "+code,3);
        if(TextUtils.isEmpty(email))
        {
            Toast.makeText(this, "Unknown email!", Toast.LENGTH_SHORT).show();
            return;
        }
        if(!isSocketRequestRunning)
        {
            Map<String, String> socketParams = new HashMap<>();
            socketParams.put("code", code);
            socketParams.put("timeout", "3");
            switch (code) {
                case "anu":{
                    Log.d(LOG_TAG, "startSocketRequest email "+email,3);
                    String name = Utils.getOwnerName(this);
                    if(TextUtils.isEmpty(name))
                        name = "unkn";
                    // Produces newline-separated key=value lines: email, key=universal_key, name
                    // (or "unkn"), descr and new_user=1.
                    String param = String.format("email=%s\nkey=%s\nname=%s\ndescr=Android IntroActivity new User\nnew_user=" + "1",
                            email , "universal_key",name );
                    socketParams.put("param",param);
                }break;
            }
            oCRServerManager = new OCRServerManager(this, socketParams, null, null);

            if (!oCRServerManager.startSocketRequest())
                return;
            isSocketRequestRunning = true;
            Log.d(LOG_TAG, "startSocketRequest "+isSocketRequestRunning,3);
            onUpdate();

        }


    }

    /**
     * A reply whose req_id differs from the manager's active id is dropped. If that check throws,
     * the error is logged and the reply is still processed. A RESULT_OK reply is parsed, a result
     * of 0 moves to the next server, and any other result stops with an error.
     */
    private void handleSocketResponse(Intent intent)
    {
        int req_id = intent.getIntExtra("req_id",-1);
        String req_resp = intent.getStringExtra("req_resp");
        String req_code = intent.getStringExtra("req_code");
        // It defaults to 0 when the extra is missing, which is then treated as a failure that
        // tries the next server.
        int req_code_result = intent.getIntExtra("req_code_result",0);
        if(oCRServerManager!=null)
        {
            try {
                oCRServerManager.getRecognIdTime().getMaxDif();
                int actId = oCRServerManager.getActiveRecognId();
                if(req_id != actId)
                {
                    Log.d(LOG_TAG, String.format("handleSocketResponse -  actId (%d) != (%d) id - ignored",actId,req_id),5);
                    return;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG,"handleSocketResponse E1: "+e.getMessage());
            }
        }
        // ЧТо пришло
        Log.d(LOG_TAG, String.format("handleSocketResponse code - %s result - %s", req_code,(req_code_result==RESULT_OK)),5);
        if(req_code_result == RESULT_OK)// что то есть
        {
            switch (req_code)
            {
                case "anu" :
                {
                    Log.d(LOG_TAG, "ADD_NEW_USER result - "+req_resp,3);
                    // Example: for the reply "x=1\nbilling=0", billing becomes "0" and
                    // startOldInitialise runs. A billing line with another value, or no billing
                    // line at all (billing stays ""), initialises the helper with selectedEmail
                    // and opens the next activity.
                    String[] lines = req_resp.split("\n");
                    if(lines!=null && lines.length>0)
                    {

                        String billing = "";
                        for (int i = 0; i < lines.length; i++) {
                            // Each line is split on "=", and only the key "billing" is read.
                            String[] roz = lines[i].split("=");
                            switch (roz[0]) {
                                case "billing":
                                    billing = roz[1];
                                    break;
                            }
                        }
                        if("0".equalsIgnoreCase(billing))
                            startOldInitialise();
                        else {
                            GoogleHelper.getInstance().initialGoogleHelper(selectedEmail);
                            startNextActivity();
                        }
                    }

                }
                break;
                default:
                    Log.d(LOG_TAG, String.format("handleSocketResponse  unhandl code - %s", req_code),5);
                    break;
            }
            // Cleared after any RESULT_OK reply, whether or not its code was handled.
            isSocketRequestRunning = false;
            onUpdate();
        }
        else{
            // A result of 0 means this server failed, so the next one is tried.
            if(req_code_result == 0)// что то не получилось, попробовать следующий сервер
            {
                tryLaunchNextSocketRequest();
            }
            else
            {
                Log.d(LOG_TAG, String.format("getSocketConnectResult STOP -  Id - (%d); our client error - (%s) - dont continue!",req_id,req_resp),1);
                isSocketRequestRunning = false;
                onUpdate();
                //выводим соответсвующее сообщение
                if(!TextUtils.isEmpty(req_resp))
                {
                    // A response of at most 3 characters is treated as an error code, and only
                    // "013" falls back to startOldInitialise. Longer text is shown as a toast.
                    if(req_resp.length()<4)
                    {
                        switch (req_resp)
                        {
                            case "013":
                                startOldInitialise();
                                break;
                            default:
                                Log.d(LOG_TAG, String.format("getSocketConnectResult unhundl error code - (%s)", req_resp),1);
                                break;
                        }
                    }
                    else {
                        Toast.makeText(this, req_resp, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }


    }


    /**
     * If the manager has no next server, or the call throws (including when the manager is null),
     * endLaunchNext falls back to startOldInitialise.
     */
    public void tryLaunchNextSocketRequest()
    {
        Log.d(LOG_TAG, "tryLaunchNextAvbRozp",3);
        try {
            if(!oCRServerManager.nextSocketRequest())
            {
                endLaunchNext();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,"tryLaunchNextSocketRequest E1: "+e.getMessage());
            endLaunchNext();
        }
    }

    /**
     * Initialises the shared helper with selectedEmail, starts a billing sync with getResSync, and
     * then leaves through startNextActivity; it needs GoogleHelper.getInstance() to be non-null.
     */
    private void startOldInitialise()
    {
        GoogleHelper.getInstance().initialGoogleHelper(selectedEmail);
        Billing.getBillingPtr().sync(this, getResSync);
        startNextActivity();
    }


}
