/*
 * Runs a connection test screen: the main button starts a socket request with code "tec" through
 * OCRServerManager, and each server's answer arrives as a broadcast that is checked against the
 * manager's active request id, appended to the on-screen log and followed by a request to the next
 * server. When the manager has no further server, the run either ends at once in multi mode or
 * hands over to TestConnectCrm, whose listener logs the CRM login result and calls testFinish. The
 * flags isSocketRequestRunning, isPositiveResult and bStopClicked, plus the static numbServer and
 * timeAvbRecogn, carry the run's state between these callbacks. onUpdate keeps the progress bar
 * and button text in step with isSocketRequestRunning.
 */
package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TestConnectActivity extends ZeroActivity {
    private static final String TAG = "TestConnectActivity";

    /**
     * Start time in milliseconds of the request to the current server; it is static, so it is
     * shared by every instance of this screen. The elapsed time is the current time minus this
     * value.
     */
    private static long timeAvbRecogn = 0;
    int TEST_DELAY = 5;
    boolean isSocketRequestRunning = false;
    /**
     * Set once any server answers with -1 (success); testFinish shows the error dialog only while
     * this is still false, and the CRM result never changes it.
     */
    boolean isPositiveResult = false;
    /**
     * Checked by tryLaunchNextSocketRequest after each answer so that a cancelled run stops
     * instead of asking the next server.
     */
    boolean bStopClicked = false;
    ProgressBar waitProgressBar;

    OCRServerManager oCRServerManager;


    private TestCRMConnectListener crmTestListener;

    /**
     * Appends one line to the log view, so calls add up in order; for example, with the log
     * holding "A\n" and txt "B", the view becomes "A\nB\n".
     */
    private void addConnectResult(String txt) {
        TextView logTextView=(TextView)findViewById(R.id.logTextView);
        String logTxt = logTextView.getText().toString();

        if(TextUtils.isEmpty(logTxt)) {
            logTextView.setText(txt+"\n");
        } else {
            logTextView.setText(logTxt+txt+"\n");
        }
    }

    private void clearLogTV() {
        TextView logTextView=(TextView)findViewById(R.id.logTextView);
        logTextView.setText("");
    }

    /**
     * Count of server answers in the current run, used for the "Server N" label when the address
     * is hidden; testConnect resets it to 0.
     */
    static int numbServer = 0;

   /**
    * Same handling as the broadcast receiver's "tec" branch, except that the socket JSON is passed
    * in directly and numbServer is not incremented; res of -1 means success.
    */
   private void socketConnectResult(int id, int res, String code, JSONObject a_socket) {
       Log.d(TAG, String.format("getSocketConnectResult id - %d  code - %d - %s", id, res, (res == -1) ? "OK" : "FAIL"), 1);
       long max_dif = 0;
       if(oCRServerManager != null) {
           try {
               max_dif = oCRServerManager.getRecognIdTime().getMaxDif();
               int act_id = oCRServerManager.getActiveRecognId();
               // Answers for any id other than the manager's active one are dropped, so a late
               // reply from an earlier server is neither logged nor able to advance the chain a
               // second time.
               if(id != act_id) {
                   Log.d(TAG,  String.format("socketConnectResult -  actId (%d) != (%d) id - ignored", act_id, id), 5);
                   return;
               }
           } catch (Exception e) {Log.e(TAG, "socketConnectResult E1: "+e.getMessage());}
       }

       long allmsek = Calendar.getInstance().getTimeInMillis() - timeAvbRecogn;
       String info = String.format("Time rozp avb - %d; max delay - %d", allmsek, max_dif);
       Log.d(TAG, "stopAvbRozp - "+info, 3);
       Utils.showDebugInfo(this, info);

       String res_str = "";
       String text = "";
       if(res == -1) {
           res_str = getString(R.string.ok);
           isPositiveResult = true;
       } else {
           res_str = getString(R.string.error);
       }
       String server = "";
       try {
           server = String.format("%s:%d", a_socket.getString("address"), a_socket.getInt("port"));
       }catch (Exception e) {Log.e(TAG, "socketConnectResult read JSON E1: "+e.getMessage());}
       Log.d(TAG, String.format("getSocketConnectResult %s - %s", server, res_str), 5);
       // Outside debug mode the "address:port" text goes to Utils.hidePartStr, using a pattern
       // whose first group is the part before the colon and the label "Server N  port: ".
       server = Utils.isDebugMode(TestConnectActivity.this) ? server :
               Utils.hidePartStr(server, "([^\\:]+)\\:(\\d+)", 1, "Server "+numbServer+"  port: ");
       // Shows max_dif, not the measured elapsed time; in debug mode a line reads like "host:8080
       // - OK (120 mSec)".
       text = String.format("%s  - %s (%d mSec)", server, res_str, max_dif);
       addConnectResult(text);
       tryLaunchNextSocketRequest();
    }

    /**
     * Requires a known email account and does nothing while a run is active. The start time is
     * stored before the manager starts, so the elapsed time includes startup. If
     * startSocketRequest fails, the flag stays false and the UI is left unchanged.
     */
    private void startSocketRequest(String req_code, String recogn) {
        Log.d(TAG, "startSocketRequest "+req_code, 3);
        if(TextUtils.isEmpty(GoogleHelper.getEmailAccount())) {
            Toast.makeText(this, "Unknown email!", Toast.LENGTH_SHORT).show();
            return;
        }
        if(!isSocketRequestRunning) {
            Map<String, String> params = new HashMap<String, String> ();

            params.put("code",  req_code);
            params.put("timeout",  "5");
            oCRServerManager = new OCRServerManager(this, params, null, null);
            timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
            if (!oCRServerManager.startSocketRequest()) {
                return;
            }
            isSocketRequestRunning = true;
            Log.d(TAG, "startSocketRequest "+isSocketRequestRunning, 3);
            onUpdate();
        }
    }

    /**
     * Resets the per-run state before the first request. The log is cleared after the start call
     * and then given the title line, so every server line follows the title.
     */
    private void testConnect() {
        Log.d(TAG, "testConnect", 5);
        if(!Utils.isOnline(this)) {
            Utils.ShowInforamtionAlterDialog(this, R.string.warning, R.string.no_internet);
        } else if(Utils.isSocketRequestAccess(this)) {
            bStopClicked = false;
            numbServer = 0;
            isPositiveResult = false;
            startSocketRequest("tec", "page_401");
            clearLogTV();
            addConnectResult(getString(R.string.prefs_test_connect_ocr_title)+":\n\n");
        } else {
            clearLogTV();
        }
    }


    /**
     * Receives the CRM check outcome: 0 means login failed, 1 means succeeded, and any other value
     * means nothing was tested.
     */
    public interface TestCRMConnectListener{
        void callback(int code);
    };



    /**
     * Ends the run: it clears the running flag, refreshes the button and progress bar, and shows
     * the error dialog only if no server answered OK.
     */
    private void testFinish() {
        isSocketRequestRunning = false;
        this.onUpdate();
        if(!isPositiveResult) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.connect_error_msg);
            builder.setMessage(R.string.dlg_ocr_connect_test_error_msg);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
            });
            builder.setCancelable(true);
            builder.show();
         }

    }
    private TestCRMConnectListener createCrmTestListener(){
        return new TestCRMConnectListener() {
            @Override
            public void callback(int code) {
                Log.d(TAG, "TestCRMConnectListener -  "+code, 5);
                String res_str = "";
                String text = "";

                // 0 - login failed, 1 - login succeeded, anything else - not tested
                switch (code) {
                    case 0:
                        res_str = getString(R.string.error);
                        break;
                    case 1:
                        res_str = getString(R.string.ok);
                        break;
                    // A code such as -1 (no credentials or an unknown CRM type) adds no log line,
                    // but the run is still finished.
                    default:

                        testFinish();
                        return;

                }
                text = String.format("CRM Test Connect  - %s ", res_str);
                addConnectResult(text);
                testFinish();
            }
        };
    }
    /**
     * Sets the manager's abort flag and drops the reference. With the manager null, the receiver
     * skips its id check, but bStopClicked then makes tryLaunchNextSocketRequest end the run
     * rather than continue it.
     */
    private void tryStopReq() {
        bStopClicked = true;
        try {
            if(oCRServerManager != null) {
                oCRServerManager.setAbortedProvccess(true);
            }
            oCRServerManager = null;
            isSocketRequestRunning = false;
       } catch (Exception e) {
       }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, String.format("onActivityResult - requestCode=%d   resultCode=%d", requestCode, resultCode), 1);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed", 5);
        tryStopReq();
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_connect);
        Log.d(TAG, "onCreate", 5);
        waitProgressBar = (ProgressBar) findViewById(R.id.waitProgressBar);
        crmTestListener = createCrmTestListener();

    }
    /**
     * The same button starts a test when idle, and when a run is active it cancels the run and
     * closes the screen.
     */
    public void onMainBtnClick(View v) {
        Log.d(TAG, "onMainBtnClick", 5);
        if(isSocketRequestRunning) {
            bStopClicked = true;
            tryStopReq();
            finish();
        } else {
            testConnect();
        }

    }
    public void onSendLogClick(View v) {
        Log.d(TAG, "onSendLogClick", 5);
        Log.sendLogsByEmail(TestConnectActivity.this);
    }

    private BroadcastReceiver _socketResponseReceiver = null;
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart", 9);
        // The receiver is created at the first start and removed in onDestroy, so results that
        // come while the screen is in the background still reach it and the run goes on.
        if(_socketResponseReceiver != null) return;
        _socketResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing id reads as -1, which is then compared with the active id like any
                // other value.
                int req_id = intent.getIntExtra("req_id", -1);
                long max_dif = 0;
                if(oCRServerManager != null) {
                    try {
                        max_dif = oCRServerManager.getRecognIdTime().getMaxDif();
                        int act_id = oCRServerManager.getActiveRecognId();
                        if(req_id != act_id) {
                            Log.d(TAG,  String.format("onReceive -  actId (%d) != (%d) id - ignored", act_id, req_id), 5);
                            return;
                        }

                    } catch (Exception e) {Log.e(TAG, "socketConnectResult E1: "+e.getMessage());}
                }
                String code = intent.getStringExtra("req_code");
                switch (code) {
                    case "tec": {
                        // Incremented before the label is built, so the first answer is shown as
                        // "Server 1".
                        ++numbServer;
                        long allmsek = Calendar.getInstance().getTimeInMillis() - timeAvbRecogn;
                        String info = String.format("Time rozp avb - %d; max delay - %d", allmsek, max_dif);
                        Log.d(TAG, "onReceive - "+info, 3);
                        Utils.showDebugInfo(TestConnectActivity.this, info);

                        String res_str = "";
                        String text = "";
                        // Only -1 counts as success; a missing extra reads as 0 and is logged as
                        // an error.
                        int res = intent.getIntExtra("req_code_result", 0);
                        if(res==-1) {
                            res_str = getString(R.string.ok);
                            isPositiveResult = true;
                        } else {
                            res_str = getString(R.string.error);
                        }
                        String about_self = intent.getStringExtra("req_about_self");
                        String server = "";
                        try{
                            // The JSON is expected to hold "address" and "port"; if parsing fails,
                            // server stays empty and the line is still logged and the chain still
                            // advances.
                            JSONObject a_socket = new JSONObject(about_self);
                            server = String.format("%s:%d", a_socket.getString("address"), a_socket.getInt("port"));
                        } catch (Exception e) {Log.e(TAG, "socketConnectResult read JSON E1: "+e.getMessage());}

                        Log.d(TAG, String.format("getSocketConnectResult %s - %s", server, res_str), 5);
                        server = Utils.isDebugMode(TestConnectActivity.this) ? server :
                                Utils.hidePartStr(server, "([^\\:]+)\\:(\\d+)", 1, "Server "+numbServer+"  port: ");
                        text = String.format("%s  - %s (%d mSec)", server, res_str, max_dif);
                        addConnectResult(text);
                        tryLaunchNextSocketRequest();
                   }
                    break;
                    default:
                        Log.d(TAG, String.format("onReceive unhundle req:  %s ", code), 5);

                }
            }
        };
        // Only broadcasts with this action reach the receiver; it stays registered until
        // onDestroy.
        registerReceiver(_socketResponseReceiver,
                new IntentFilter("com.fenvidex.businesscardreader.socket_req_result"));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy", 9);
        if(_socketResponseReceiver != null) {
            unregisterReceiver(_socketResponseReceiver);
        }
    }

    protected void onUpdate() {

        Log.d(TAG, "onUpdate  "+isSocketRequestRunning, 3);
        // The progress bar is visible only while a run is active.
        this.waitProgressBar.setVisibility(isSocketRequestRunning ? View.VISIBLE : View.GONE);
        Button mainBtn = (Button) this.findViewById(R.id.mainBtn);
        if(isSocketRequestRunning){
            mainBtn.setText(R.string.cancel);
        } else {
            mainBtn.setText(R.string.start);
        }
        // Keeps the soft keyboard hidden each time the UI state is refreshed.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    /**
     * Called after each server answer and leads to one of three outcomes: stop on cancel, move to
     * the next server, or, once nextSocketRequest returns false, finish the OCR part of the test.
     */
    public void tryLaunchNextSocketRequest() {
        Log.d(TAG, "tryLaunchNextAvbRozp", 3);
        try {
            if(bStopClicked) {
                isSocketRequestRunning = false;
                this.onUpdate();
                tryStopReq();
            } else if(!oCRServerManager.nextSocketRequest()) {
                oCRServerManager = null;

                // all OCR servers checked; test the CRM login unless in multi mode
                if(CrmData.isMultiMode()) {
                    testFinish();

                } else {

                    TestConnectCrm tConnCrm = new TestConnectCrm(TestConnectActivity.this);
                    tConnCrm.testConnect(CrmData.get_crm_type(), crmTestListener);
                }

            } else {
                // Restarts the timer so that the next server's elapsed time is measured from its
                // own request.
                timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
            }
        } catch (Exception e) {
            Log.e(TAG, "tryLaunchNextAvbRozp E:"+e.getMessage());
            oCRServerManager = null;
            testFinish();
        }
    }


}
