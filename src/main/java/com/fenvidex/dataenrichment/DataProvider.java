/*
 * Sends a JSON query for a named provider to a gateway URL and reports the outcome through
 * IDataEnrichmentResult. run starts a new thread for each call; request builds the body, POSTs it
 * with 15-second connect and read timeouts, and maps the reply to exactly one callback.
 * isValidProvider screens the name and URL before use, and addNewJSONArrayToJSONArray merges
 * provider arrays without repeats.
 */
package com.fenvidex.dataenrichment;

import android.content.Context;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One data-enrichment provider reached through the gateway: POST {"provider":name,"query":{...}}
 * as JSON to the server URL, the reply is the provider's JSON object.
 */
public class DataProvider {
    private final static String TAG = "DataProvider";
    private final static int TIMEOUT_MS = 15000;

    private final String name;
    private final String server;

    public DataProvider(Context context, String name, String server) {
        this.name = name;
        this.server = server;
    }

    /**
     * A provider needs a name and an http(s) URL with a host.
     */
    public static boolean isValidProvider(Context context, String name, String server) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(server))
            return false;
        try {
            URL url = new URL(server);
            String protocol = url.getProtocol();
            return ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
                    && !TextUtils.isEmpty(url.getHost());
        } catch (Exception e) {
            Log.e(TAG, String.format("isValidProvider %s - bad server %s", name, server));
            return false;
        }
    }

    /**
     * Asks the provider on a background thread; exactly one callback of result follows, on that
     * thread.
     */
    public void run(final int id, final String queryJson, final IDataEnrichmentResult result) {
        Log.d(TAG, String.format("run %s id - %d", name, id), 5);
        // Each call gets its own unpooled thread, so callbacks arrive off the UI thread and
        // receivers must post to it before touching views.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                request(id, queryJson, result);
            }
        });
        th.start();
    }

    private void request(int id, String queryJson, IDataEnrichmentResult result) {
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("provider", name);
            // queryJson must be the text of a JSON object; anything else throws JSONException
            // here, which the catch below reports through onError.
            body.put("query", new JSONObject(queryJson));
            byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);

            conn = (HttpURLConnection) new URL(server).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Fixed-length mode sends the body unbuffered with Content-Length set to the byte
            // count, which differs from the string length once non-ASCII text is present.
            conn.setFixedLengthStreamingMode(out.length);
            OutputStream os = conn.getOutputStream();
            os.write(out);
            os.close();

            int status = conn.getResponseCode();
            // A 404 means the provider has no match, so it goes to onDontFind instead of onError.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                Log.d(TAG, String.format("request %s id - %d not found (404)", name, id), 5);
                result.onDontFind(id);
                return;
            }
            // For example, a 500 whose body is "upstream down" gives "HTTP 500 upstream down"; a
            // null error stream adds nothing after the code.
            if (status >= 400) {
                String err = readAll(conn.getErrorStream());
                result.onError(id, String.format("HTTP %d %s", status, err));
                return;
            }
            String reply = readAll(conn.getInputStream());
            // A reply that is not a JSON object throws and ends in onError, while an empty object
            // {} counts as no match.
            JSONObject jo = new JSONObject(reply);
            if (jo.length() == 0)
                result.onDontFind(id);
            else
                result.onResult(id, reply);
        } catch (Exception e) {
            Log.e(TAG, String.format("request %s id - %d E: %s", name, id, e.getMessage()));
            result.onError(id, String.valueOf(e.getMessage()));
        } finally {
            // This also runs after the early returns, so every path releases the connection.
            if (conn != null)
                conn.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null)
            return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = in.read(buf)) != -1)
                bos.write(buf, 0, n);
        } finally {
            in.close();
        }
        // Decoding happens only after every byte has been read, so a UTF-8 character split across
        // two 4096-byte reads stays intact.
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Appends the values of add that target does not hold yet (objects and arrays compare by
     * their JSON text).
     */
    public static void addNewJSONArrayToJSONArray(JSONArray target, JSONArray add) {
        for (int i = 0; i < add.length(); i++) {
            Object value = add.opt(i);
            if (value == null)
                continue;
            boolean found = false;
            for (int j = 0; j < target.length() && !found; j++) {
                Object old = target.opt(j);
                // The text comparison matches equal objects built separately, such as two {"a":1}
                // instances. It also makes the number 1 and the string "1" match, since both print
                // as 1.
                found = old != null && (old.equals(value) || old.toString().equals(value.toString()));
            }
            if (!found)
                target.put(value);
        }
    }
}
