/*
 * Keeps the user's recognition credit balance, a total and a used count, by combining values
 * synchronized through an Amazon Cognito dataset with pending local changes stored in
 * SharedPreferences under per-account keys. sync() starts op "1S" through GoogleHelper.doSync.
 * SyncCallBack.onSuccess then folds pending purchases, added credits and counted recognitions into
 * the dataset values and builds a string of op letters. It launches a second pass "2" plus those
 * letters, and only after that pass succeeds is each applied local source cleared. Bought records
 * purchases locally, together with a log line that is uploaded to S3 on the next "1" pass and
 * deleted once the transfer completes. isCanRecognize and chechRateRecognizeIterration gate
 * recognition and show the buy, add-credit and rating dialogs, and they rely on static state that
 * the constructor must set up first.
 */
package com.fenvidex.businesscardreader.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.appcoins.billing.AppcoinsBilling;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvidex.businesscardreader.AmazonUtil;
import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.BillingActivity;
import com.fenvidex.businesscardreader.Constants;
import com.fenvidex.businesscardreader.Crm;
import com.fenvidex.businesscardreader.CrmData;
import com.fenvidex.businesscardreader.GlobalVariables;
import com.fenvidex.businesscardreader.GoogleHelper;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.Utils;
import com.fenvidex.businesscardreader.ZeroActivity;
import com.fenvidex.businesscardreader.billing.utils.SkuDetails;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Billing {
    private static final String LOG_TAG = "Billing";
    /**
     * Created on the first upload in anazonTransferPurchaseFile and reused for every later
     * transfer.
     */
    private UploadAmazonListener uploadAmazonListener;

    /**
     * Static and overwritten by every constructor call; the static preference helpers such as
     * getBuyCount and clearDataOnBuy read through it, so a Billing must be constructed before they
     * are called.
     */
    private static Context context = null;
    /**
     * Holds only the first instance constructed; later instances log an error and are not
     * registered here, although they still replace the shared context.
     */
    private static Billing billingPtr = null;
    /**
     * Set by the rating dialog buttons and persisted under KEY_RATE_LATTER; when true, the dialog
     * is offered again every tenth saved card.
     */
    boolean rateLatter = false;

    AppcoinsBilling mService;

    // quantity recognition
    private int countChangeDifference;
    /**
     * Last synced values; -1 means nothing has been synced yet, which makes getTotalCount and
     * getUsedCount return -1 when the billing type is not "1".
     */
    private static int usedCount = -1;
    private static int totalCount = -1;
    // This flag indicate that we need to change count recognition
    private boolean isNeedChangeCount = false;

    /**
     * Added to totalCount only for billing type "1". isCanRecognize resets it to 0 whenever the
     * used count is below the total.
     */
    private static int extrCredit;  // credit which was used over limit.

    /**
     * skusValues, skusBiz and skusMultiMode are parallel arrays, as are skusCorp and
     * skusCorpValues: entry i of a name array is worth entry i of the matching value array, and
     * Bought depends on that alignment. skuCount and skuCorpCount bound the loop, so each array
     * needs at least that many entries.
     */
    public static final int[] skusValues = {100, 200, 500, 1000, 5};
    public static String[] skusBiz = {"100bizcards.10usd", "200bizcards.18usd", "500bizcards.35usd", "1000bizcards.99usd", "5bizcards.test"};
    public static String[] skusMultiMode = {"100bizcards", "200bizcards", "500bizcards", "1000bizcards", "5bizcards.test"};
    public static final int[] skusCorpValues = {1000, 2500, 5000, 8000};
    public static final int skuCorpCount = 4;
    public static String skusCorp[] = {"1000corpcards", "2500corpcards", "5000corpcards", "8000corpcards"};
    public static final int skuCount = 5;
    private static final String KEY_RATE_LATTER = "rateLater";
    /**
     * Bought reads it only for logging inside a try block; it stays null until set elsewhere.
     */
    public static SkuDetails  skuDetails=null;
    /**
     * Counts consecutive sync failures; onSuccess resets it to 0, and onFailure uses it to decide
     * between retrying and reporting an error.
     */
    private static int failedSyncAtempt;


    /**
     * Restores the ask-later choice of the rating dialog from the shared "Prefs" file.
     */
    private void Load() {
        SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        rateLatter = prefs.getBoolean(KEY_RATE_LATTER, false);
    }

    /**
     * Uses commit(), which writes synchronously, so the choice is on disk before the dialog
     * closes.
     */
    private void Save() {
        SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_RATE_LATTER, rateLatter);
        editor.commit();
    }

    /**
     * Installs or re-targets the GoogleHelper singleton, registers this instance, and routes
     * GoogleHelper results to viewResult. In multi-mode it also switches the SKU names and then
     * loads the rating preference.
     */
    public Billing(Context contextt) {
        context = contextt;

        Log.d(LOG_TAG, "Init", 3);
        // The new helper is not kept here; the log line below checks whether getInstance now
        // returns it.
        if (GoogleHelper.getInstance() == null) {
            new GoogleHelper(contextt);

            Log.d(LOG_TAG, "googleHelper is null = " + (GoogleHelper.getInstance() == null), 3);
        } else {
            GoogleHelper.getInstance().setContext(contextt);
        }

        if (billingPtr == null) {
            billingPtr = this;
        } else {
            Log.e(LOG_TAG, "billingPtr() - billingPtr != null", 1);
        }

        // Every status reported by GoogleHelper during a sync ends in viewResult, which clears
        // inProcceed and notifies the listener.
        ghCallbackListener = new GoogleHelper.GoogleHelperCallbackListener() {
            @Override
            public void callback(String status, GoogleHelper.statusOperation code) {
                viewResult(status, code);
            }
        };

        // skusBiz is static, so this switch affects every later Bought lookup. It copies
        // skusMultiMode instead of aliasing it, so skusMultiMode itself is never changed through
        // skusBiz.
        if (CrmData.isMultiMode()) {
            skusBiz = null;
            skusBiz = new String[skuCount];
            System.arraycopy(skusMultiMode, 0, skusBiz, 0, skuCount);
        }

        Load();
    }


    public static Context getContext() {
        return context;
    }

    public static Billing getBillingPtr() {
        return billingPtr;
    }

    // clear data in SharedPreferences related to buy to set new data
    public static void clearDataOnBuy(boolean internalCorp) {
        Log.i(LOG_TAG, "clearDataOnBuy");

        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        if (internalCorp) {
            editor.putString("recognizeCorpBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), Utils.randomEncrypt(22));
        } else {
            editor.putString("recognizeBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), Utils.randomEncrypt(22));
        }
        editor.commit();
    }

    // reset the locally added credits
    private void clearDataOnChangeCount() {
        countChangeDifference = 0;
    }

    // reset the recognition counters kept in SharedPreferences
    private void clearDataOnShPref() {
        Log.i(LOG_TAG, "clearDataOnShPref");

        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        if (context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains("recognizeIterationTotal")) {
            editor.putLong("recognizeIterationTotal", 0);
        }

        if (context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains("recognizeIterationCount")) {
            editor.putLong("recognizeIterationCount", 0);
        }
        editor.commit();
    }

    /**
     * Emptying both entries makes onSuccess skip the upload and anazonTransferPurchaseFile return
     * early.
     */
    private void clearShPrefPurchaseFile() {
        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        editor.putString("purchase_file_data", "");
        editor.putString("purchase_file_name", "");
        editor.commit();
    }

    /**
     * Returns both counters to the "no data" state, so getTotalCount and getUsedCount report -1
     * until the next successful sync for billing types other than "1".
     */
    public static void countsToMinusOne() {
        usedCount = -1;
        totalCount = -1;
    }

    /**
     * Decodes the pending corporate purchase count stored for the lower-cased account email. A
     * missing or empty value gives 0. Any exception, including a decode failure, overwrites the
     * stored value through clearDataOnBuy(true) and returns 0.
     */
    public static int getBuyCorpCount() {
        int res = 0;
        try {
            String suuML = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("recognizeCorpBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), "");
            if (TextUtils.isEmpty(suuML))
                return 0;
            res = Utils.getDecrStrBought(suuML);

        } catch (Exception e) {
            clearDataOnBuy(true);
            Log.e(LOG_TAG, "getBuyCorpCount err = " + e.getMessage());
        }
        if (res != 0) {
            Log.i(LOG_TAG, "getBuyCorpCount = " + res);
        }
        return res;
    }

    //~~~~ static Shared Preferences  Buy
    public static int getBuyCount() {
        int res = 0;
        try {
            String suuML = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("recognizeBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), "");
            if (TextUtils.isEmpty(suuML))
                return 0;
            res = Utils.getDecrStrBought(suuML);

        } catch (Exception e) {
            clearDataOnBuy(false);
            Log.e(LOG_TAG, "getBuyCount err = " + e.getMessage());
        }
        if (res != 0) {
            Log.i(LOG_TAG, "getBuyCount = " + res);
        }
        return res;
    }

    private int getChangeCount() {
        return countChangeDifference;
    }

    /**
     * Sums the account-less counter and the per-account counter. For example, 2 and 5 give 7
     * recognitions not yet added to the synced used count.
     */
    private int getIncRcgnFromShPref() {
        int result = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("recognizeIterationAdd", 0);
        result += context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 0);
        return result;
    }

    /**
     * Records a completed purchase as a pending encrypted count plus a line of the purchase log
     * that the next "1" sync uploads.
     */
    private void saveBoughtToShPref(int bought) {
        Log.d(LOG_TAG, "saveBoughtToShPref = " + bought, 1);
        // Which price page is open decides between the corporate and the regular keys, the same
        // choice Bought made when it picked the SKU arrays.
        boolean bCorp = Crm.isBillingCorpPricePage(context);

        // A zero amount or an uninitialized email account leaves all preferences untouched.
        if (bought == 0 || !GoogleHelper.isEmailInitial() || GoogleHelper.getInstance() == null) {
            Log.e(LOG_TAG, String.format("saveBoughtToShPref %d %s", bought, GoogleHelper.isEmailInitial()), 1);
            return;
        }

        String existValue = "";
        if (!bCorp) {
            existValue = "";
        } else {
            existValue = "corp_";
        }

        // For the regular page the new value is the existing pending count plus this purchase: 100
        // pending plus a 200 purchase stores 300. For the corporate page the previous value is not
        // read, so the stored corporate count becomes exactly bought.
        int ch = 0;
        if (!bCorp) {
            ch = getBuyCount();
        } else {
            ch = 0;
        }
        int countRecogn = ch + bought;
        String strCountRecogn = Utils.getEncrStrBought(countRecogn);

        String fName = "";
        String purchaseData = "";
        try {
            Calendar tt = Calendar.getInstance();
            String dateFormatPurchases = "yy.MM.dd HH:mm:ss";
            // One log line holds the US-formatted timestamp, the amount, the literal "158" and the
            // Cognito identity id.
            String buyRec = String.format("%s %d (%s) %s", new SimpleDateFormat(dateFormatPurchases, Locale.US).format(tt.getTime()), bought, "158", AmazonUtil.getIdentityId(context));
            purchaseData = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("purchase_file_data", "");
            // Appends to any data not yet uploaded, so several purchases made before an upload all
            // stay in the file, one per line.
            purchaseData = String.format("%s%s\n", purchaseData, buyRec);

            fName = String.format("%d_%s%s_%s.txt", tt.getTimeInMillis(), existValue, Crm.getTypeCrmFromSet(context), GoogleHelper.getInstance().getEmailAccount().toLowerCase().replaceAll("\\W", "_"));
        } catch (Exception ex) {
            Log.e(LOG_TAG, "saveBoughtToShPref error crFilePurchase");
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        editor.putString("purchase_file_data", purchaseData);
        editor.putString("purchase_file_name", fName);

        // A new corporate purchase resets its done flag to 0. onSuccess adds corporate purchases
        // only when that flag is 1.
        if (bCorp) {
            editor.putString("recognizeCorpBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), strCountRecogn);
            editor.putInt("recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 0);
        } else {
            editor.putString("recognizeBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), strCountRecogn);
        }

        editor.commit();

    }

    /**
     * Moves the account-less counter into the per-account key and adds one for this recognition.
     * With 2 account-less and 5 per-account, the per-account key becomes 8 and the account-less
     * key is reset to 0.
     */
    private void saveIncRcgnToShPref() {
        int iter = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("recognizeIterationAdd", 0);
        iter += context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 0) + 1;

        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();

        editor.putInt("recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), iter);

        if (iter != 0) {
            editor.putInt("recognizeIterationAdd", 0);
        }

        editor.commit();
    }

    //~~~~~~~~~ static shared preferences counts
    public static int getLastTotalCountForBilling_1() {
        int result = -1;
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            try {
                result = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("pref_lst_tt", -1);
            } catch (Exception e) {
            }

        }
        return result;
    }

    /**
     * Updates the in-memory total and, only for billing type "1", also persists it so
     * getLastTotalCountForBilling_1 can return it later; persistence errors are ignored.
     */
    public static void setTotalCount(int val) {
        totalCount = val;

        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            try {
                Crm.savePrefsByKey(context, "pref_lst_tt", val);
            } catch (Exception e) {
            }
        }
    }

    //~~~~~~~~~ static shared preferences counts
    public static int getLastUsedCountForBilling_1() {
        int result = -1;
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            try {
                result = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("pref_lst_us", -1);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Same as setTotalCount but for the used count and the "pref_lst_us" key.
     */
    public static void setUsedCount(int val) {
        usedCount = val;

        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            try {
                Crm.savePrefsByKey(context, "pref_lst_us", val);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called after a "2" pass containing 'R' succeeds, once the pending recognitions are part of
     * the synced used count.
     */
    private void zeroIncRcgnToShPref() {
        SharedPreferences.Editor editor = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        editor.putInt("recognizeIterationAdd", 0);
        editor.putInt("recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 0);
        editor.commit();
    }

    // After success buy
    public boolean Bought(String sku) {

        Log.i(LOG_TAG, "Bought = " + sku, 1);
        String ssspp[] = skusBiz;
        final int sku_curr_count;
        int values[] = skusValues;
        if (Crm.isBillingCorpPricePage(context)) {
            sku_curr_count = skuCorpCount;
            ssspp = skusCorp;
            values = skusCorpValues;
        } else {
            Crm.savePrefsByKey(context, "canshowdlgltcr", true);
            sku_curr_count = skuCount;
        }

        // The index of the matching name selects the amount, for example "200bizcards.18usd" at
        // index 1 gives 200 credits.
        for (int i = 0; i < sku_curr_count; i++) {
            if (sku.equalsIgnoreCase(ssspp[i])) {
                saveBoughtToShPref(values[i]);

                // Failures in this block are only logged, and the method still returns true
                // because the purchase is already saved.
                if (skuDetails != null) {
                    try {
                        Log.d(LOG_TAG, String.format("(skuDetails  %s", skuDetails.toString()));
                        new BigDecimal(skuDetails.getPriceAmountMicros() / 1000000);
                        FirebaseAnalytics.getInstance(context);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, String.format("Bought Answers (%s) error = %s", skuDetails.toString(), e.getMessage()));
                    }
                }

                return true;
            }
        }
        return false;
    }

    //``````````````` SYNCHRONIZATION
    private Dataset ourDataset;
    /**
     * One callback instance, created on the first doSync, serves every pass of every sync.
     */
    private Dataset.SyncCallback syncCallback;
    /**
     * The first character selects the phase: "1" reads and prepares, "2" confirms a write. In "2"
     * passes the remaining letters name which local sources to clear. Retries and conflict re-runs
     * repeat this exact op.
     */
    private String lastSyncOp = "";
    private GoogleHelper.GoogleHelperCallbackListener ghCallbackListener = null;

    /**
     * isSyncSucc is called once per finished sync from viewResult; nothing in this class calls
     * needResync.
     */
    public interface GetResultSyncListener {
        void isSyncSucc(boolean isSyncSucc);

        void needResync();

    }

    /**
     * Both are set by sync(). ctx is cast to Activity for every runOnUiThread call, so it must be
     * an Activity.
     */
    private GetResultSyncListener toActivity = null;
    private Context ctx = null;
    /**
     * True from the first doSync until viewResult runs; while it is set, sync() refuses to start
     * another run.
     */
    private boolean inProcceed=false;

    /**
     * Stores op so the callbacks can retry it or read its phase, then hands it to GoogleHelper
     * with the shared callback and listener.
     */
    public void doSync(final String op) {
        Log.i(LOG_TAG, "doSync op = " + op);
        inProcceed = true;

        lastSyncOp = op;
        if (syncCallback == null)
            syncCallback = new SyncCallBack();

        GoogleHelper.getInstance().doSync(op, syncCallback, ghCallbackListener);

    }

    /**
     * Posts the next op to the UI thread of ctx, so the follow-up pass starts from the main thread
     * and not from inside the dataset callback that triggered it.
     */
    private void launchNextTask(final String task) {
        final String tskk = task;
        Log.i(LOG_TAG, "launchNextTask task: " + tskk);
        (((Activity) ctx)).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doSync(tskk);
            }
        });
    }

    //`````````````` AMAZON

    public void anazonTransferPurchaseFile() {
        Log.d(LOG_TAG, "anazonTransferPurchaseFile", 1);


        String shortFileName = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("purchase_file_name", "");
        String purchaseData = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("purchase_file_data", "");

        if (TextUtils.isEmpty(shortFileName) || TextUtils.isEmpty(purchaseData)) {
            Log.e(LOG_TAG, "anazonTransferPurchaseFile shortFileName = " + shortFileName, 1);
            Log.e(LOG_TAG, "anazonTransferPurchaseFile purchaseData = " + purchaseData, 1);
            clearShPrefPurchaseFile();
            return;
        } else {

            // создание файла
            String fullPath = Utils.createDirectoriesIfNeeded() + "/" + shortFileName;

            File fileWrite = null;
            FileWriter fileWriter;
            try {
                fileWrite = new File(fullPath);
                // Deleting first means the file holds exactly purchaseData, even though the writer
                // opens it in append mode.
                if (fileWrite.exists()) {
                    fileWrite.delete();
                }

                fileWrite.createNewFile();
                // write
                fileWriter = new FileWriter(fileWrite, true);
                fileWriter.write(purchaseData);

                fileWriter.flush();
                fileWriter.close();

            } catch (IOException e) {
                Log.e(LOG_TAG, "anazonTransferPurchaseFile error cr file " + e.getMessage());
                return;
            }

            // upload
            String object = String.format("%s %s", Constants.BUCKET_SUB_DIR_PURCHASE, fileWrite.getAbsolutePath());
            Log.d(LOG_TAG, "file transfer = " + object, 1);

            try {
                if (uploadAmazonListener == null)
                    uploadAmazonListener = new UploadAmazonListener();

                GoogleHelper.getInstance().doTransfer(object, uploadAmazonListener, null);
                // Application logs are sent alongside each purchase upload attempt.
                Log.sendLogsToAmazon(BaseBusinessCardReaderApplication.getAppContext(), "p");
                Log.d(LOG_TAG, "startAmazonTransfer beg succ!");
            } catch (Exception e) {
                Log.e(LOG_TAG, "startAmazonTransfer error " + e.getMessage());
                return;
            }

        }
    }



    //`````````````` COGNITO SYNC


    private class SyncCallBack implements Dataset.SyncCallback {


        @Override
        public void onFailure(final DataStorageException dse) {
            Log.e(LOG_TAG, "Synch onFailure " + dse.getMessage());
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    failedSyncAtempt++;
                    if (failedSyncAtempt==2)
                        GoogleHelper.getInstance().setExpirationToken(0);

                    if (failedSyncAtempt>3){
                        viewResult(String.format("Failure (attempts = %d)",failedSyncAtempt-1), GoogleHelper.statusOperation.ERROR);
                    }else
                        doSync(lastSyncOp);
                }
            });


        }

        @Override
        public boolean onConflict(Dataset dataset, List<SyncConflict> list) {
            Log.e(LOG_TAG, "Synch onConflict");

            final Dataset dt = dataset;
            final List<SyncConflict> lst = list;
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<Record> resolved = new ArrayList<Record>();
                    for (SyncConflict conflict : lst) {
                        // Take the remote version.
                        Log.d(LOG_TAG, String.format("remote: %s; local: %s", conflict.getRemoteRecord(), conflict.getLocalRecord()));
                        resolved.add(conflict.resolveWithRemoteRecord());
                    }
                    dt.resolve(resolved);
                    launchNextTask(lastSyncOp);
                }
            });

            return true;
        }

        @Override
        public boolean onDatasetDeleted(Dataset dataset, String s) {
            Log.e(LOG_TAG, "Synch onDatasetDeleted");
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewResult("DatasetDeleted", GoogleHelper.statusOperation.ERROR);
                }
            });
            return true;
        }

        @Override
        public boolean onDatasetsMerged(Dataset dataset, final List<String> list) {
            Log.e(LOG_TAG, "onDatasetsMerged");

            CognitoSyncManager client = AmazonUtil.getSyncManag(context);
            ourDataset = client.openOrCreateDataset(Crm.getTypeCrmFromSet(context));

            for (final String str : list) {
                Log.e(LOG_TAG, "Merge syncing merged: " + str);
                Dataset remoteDataset = client.openOrCreateDataset(str);
                remoteDataset.synchronize(new Dataset.SyncCallback() {
                    @Override
                    public void onSuccess(Dataset dataset, List<Record> newRecords) {
                        Log.e(LOG_TAG, "Merge joining records");

                        // Write records from the merged dataset to your dataset.
                        ourDataset.putAll(dataset.getAll());

                        // Delete the merged dataset.

                        Log.e(LOG_TAG, "Merge deleting merged: " + str);
                        dataset.delete();

                        dataset.synchronize(new Dataset.SyncCallback() {
                            @Override
                            public void onSuccess(Dataset dataset, List<Record> newRecords) {
                                Log.e(LOG_TAG, "Merged dataset deleted");
                                launchNextTask(lastSyncOp);
                            }

                            @Override
                            public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                                Log.e(LOG_TAG, "Merge Unhandled onConflict 1");
                                return false;
                            }

                            @Override
                            public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                                Log.e(LOG_TAG, "Merge Unhandled onDatasetDeleted 1");
                                return false;
                            }

                            @Override
                            public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                                Log.e(LOG_TAG, "Merge Unhandled onDatasetMerged 1");
                                return false;
                            }

                            @Override
                            public void onFailure(DataStorageException dse) {
                                dse.printStackTrace();
                                Log.e(LOG_TAG, "Merge Exception 1");
                            }
                        });
                    }

                    @Override
                    public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                        Log.e(LOG_TAG, "Merge Unhandled onConflict");
                        return false;
                    }

                    @Override
                    public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                        Log.e(LOG_TAG, "Merge Unhandled onDatasetDeleted");
                        return false;
                    }

                    @Override
                    public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                        Log.e(LOG_TAG, "Merge Unhandled onDatasetMerged");
                        return false;
                    }

                    @Override
                    public void onFailure(DataStorageException dse) {

                        dse.printStackTrace();
                        Log.e(LOG_TAG, "Merge Exception");
                    }
                });
            }
            return true;
        }

        @Override
        public void onSuccess(Dataset dataset, List<Record> list) {
            Log.d(LOG_TAG, "Synch onSuccess " + lastSyncOp);
            failedSyncAtempt=0;

            // BILLING
            String PRECALC_OP="";
            int countt = 0;
            int used = 0;
            // Billing type
            String billingg = dataset.get("type_billing");
            Log.d(LOG_TAG, "Synch onSuccess billing = " +billingg);

            // Any value other than "1", including a missing one, becomes "0", and CrmData is
            // updated only when the type changes.
            billingg = "1".equalsIgnoreCase(billingg) ? "1" : "0";
            if (!billingg.equalsIgnoreCase(CrmData.getBillingType())) {
                CrmData.setBillingType(billingg);
            }

            // An unparsable total falls back to the last synced total, or 0 if none, and flags a
            // write-back. For example "abc" with totalCount 40 gives 40.
            String countSTR = dataset.get("total");
            if (!TextUtils.isEmpty(countSTR)) {
                try {
                    countt = Integer.parseInt(countSTR);
                    Log.d(LOG_TAG, "Synch onSuccess count = " +countt);

                } catch (Exception e) {
                    Log.e(LOG_TAG, "Synch onSuccess error unkn data count = " + countSTR);
                    countt=totalCount>=0?totalCount:0;

                    isNeedChangeCount = true;
                }

                // The used count is read only when a total exists. A missing or bad value reuses
                // usedCount, or 0, and forces a write-back.
                countSTR = dataset.get("used");
                if (!TextUtils.isEmpty(countSTR)) {
                    try {
                        used = Integer.parseInt(countSTR);
                        Log.d(LOG_TAG, "Synch onSuccess used = " +used);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Synch onSuccess error unkn data used = " + countSTR);
                        used=usedCount>=0?usedCount:0;

                        isNeedChangeCount = true;
                    }
                } else {
                    used=usedCount>=0?usedCount:0;
                    isNeedChangeCount = true;
                }
            } else {
                // With no total in the dataset there are three cases. Legacy counters are
                // migrated. A new user gets 10 credits with 0 used. Any other account gets 31 and
                // 31, which leaves a balance of zero. 'F' makes the confirming pass zero the
                // legacy counters.
                Log.d(LOG_TAG, "Synch onSuccess first launch");


                if (context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains("recognizeIterationTotal")) {
                    //old user without cognito

                    Log.i(LOG_TAG, "Synch onSuccess old user without cognito");
                    countt = (int) context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getLong("recognizeIterationTotal", 0);
                    used = (int) context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getLong("recognizeIterationCount", 0);
                    GoogleHelper.getInstance().tmpTypeUser = "active";

                } else {
                    // free recognitions for new user
                    if (GoogleHelper.getInstance().isNewUser) {
                        Log.d(LOG_TAG, "Synch onSuccess new user (present free recgn)");
                        GoogleHelper.getInstance().tmpTypeUser = "new";
                        countt = 10;
                        used = 0;

                    } else {
                        Log.d(LOG_TAG, "Synch onSuccess ch acc to sync");
                        countt = 31;
                        used = 31;

                    }
                }
                isNeedChangeCount = true;
                PRECALC_OP += "F";
            }

            // lastSyncOp must be at least one character long, or substring throws.
            String OP = lastSyncOp.substring(0, 1);

            if (OP.equalsIgnoreCase("1")) {

                // A purchase log left over from an earlier failed upload is retried on every "1"
                // pass.
                if (!TextUtils.isEmpty(context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("purchase_file_name", ""))) {
                    anazonTransferPurchaseFile();
                }

                // The pending amounts are left on GoogleHelper for use when the "2" pass writes
                // the dataset.
                GoogleHelper.getInstance().tmpBuyCount = Billing.getBuyCount();


                // add totalBuy
                if (GoogleHelper.getInstance().tmpBuyCount > 0) {
                    Log.d(LOG_TAG, "Synch onSuccess  tmpBuyCount " + GoogleHelper.getInstance().tmpBuyCount);
                    String suuML = dataset.get("total_buy");
                    if (TextUtils.isEmpty(suuML)) {
                        GoogleHelper.getInstance().tmpAllBuyCount = 0;
                    } else {
                        try {
                            GoogleHelper.getInstance().tmpAllBuyCount = Integer.parseInt(suuML);
                        } catch (Exception e) {
                            GoogleHelper.getInstance().tmpAllBuyCount = 0;
                            Log.e(LOG_TAG, "Synch onSuccess PREF_DS_TOTAL_BUY = " + suuML);
                        }
                    }

                    PRECALC_OP += "B";
                }


                // add totalBuy corp
                final int cc = getBuyCorpCount();
                if (cc > 0) {
                    int done = Crm.getIntPrefsByKey(context, "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase());
                    if (done == 1) {
                        GoogleHelper.getInstance().tmpBuyCorpCount = getBuyCorpCount();

                        if (GoogleHelper.getInstance().tmpBuyCorpCount > 0) {
                            Log.d(LOG_TAG, "Synch onSuccess  tmpBuyCorpCount " + GoogleHelper.getInstance().tmpBuyCorpCount);
                            String suuML = dataset.get("total_buy_corp");
                            if (TextUtils.isEmpty(suuML)) {
                                GoogleHelper.getInstance().tmpAllBuyCorpCount = 0;
                            } else {
                                try {
                                    GoogleHelper.getInstance().tmpAllBuyCorpCount = Integer.parseInt(suuML);
                                } catch (Exception e) {
                                    GoogleHelper.getInstance().tmpAllBuyCorpCount = 0;
                                    Log.e(LOG_TAG, "Synch onSuccess PREF_DS_TOTAL_BUY_CORP = " + suuML);
                                }
                            }

                            // zero total corp
                            PRECALC_OP += "O";
                        }
                    }
                }

                final int changeCount = getChangeCount();
                if (changeCount != 0) {
                    PRECALC_OP += "C";
                }

                // add IncRgnFromSP
                final int getIncRcgnFromShP = getIncRcgnFromShPref();
                if (getIncRcgnFromShP > 0) {
                    PRECALC_OP += "R";
                }

                // A forced write-back with nothing pending uses 'C', which adds the current change
                // count, possibly 0, and still makes the corrected values get written.
                if (isNeedChangeCount && TextUtils.isEmpty(PRECALC_OP)) {
                    PRECALC_OP += "C";
                }

                // For example, total 50 and used 20 with op letters "BCR", 100 bought, 1 added
                // credit and 3 pending recognitions give total 151 and used 23. 'F' and 'O' leave
                // both numbers unchanged.
                if (!TextUtils.isEmpty(PRECALC_OP)) {
                    for (char fff : PRECALC_OP.toCharArray()) {
                        switch (fff) {
                            case 'B':
                                countt += GoogleHelper.getInstance().tmpBuyCount;
                                break;
                            case 'C':
                                countt += changeCount;
                                break;
                            case 'R':
                                used += getIncRcgnFromShP;
                                break;
                        }
                    }

                }

                // Launch task for change count/recognitions
                if (!TextUtils.isEmpty(PRECALC_OP)) {
                    GoogleHelper.getInstance().prepareChCountRecgn(countt, used);

                    launchNextTask("2" + PRECALC_OP);
                    return;
                }
            }

            // clear the data whose changes were applied

            if (OP.equalsIgnoreCase("2")) {
                for (char fff : lastSyncOp.substring(1, lastSyncOp.length()).toCharArray()) {

                    switch (fff) {
                        case 'O':
                            clearDataOnBuy(true);
                            break;
                        case 'B':
                            clearDataOnBuy(false);
                            break;
                        case 'C':
                            clearDataOnChangeCount();
                            break;
                        case 'R':
                            zeroIncRcgnToShPref();
                            break;
                        case 'F':
                            clearDataOnShPref();
                            break;
                    }
                }
            }
            final int resultCount = countt;
            final int resultUsed = used;
            (((Activity) ctx)).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    totalCount = resultCount;
                    usedCount = resultUsed;
                    GlobalVariables.lastTimeSyncSucc = Calendar.getInstance().getTimeInMillis();
                    viewResult("succ", GoogleHelper.statusOperation.OK);
                }
            });
        }

    }

    /**
     * Final step of every sync, successful or not. A failure toast is shown only if the recognize
     * button was pressed within the last 10 seconds. inProcceed is cleared, and any exception from
     * the listener, such as when it is null, is logged.
     */
    public void viewResult(String str, GoogleHelper.statusOperation statusOp) {
        Log.i(LOG_TAG, String.format("viewResult  res = %s   status = %s", str, statusOp));

        if (statusOp != GoogleHelper.statusOperation.OK) {
            long tm =  Crm.getLongPrefsByKey(context, "tm_last_rcgn_click");

            if (Calendar.getInstance().getTimeInMillis()-10000<tm){
                Toast.makeText((Activity) ctx, str, Toast.LENGTH_LONG).show();
            }

        }

        inProcceed=false;
        try {
            toActivity.isSyncSucc(statusOp == GoogleHelper.statusOperation.OK);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("Return value  Error = %s", e.getMessage()));
        }
    }


    //`````````````` CHECKUP

    public  boolean chechRateRecognizeIterration(final Activity activity) {

        int countSuccSaved = Crm.getIntPrefsByKey(activity, "countsuccsaved");

        if (countSuccSaved == 3 ||
                (rateLatter && countSuccSaved % 10 == 3)) {

            try {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(context.getString(R.string.billing_rate_title));
                builder.setMessage(context.getString(R.string.billing_rate_msg));

                builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(LOG_TAG, "Rate Business Card - Yes", 5);
                        Utils.RateApp(activity, "");
                        rateLatter = false;
                        Save();
                        rate_it_statistic(activity, "Yes Rate It");
                        dialog.cancel();
                    }
                });

                builder.setNeutralButton(context.getString(R.string.ask_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(LOG_TAG, "Rate Business Card - Ask later", 5);
                        rateLatter = true;
                        Save();
                        rate_it_statistic(activity, "Ask Later Rate It");
                        dialog.cancel();
                    }
                });

                builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(LOG_TAG, "Rate Business Card - No", 5);
                        rateLatter = false;
                        Save();
                        rate_it_statistic(activity, "No Rate It");
                        dialog.cancel();
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        activity.finish();
                    }
                });

                builder.show();
            } catch (Exception e) {
                Log.e(LOG_TAG, "chechRateRecognizeIterration E:" + e.getMessage());
            }
            return false;
        }

        return true;
    }

    /**
     * The context must be a ZeroActivity for its tracker; any other context raises an exception
     * that is silently ignored.
     */
    private void rate_it_statistic(Context context, String value) {
        try {
            Utils.sendStatistic(((ZeroActivity) context).mTracker, "Rate It Ask", value, null, 1);
        } catch (Exception e) {

        }
    }

    /**
     * Баланс и счетчик
     **/

    public long getTotalCount() {

        // Для платников balanse!!!!
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            return extrCredit + totalCount;
        } else {

            // Нет данных
            if (totalCount == -1) {
                return -1;
            }

            // показать общий баланс
            return totalCount + getBuyCount() + getChangeCount();
        }
    }


    /**
     * For billing type "1" the synced used count is returned as is. Otherwise it is -1 before any
     * sync, or the synced count plus recognitions not yet synced, for example 20 + 3 gives 23.
     */
    public long getUsedCount() {

        // Для платников balanse!!!!
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            return usedCount;
        } else {

            // Нет данных
            if (usedCount < 0) {
                return -1;
            }

            return usedCount + getIncRcgnFromShPref();

        }
    }


    public void setCountChangeDifference(int countChangeDifference) {
        this.countChangeDifference = countChangeDifference;
    }

    //~@@@@@@@@@@@@@@@  SYNC
    public boolean sync(Context context, GetResultSyncListener toActivity) {

        if (inProcceed)return false;


        this.ctx = context;
        this.toActivity = toActivity;
        doSync("1S");
        return true;
    }



    /**
     * Counts one used recognition locally; getUsedCount reflects it at once, and the next "1" sync
     * adds it to the dataset through 'R'.
     */
    public void increaseRecognizeIterration() {
        saveIncRcgnToShPref();
    }

    /**
     * Returns true in debug mode, when credits remain, or when the total is negative, meaning
     * unknown. Otherwise it shows a dialog and returns false. Totals up to 15 offer a one-credit
     * extension, except when the total is 0. Larger totals only offer purchase.
     */
    public boolean isCanRecognize(final Context context) {

        if (Utils.isDebugMode(context)) {
            return true;
        }


        final long getTotalCount = getTotalCount();
        final long getUsedCount = getUsedCount();

        // Having credit left clears any over-limit extension granted earlier.
        if (getUsedCount < getTotalCount) {
            extrCredit = 0;
            return true;
        }

        if (getTotalCount < 0) {    //Крит ошибка
            return true;
        }

        Log.d(LOG_TAG, String.format("isCR (%d) = (%d)", getUsedCount(), getTotalCount), 5);


        // no recognitions

        // only add one recognition
        if (getTotalCount <= 15) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(this.context.getString(R.string.app_name));

            String strSpecial = "", addTextButton = "";
            // add one iteration
            if (getTotalCount == 15) {
                strSpecial = String.format(this.context.getString(R.string.billing_add_last_recognition_msg), 10, 15);
                addTextButton = this.context.getString(R.string.billing_add_last_recognition_btn);

            } else {
                strSpecial = String.format(this.context.getString(R.string.billing_add_one_recognition_msg), 10);
                addTextButton = this.context.getString(R.string.billing_add_one_recognition_btn);

                if (getTotalCount == 0) {
                    addTextButton = "";
                    strSpecial = this.context.getResources().getString(R.string.billing_next_bye_credits_used_msg);
                }
            }

            builder.setMessage(strSpecial);

            builder.setPositiveButton(this.context.getString(R.string.billing_buy_plan_btn), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent =
                            new Intent(context, BillingActivity.class);
                    context.startActivity(intent);
                }
            });

            if (!TextUtils.isEmpty(addTextButton)) {
                builder.setNeutralButton(addTextButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The credit raises getTotalCount immediately through the change
                        // difference, and lastTimeSyncSucc is reset to 0. extrCredit is computed
                        // from the counts captured when the dialog opened: used 12 and total 12
                        // give 1.
                        countChangeDifference++;
                        GlobalVariables.lastTimeSyncSucc = 0;
                        try {
                            Toast.makeText(context, context.getString(R.string.add_one_recogn), Toast.LENGTH_SHORT).show();
                            extrCredit = (int) (getUsedCount - getTotalCount) + 1;

                        } catch (Exception e) {
                            Log.e(LOG_TAG, "isCanRecognize; E: " + e.getMessage());
                        }
                    }
                });
            }

            builder.setNegativeButton(this.context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();

            return false;
        }


        // blocked
        if (getTotalCount > 15) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(this.context.getString(R.string.app_name));
            // The message uses the synced usedCount field, not getUsedCount, and is replaced by
            // the next-buy text when the current total exceeds 30.
            String strMsg = String.format(this.context.getResources().getString(R.string.billing_recognition_credits_used_msg), 10, usedCount);
            strMsg = getTotalCount() > 30 ? this.context.getResources().getString(R.string.billing_next_bye_credits_used_msg) : strMsg;
            builder.setMessage(strMsg);

            builder.setPositiveButton(this.context.getString(R.string.billing_buy_plan_btn), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent =
                            new Intent(context, BillingActivity.class);
                    context.startActivity(intent);
                }
            });

            builder.setNegativeButton(this.context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();

        }


        return false;
    }

    /**
     * Tracks the purchase log upload. Only COMPLETED clears the pending entries and deletes the
     * local file. Errors are logged, which leaves the entries in place, so the next "1" sync
     * uploads them again.
     */
    private class UploadAmazonListener implements TransferListener {

        @Override
        public void onError(int id, Exception e) {
            Log.e(LOG_TAG, "Error during upload purchase: " + id + " " + e.getMessage(), 1);
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            Log.d(LOG_TAG, "onProgressChanged upload (bytesCurrent) purchase: " + bytesCurrent + " (bytesTotal): " + bytesTotal, 1);
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            Log.d(LOG_TAG, String.format("onStateChanged purchase %s", state), 1);

            switch (state) {
                case COMPLETED:

                    // remove prefs
                    final String shortFileName = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("purchase_file_name", "");
                    // The name is read before clearing, because after this call the entries are
                    // empty and the file could no longer be found.
                    clearShPrefPurchaseFile();

                    try {

                        //удаление файла
                        if (TextUtils.isEmpty(shortFileName)) {
                            Log.e(LOG_TAG, "anazonTransferPurchaseFile res=SUCC but shortFileName = " + shortFileName, 1);
                            return;
                        }


                        String fullPath = Utils.createDirectoriesIfNeeded() + "/" + shortFileName;

                        File fileTo = new File(fullPath);
                        if (fileTo.exists()) {
                            fileTo.delete();
                        }


                    } catch (Exception e) {
                        Log.e(LOG_TAG, "anazonTransferPurchaseFile res=SUCC Error = " + e.getMessage(), 1);
                        return;
                    }


                    break;
                default:
                    break;
            }
        }
    }

}
