/*
 * Sends one query to every registered data provider and merges their answers into a single JSON
 * result for one caller. launchFindData runs each provider with its list index as id and the
 * internal callback, and each onResult, onDontFind or onError ends in processingItemFinish, which
 * lowers the pending count. Results are merged one at a time under the object lock, with canExe as
 * a gate and DelayThead retrying a blocked result. When the count drops below one, the caller gets
 * onResult with the merged JSON if any listed property arrived, otherwise onDontFind, both with id
 * 0.
 */
package com.fenvidex.dataenrichment;

import android.content.Context;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataEnrichment  {
    private final static String TAG = "DataEnrichment";

    private ArrayList<DataProvider> arrDataProvider = null;
    private Context context = null;
    /**
     * Providers launched but not yet reported; it reaches zero only after every counted provider
     * has called back once.
     */
    private int cntLaunchProviders = 0;
    private JSONObject joResult;
    private IDataEnrichmentResult iDataEnrichmentResult;
    private IDataEnrichmentResult iParentDataEnrichmentResult;
    /**
     * Gate for merging: false while a result is being merged and set back to true by
     * processingItemFinish; a result arriving while it is false goes to a DelayThead.
     */
    private boolean canExe = true;
    /**
     * Set once any provider returns at least one listed property as an array; it chooses onResult
     * over onDontFind.
     */
    private boolean isFound = false;

    public DataEnrichment(Context context) {
        this.context = context;
        arrDataProvider = new ArrayList<DataProvider>();
       // Internal callback given to every provider; all three paths count the provider as done,
       // and only onResult merges data first.
       iDataEnrichmentResult = new IDataEnrichmentResult() {
           @Override
           public void onDontFind(int idd) {
               Log.e(TAG, String.format("onDontFind id - %d", idd));
               processingItemFinish();
           }

           @Override
           public void onError(int idd, String strError) {
               Log.e(TAG, String.format("onError id - %d  Error - %s", idd,  strError));
               processingItemFinish();
           }

           @Override
           public void onResult(int idd, String strResult) {
               Log.d(TAG, String.format("onResult id - %d  Ok", idd));
               processingItemResult(idd, strResult);
           }
       };

    }
    private synchronized void processingItemFinish() {
        cntLaunchProviders--;
        // Example: three providers give a count of 3; the third report brings it to 0 and triggers
        // the report to the caller.
        if (cntLaunchProviders < 1 && iParentDataEnrichmentResult != null) {
            if (isFound)
                iParentDataEnrichmentResult.onResult(0, joResult.toString());
            else
                iParentDataEnrichmentResult.onDontFind(0);
        }
        canExe = true;
    }

    private synchronized void processingItemResult(int idd,  String strResult) {
        Log.d(TAG, "processingItemResult " + idd + "  " + canExe);
        synchronized (this) {
            if (!canExe) {
                Log.e(TAG, "processingItemResult DENY " + idd);
                // The deferred result is retried after 100 ms and is not counted as finished here,
                // so the count holds until it is merged.
                new DelayThead(context, idd, strResult).start();
                return;
            }
        }
        canExe = false;
        // An empty answer still finishes the provider, without setting isFound.
        if (TextUtils.isEmpty(strResult)) {
            processingItemFinish();
            return;
        }
        try {
            JSONObject jo = new JSONObject(strResult);
            // Only these keys are merged, and only when their value is a JSON array; e.g.
            // {"emails":["a"],"age":"30"} adds emails and ignores age.
            String[] protectedProperty = {"firstname", "lastname", "city", "state", "country", "title",
                    "company", "postalCode", "street",
                    "facebook", "twitter", "linkedin", "skype",
                    "emails", "phones", "webs", "about_company"};
            for (int i = 0; i < protectedProperty.length; i++) {
                JSONArray jaProperty = jo.optJSONArray(protectedProperty[i]);
                if (jaProperty == null)
                    continue;
                isFound = true;
                JSONArray newJaProperty;
                JSONArray oldJaProperty = joResult.optJSONArray(protectedProperty[i]);
                if (oldJaProperty != null) {
                    // merge the new values into the already collected array
                    DataProvider.addNewJSONArrayToJSONArray(oldJaProperty, jaProperty);
                    newJaProperty = oldJaProperty;
                } else {
                    newJaProperty = jaProperty;
                }
                joResult.put(protectedProperty[i], newJaProperty);
            }
        } catch (Exception e) {
            // A malformed answer is logged, and the provider still counts as finished below, so
            // the caller is still answered.
            Log.e(TAG, "processingItemResult E: " + e.getMessage());
        }
        processingItemFinish();
    }

    public boolean addProvider(String name, String server)
    {
        // A rejected provider is not added, so it takes no index and is never run; the return
        // value tells whether it was added.
        if (DataProvider.isValidProvider(context, name, server)) {
            arrDataProvider.add(new DataProvider(context, name, server));
            Log.d(TAG, String.format("addProvider %s - SUCC", name));
            return true;
        } else {
            Log.e(TAG, String.format("addProvider %s  Error", name));
            return false;
        }
    }

    /**
     * Resets the merged result, the found flag and the counter. Each provider receives its list index as its id.
     */
    public synchronized void launchFindData( String strParamJO,  IDataEnrichmentResult IParentDataEnrichmentResult) {
        iParentDataEnrichmentResult = IParentDataEnrichmentResult;
        joResult = new JSONObject();
        cntLaunchProviders = 0;
        isFound = false;
        for (int i = 0; i < arrDataProvider.size(); i++) {
            try {
                // The count is incremented before run, so a provider that calls back synchronously
                // cannot drop the count to zero early. A provider that throws is uncounted again.
                // One that calls back on its own thread waits for this lock until all are counted.
                cntLaunchProviders++;
                arrDataProvider.get(i).run(i, strParamJO, iDataEnrichmentResult);
            } catch (Exception e) {
                Log.e(TAG, String.format( "launchFindData E: " +  e.getMessage()));
                cntLaunchProviders--;
            }
        }
        // With no providers, or every run throwing, no callback will come; finishing directly
        // drops the count to -1, still below one, so the caller gets onDontFind(0).
        if (cntLaunchProviders == 0)
            processingItemFinish();
    }

    /**
     * Sends a fixed sample query with keys phone and company to every provider through the
     * internal callback, without resetting the merged result or the parent callback, and swallows
     * any exception.
     */
    public void test() {
        try {
            JSONArray phone = new JSONArray();
            JSONArray email = new JSONArray();
            email.put("person@example.com");
            phone.put("+15550100000");
            JSONArray twitter = new JSONArray();
            twitter.put("sample_user");
            JSONArray webs = new JSONArray();
            webs.put("www.fullcontact.com/developer");
            webs.put("company.example");

            JSONObject jo = new JSONObject();
            jo.put("phone", phone);
            jo.put("company", webs);

            Log.d(TAG, "test jo = " + jo.toString(), 5);
            int cntLaunch = arrDataProvider.size();
            for (int i = 0; i < arrDataProvider.size(); i++) {
                arrDataProvider.get(i).run(i, jo.toString(), iDataEnrichmentResult);
                cntLaunchProviders++;
            }
        } catch (Exception e)
        {

        }
    }

    public class DelayThead extends Thread implements Runnable {
        private int idd;
        private String strResult;
        private Context context;
        DelayThead(Context acontext, int idd,  String strResult) {
            Log.d(TAG, String.format("DelayThead idd = %d;", idd));
            this.idd = idd;
            this.strResult = strResult;
            this.context = acontext;
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, String.format("DelayThead start idd = %d;", idd));
                // Waits 100 ms before retrying; an interrupted sleep is logged and the retry still
                // happens, and it may be deferred again.
                Thread.sleep(100);
            } catch (Exception e) {
                Log.e(TAG, String.format("DelayThead idd = %d; E0 - %s", idd, e.getMessage()));
            }
            processingItemResult(idd, strResult);
        }
    }
}
