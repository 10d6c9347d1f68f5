/*
 * Checks a single CRM login in the background and reports 1 for success, 0 for failure, or -1 when
 * no check was made. testConnect stores the listener and starts a thread that reads the stored
 * credentials, picks a login call by CRM type and treats an empty response as a failure.
 * procResult then posts the result to the listener on the UI thread, which requires the context to
 * be an Activity.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

public class TestConnectCrm {
    private static final String TAG = "TestConnectCrm";

    private Context context;
    TestConnectActivity.TestCRMConnectListener listener = null;
    /**
     * Starting value of the result. It reaches the listener unchanged when a required credential
     * is empty or the CRM type is unknown.
     */
    private int UNKNOWN_STATUS = -1;
    public TestConnectCrm(Context context) {
        this.context = context;
    }


    /**
     * Casts context to Activity to post to the UI thread, and drops the result when no listener
     * has been set.
     */
    private void procResult(int result) {
        if (listener != null){
            //handle back to the UI thread
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.callback(result);
                }
                });
        }
    }
    /**
     * Sets the listener before starting the thread; calling testConnectThread alone leaves the
     * listener null, so its result would be dropped.
     */
    public void testConnect(String a_crmType, TestConnectActivity.TestCRMConnectListener listener){
        this.listener = listener;
        testConnectThread(context, a_crmType);
    }
    public void testConnectThread(Context context, String a_crm){
        Log.d(TAG, "testConnectThread ", 5);
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                int crmLoggined = UNKNOWN_STATUS;
                String crmPassword = Crm.getCrmPassword(context);
                Crm.getCrmKey(context);
                String crmUser = Crm.getCrmUserName(context);
                String crmToken= Crm.getCrmSecurityKey(context);
                String crmUrl = Crm.getCrmUrl(context);

                try {
                    switch (a_crm) {
                        case "googlesheet": {
                            if (!TextUtils.isEmpty(crmUrl)) {
                                // Here, as in every branch, an empty response string maps to 0
                                // (failed) and any other string maps to 1.
                                String check_log_res = Crm.googlesheetCrmLogin(context, crmUrl);
                                crmLoggined = TextUtils.isEmpty(check_log_res) ? 0 : 1;
                            }
                            break;
                        }
                        case "salesforcecrm":{
                            if (!TextUtils.isEmpty(crmToken)) {
                                String check_log_res = "";
                                // A settings flag chooses between the newer token-only flow and
                                // the older user/password/token flow.
                                if(Utils.isSalesForceNewAuthorize(context)) {
                                    check_log_res = Crm.salesForceCrmGetTokenNew(context, crmToken);
                                } else {
                                    check_log_res = Crm.salesForceCrmGetToken(context, crmUser, crmPassword, crmToken);
                                }
                                crmLoggined = TextUtils.isEmpty(check_log_res) ? 0 : 1;
                            }
                            break;
                        }
                        case "nimblecrm":
                            if (!TextUtils.isEmpty(crmToken)) {
                                String checkRes = Crm.nimbleCrmLogin(context, crmPassword, crmToken, true);
                                crmLoggined = TextUtils.isEmpty(checkRes) ? 0 : 1;
                            }
                            break;

                        case "workbookscrm":
                            // Reads db_id from the stored key JSON before the password check, so a
                            // missing or bad key throws and is reported as 0, not -1.
                            JSONObject jsonData = new JSONObject(CrmData.getCrmKey(context));
                            int db_id = jsonData.getInt("db_id");
                            if (!TextUtils.isEmpty(crmPassword)) {
                                String checkRes = Crm.workbooksCrmLogin(context, crmUser,  crmPassword, ""+db_id);
                                crmLoggined = TextUtils.isEmpty(checkRes) ? 0 : 1;
                            }
                            break;

                        default: {
                            // Each listed type uses the shared Crm.crmLogin call and needs a
                            // non-empty password; with an empty password the result stays -1.
                            if (!TextUtils.isEmpty(crmPassword))
                                switch (a_crm) {
                                    case "actcrm":
                                    case "actpremcrm":
                                    case "sugarcrm":
                                    case "suitecrm":
                                    case "amocrm":
                                    case "solvecrm":
                                    case "closeiocrm":
                                    case "megaplancrm":
                                    case "apptivocrm":
                                    case "bpmonline":
                                    case "capsulecrm":
                                    case "onepagecrm":
                                    case "msdynamicscrm":
                                    case "pipedrivecrm":
                                    case "bitrix24":
                                    case "basecrm":
                                    case "highrisecrm":
                                    case "fibrecrm":
                                    case "freshsalescrm":
                                    case "pipelinedealscrm":
                                    case "zohocrm":
                                    case "zurmocrm":
                                    case "salesflarecrm":
                                    case "orocrm":
                                    case "vtigercrm":
                                    case "hubspotcrm":
                                    case "prosperworkscrm":
                                    case "salesforceiqcrm":
                                    case "insightlycrm": {
                                        String checkRes = Crm.crmLogin(context, a_crm, crmUser, crmPassword, crmUrl, crmToken, 0, true);
                                        crmLoggined = TextUtils.isEmpty(checkRes) ? 0 : 1;
                                        break;

                                    }
                                    default:
                                        // An unlisted type makes no login attempt and reports -1.
                                        Log.e(TAG, "testConnectThread; unkn crm - " + a_crm);
                                        break;
                                }

                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "testConnectThread; E: "+e.getMessage());
                    // Any exception during a login attempt counts as a failed login.
                    crmLoggined = 0;
                }
                // Reached on every path, so each thread run reports exactly one result.
                procResult(crmLoggined);
            }
        });
        th.start();
    }
}
