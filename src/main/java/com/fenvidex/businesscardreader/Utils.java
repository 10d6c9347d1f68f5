/*
 * Static helpers over two preference stores: the "Prefs" file, read directly or through Crm, and
 * the default store, read through PreferenceUtils. Other helpers cover the SQLite crm table,
 * contacts, dialogs, files and HTTP. Most methods stand alone, but a few work together:
 * getHalyavaCount runs procesingPresent before reading the free count, and getEncrStrBought and
 * getDecrStrBought share encodeBought, boughtMask and boughtCheck, so those must change together.
 * The URL helpers build on isUrlValid. Failures mostly become "", false or a default value with a
 * log line; workbooksSelectDBAlterDlg and getDecrStrBought throw instead.
 */
package com.fenvidex.businesscardreader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Helpers shared by the screens, GoogleHelper, Billing and Log.
 */
public class Utils {
    private static final String TAG = "Utils";

    /**
     * The Crm preference file; the three user-setting getters below use the default store instead.
     */
    private static final String PREFS = "Prefs";

    private static final int DOWNLOAD_CONNECT_TIMEOUT_MS = 10000;
    private static final int DOWNLOAD_READ_TIMEOUT_MS = 30000;

    // Encoded bought-credit count: <salt hex><value hex, 8><check hex, 8>.
    private static final String HEX = "0123456789abcdef";
    /**
     * With 8 value and 8 check characters, the shortest encoded value is 4 + 16 = 20 characters.
     */
    private static final int BOUGHT_SALT_MIN = 4;
    private static final int BOUGHT_SALT_DEFAULT = 6;
    private static final int BOUGHT_BODY_LEN = 16;
    private static final String BOUGHT_CHECK_SEED = "bcr.bought";
    private static final SecureRandom RANDOM = new SecureRandom();

    // ----------------------------------------------------------------- app state

    /** Debug build switch (bool resource debug_mode). */
    public static boolean isDebugMode(Context context) {
        return context.getResources().getBoolean(R.bool.debug_mode);
    }

    /** True when the active network is connected. */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether the OCR servers may be asked (settings key "avb_access", on unless turned off). */
    public static boolean isSocketRequestAccess(Context context) {
        // Read from the "Prefs" file; asking the servers stays allowed until the key is stored as
        // false.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("avb_access", true);
    }

    /** The resumed screen of the app, or null when none is resumed. */
    public static ZeroActivity getActivity() {
        return ZeroActivity.getCurrentActivity();
    }

    /** The push notification id of this installation, "" when there is none. */
    public static String getPushNotifId(Context context) {
        return Crm.getPrefsByKey(context, "push_id");
    }

    /** Preview of the card image in the editor (user setting, off by default). */
    public static boolean isShowCardImage(Context context) {
        return PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_show_card_image_key), false);
    }

    /** Upload of the card image to S3 (user setting, off by default). */
    public static boolean willUploadCardImageS3(Context context) {
        return PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_upload_card_image_key), false);
    }

    /** Upload of the voice note to S3 (user setting, off by default). */
    public static boolean willUploadVoiceNoteS3(Context context) {
        return PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_upload_voice_note_key), false);
    }

    // ----------------------------------------------------------------- strings and URLs

    /** An http or https URL that Patterns.WEB_URL accepts, e.g. "http://127.0.0.1:8766". */
    public static boolean isUrlValid(String url) {
        if (TextUtils.isEmpty(url)) return false;
        String u = url.trim();
        // Only the scheme test ignores case; the pattern runs on the trimmed text as written.
        String lower = u.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false;
        return Patterns.WEB_URL.matcher(u).matches();
    }

    /**
     * Adds "https://" to a URL without a scheme and returns it when it is then valid; "" when it
     * cannot be made valid. "acme.capsulecrm.com" gives "https://acme.capsulecrm.com".
     */
    public static String validAndFixURL(String url) {
        if (TextUtils.isEmpty(url)) return "";
        String u = url.trim();
        if (!u.contains("://")) u = "https://" + u;
        return isUrlValid(u) ? u : "";
    }

    /** The string value of key in a JSON object text; "" when missing or not JSON. */
    public static String getRefreshTokenFromJSON(String json, String key) {
        if (TextUtils.isEmpty(json)) return "";
        try {
            // A missing key gives "", a number value comes back as its text, and text that is not
            // a JSON object throws and gives "".
            return new JSONObject(json).optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Replaces one group of the first match. The match is rebuilt from its top-level groups, so
     * text of the match outside the groups (a separator) goes as well:
     * ("127.0.0.1:8766", "([^\\:]+)\\:(\\d+)", 1, "Server 1  port: ") gives "Server 1  port: 8766".
     * Without a match, or with no such group, s comes back unchanged.
     */
    public static String hidePartStr(String s, String regex, int group, String replacement) {
        if (s == null) return "";
        try {
            Matcher m = Pattern.compile(regex).matcher(s);
            // Group numbers start at 1; 0 or a number past groupCount returns s unchanged, as does
            // a bad regex through the catch.
            if (!m.find() || group < 1 || group > m.groupCount()) return s;
            StringBuilder sb = new StringBuilder(s.substring(0, m.start()));
            for (int i = 1; i <= m.groupCount(); i++) {
                if (i == group) {
                    sb.append(replacement);
                } else if (m.group(i) != null) {
                    sb.append(m.group(i));
                }
            }
            sb.append(s.substring(m.end()));
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "hidePartStr E: " + e.getMessage());
            return s;
        }
    }

    /** The first len characters, with "..." when cut and dots is set; null gives "". */
    public static String subStr(String s, int len, boolean dots) {
        if (s == null) return "";
        // A negative len returns s whole; ("abcdef", 3, true) gives "abc...".
        if (len < 0 || s.length() <= len) return s;
        return s.substring(0, len) + (dots ? "..." : "");
    }

    /** Drops trailing non-word characters (any script): "Password:" gives "Password". */
    public static String trimEndingW(String s) {
        if (s == null) return "";
        // (?U) makes \W Unicode-aware, so letters of any script count as word characters and stay.
        return s.replaceAll("(?U)\\W+$", "");
    }

    /** The number in s (spaces around it allowed), or def. */
    public static int strToInt(String s, int def) {
        if (s == null) return def;
        try {
            // " 42 " gives 42, while "4.2" or "" give def.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Shows html in tv with its links clickable. */
    public static void getConvertToHtmlLink(TextView tv, String html) {
        tv.setText(HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The API-key page of a Capsule account: the account address entered by the user (its scheme
     * and host) + "/user/api"; "" when the address is empty or cannot be made valid.
     */
    public static String getExtraPasswordUrlForCapsuleCrm(Context context, String url) {
        String fixed = validAndFixURL(url);
        if (TextUtils.isEmpty(fixed)) return "";
        Uri uri = Uri.parse(fixed);
        if (TextUtils.isEmpty(uri.getScheme()) || TextUtils.isEmpty(uri.getEncodedAuthority())) return "";
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/user/api";
    }

    /** Opens url in the viewer app for it; an empty url does nothing. */
    public static void runUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) return;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "runUrl no viewer for " + url);
        }
    }

    /** Opens the store page of pkg, or of this app when pkg is empty. */
    public static void RateApp(Activity activity, String pkg) {
        String name = TextUtils.isEmpty(pkg) ? activity.getPackageName() : pkg;
        try {
            // The market: scheme needs a store app; without one, only a log line is written.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + name)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "RateApp no store app: " + e.getMessage());
        }
    }

    // ----------------------------------------------------------------- dialogs and messages

    /** Toast with text, in debug mode only. */
    public static void showDebugInfo(Context context, String text) {
        if (isDebugMode(context)) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /** A message dialog with an OK button. */
    public static void ShowInforamtionAlterDialog(Context context, int titleRes, int messageRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleRes);
        builder.setMessage(messageRes);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The privacy-policy dialog. Accept stores "gdprey" = 2, after which the intro no longer shows
     * it. Decline with closeOnDecline leaves the app (the screen ends and the main screen follows),
     * so it is asked again on the next start; without closeOnDecline Decline only closes the dialog.
     */
    public static void showGDPRDlg(final Activity activity, final boolean closeOnDecline) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.gdpr_title);
        builder.setMessage(R.string.gdpr_message);
        // Not cancelable, so back or an outside touch cannot close it without a choice.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.gdpr_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "showGDPRDlg accepted", 3);
                Crm.savePrefsByKey(activity, "gdprey", 2);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.gdpr_decline, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "showGDPRDlg declined", 3);
                dialog.dismiss();
                if (closeOnDecline) {
                    // The flag is set before finish, so whatever handles the closing screen
                    // already sees it.
                    GlobalVariables.needDestroyApk = true;
                    activity.finish();
                }
            }
        });
        builder.show();
    }

    /**
     * Workbooks account with several databases: a single-choice list of them (databasesJson is the
     * gateway's [{"id":1,"name":"Sales"},...]). Choosing one keeps its id for the next login and
     * presses connect again. Throws when the text is not such a list or the list is empty.
     */
    public static void workbooksSelectDBAlterDlg(Activity activity, String databasesJson, final Button connect) throws JSONException {
        JSONArray databases = new JSONArray(databasesJson);
        // An empty list throws here, like text that is not an array, so the caller never gets a
        // dialog with nothing to pick.
        if (databases.length() == 0) throw new JSONException("no databases");
        final int[] ids = new int[databases.length()];
        String[] names = new String[databases.length()];
        for (int i = 0; i < databases.length(); i++) {
            JSONObject db = databases.getJSONObject(i);
            // A missing or non-numeric id throws JSONException; a missing name shows the id
            // instead.
            ids[i] = db.getInt("id");
            names[i] = db.optString("name", "" + ids[i]);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.workbooks_select_db_title);
        builder.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The choice reaches the next login only through this global; performClick then
                // runs the button's own handler again.
                GlobalVariables.workbooksDBId = ids[which];
                Log.d(TAG, "workbooks db " + ids[which], 3);
                dialog.dismiss();
                connect.performClick();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /** Sends one analytics event; a null tracker sends nothing. */
    public static void sendStatistic(Tracker tracker, String category, String action, String label, long value) {
        if (tracker == null) return;
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    /** Uploads the logs tagged part, unless the settings turned error logs off ("log_err_avb"). */
    public static void sendLogError(Context context, String part) {
        // Uploads stay on unless "log_err_avb" is stored as false in the "Prefs" file.
        if (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("log_err_avb", true)) {
            Log.sendLogsToAmazon(context, part);
        }
    }

    // ----------------------------------------------------------------- CRM account

    /**
     * Salesforce connection signed in through OAuth: the sign-in stores the refresh token as the
     * security key and leaves the password empty.
     */
    public static boolean isSalesForceNewAuthorize(Context context) {
        // The type matches ignoring case. A key with no password marks the OAuth sign-in; the
        // older sign-in below needs all three values.
        return "salesforcecrm".equalsIgnoreCase(Crm.getTypeOfCrm(context))
                && !TextUtils.isEmpty(Crm.getCrmSecurityKey(context))
                && TextUtils.isEmpty(Crm.getCrmPassword(context));
    }

    /** Salesforce signed in: through OAuth, or with user name, password and security token. */
    public static boolean isSalesForceLogined(Context context) {
        if (isSalesForceNewAuthorize(context)) return true;
        return !TextUtils.isEmpty(Crm.getCrmUserName(context))
                && !TextUtils.isEmpty(Crm.getCrmPassword(context))
                && !TextUtils.isEmpty(Crm.getCrmSecurityKey(context));
    }

    /** Whether the CRM type signs in through OAuth (its crm row has oauth = 1). */
    public static boolean isOauthAuthorize(Context context, String type) {
        if (TextUtils.isEmpty(type)) return false;
        // Each openDatabase here is paired with closeDatabase in finally, including on an
        // exception.
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        Cursor c = null;
        try {
            // The type matches the tp column ignoring case; no row, or oauth other than 1, gives
            // false.
            c = db.rawQuery("select oauth from crm where tp = ? collate nocase", new String[]{type});
            return c.moveToFirst() && c.getInt(0) == 1;
        } catch (Exception e) {
            Log.e(TAG, "isOauthAuthorize E: " + e.getMessage());
            return false;
        } finally {
            if (c != null) c.close();
            DBManager.getInstance().closeDatabase();
        }
    }

    /**
     * Which credentials the current connection has, one letter each in the order U url, L login,
     * P password, K key, S security key, "-" for a missing one: e.g. "UL-K-".
     */
    public static String getAbreavituraCredentional(Context context) {
        StringBuilder sb = new StringBuilder();
        // A connection with only a URL and a login gives "UL---".
        sb.append(TextUtils.isEmpty(Crm.getCrmUrl(context)) ? "-" : "U");
        sb.append(TextUtils.isEmpty(Crm.getCrmUserName(context)) ? "-" : "L");
        sb.append(TextUtils.isEmpty(Crm.getCrmPassword(context)) ? "-" : "P");
        sb.append(TextUtils.isEmpty(Crm.getCrmKey(context)) ? "-" : "K");
        sb.append(TextUtils.isEmpty(Crm.getCrmSecurityKey(context)) ? "-" : "S");
        return sb.toString();
    }

    /** The device owner's name (the "Me" contact); "" without READ_CONTACTS or without a profile. */
    public static String getOwnerName(Context context) {
        // The permission is checked first, so the query runs only when READ_CONTACTS is granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                    new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null);
            if (c != null && c.moveToFirst()) {
                String name = c.getString(0);
                return name == null ? "" : name.trim();
            }
        } catch (Exception e) {
            Log.e(TAG, "getOwnerName E: " + e.getMessage());
        } finally {
            if (c != null) c.close();
        }
        return "";
    }

    // ----------------------------------------------------------------- bought credits

    /**
     * The stored form of a bought-credit count: a random salt, the count masked with the salt and a
     * check over both, all hex, so equal counts look different and an edited value is detected
     * (getDecrStrBought throws).
     */
    public static String getEncrStrBought(int count) {
        return encodeBought(count, BOUGHT_SALT_DEFAULT);
    }

    /** An encoded count of 0 about len characters long (at least 20). */
    public static String randomEncrypt(int len) {
        // len 30 gives a 14-character salt and 30 characters in all; any len below 20, e.g. 10,
        // still gives a 4-character salt and 20 characters.
        return encodeBought(0, Math.max(BOUGHT_SALT_MIN, len - BOUGHT_BODY_LEN));
    }

    /** The count in a value made by getEncrStrBought/randomEncrypt; throws when malformed or altered. */
    public static int getDecrStrBought(String encoded) {
        // Only lower-case hex of at least 20 characters gets past this; upper case is rejected.
        if (encoded == null || encoded.length() < BOUGHT_SALT_MIN + BOUGHT_BODY_LEN
                || !encoded.matches("[0-9a-f]+")) {
            throw new IllegalArgumentException("malformed bought value");
        }
        int n = encoded.length();
        // The salt is everything but the last 16 characters, so salts of any length decode: 22
        // characters give a 6-character salt, value at 6..13 and check at 14..21.
        String salt = encoded.substring(0, n - BOUGHT_BODY_LEN);
        String value = encoded.substring(n - BOUGHT_BODY_LEN, n - 8);
        String check = encoded.substring(n - 8);
        // The check is recomputed from the salt and value as stored; a change to either no longer
        // matches the last 8 characters.
        if (!check.equals(String.format(Locale.US, "%08x", boughtCheck(salt, value)))) {
            throw new IllegalArgumentException("bought value check failed");
        }
        // The cast comes before the XOR: "fffffffe" parses to 4294967294, which narrows to the int
        // -2, and the XOR with the same mask restores the stored bits.
        int count = (int) Long.parseLong(value, 16) ^ boughtMask(salt);
        // Negative counts encode, but they do not decode; only counts of 0 and up round-trip.
        if (count < 0) throw new IllegalArgumentException("bought value out of range");
        return count;
    }

    private static String encodeBought(int count, int saltLen) {
        StringBuilder salt = new StringBuilder(saltLen);
        for (int i = 0; i < saltLen; i++) {
            salt.append(HEX.charAt(RANDOM.nextInt(HEX.length())));
        }
        // The mask comes from the salt's CRC32, so the same count under a new salt gives a
        // different value; the long mask keeps it at 8 hex digits.
        String value = String.format(Locale.US, "%08x", (count ^ boughtMask(salt.toString())) & 0xffffffffL);
        // The check covers the seed, the salt and the value, so the salt cannot be swapped without
        // the check failing.
        return salt + value + String.format(Locale.US, "%08x", boughtCheck(salt.toString(), value));
    }

    private static int boughtMask(String salt) {
        CRC32 crc = new CRC32();
        crc.update(salt.getBytes(StandardCharsets.US_ASCII));
        return (int) crc.getValue();
    }

    private static long boughtCheck(String salt, String value) {
        CRC32 crc = new CRC32();
        crc.update((BOUGHT_CHECK_SEED + salt + value).getBytes(StandardCharsets.US_ASCII));
        return crc.getValue();
    }

    /** The app's purchase folder (BCR/Purchases in its external files dir), made when missing. */
    public static String createDirectoriesIfNeeded() {
        File dir = new File(BaseBusinessCardReaderApplication.getAppContext().getExternalFilesDir(null), "BCR/Purchases");
        // A failed mkdirs is only logged; the path is returned either way.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "createDirectoriesIfNeeded can't create " + dir.getPath());
        }
        return dir.getPath();
    }

    /** Wipes the local Cognito store (the cloud copy stays). */
    public static void clearCognitoDB(Context context) {
        AmazonUtil.getSyncManag(context).wipeData();
    }

    // ----------------------------------------------------------------- offers from the settings

    /**
     * Daily free recognitions. GoogleHelper keeps the offer in "pref_halyava" as "tHHc" (active,
     * hour of day, count; "t093" = 3 from 09:00) or "f000" (none). Once a day, from that hour on,
     * the free count "halyava_cnt" is set to c. fromSets: called right after the settings stored
     * the offer (getHalyavaCount checks again, so the present also comes when the hour is reached
     * later in the day).
     */
    public static void procesingPresent(Context context, boolean fromSets) {
        String offer = Crm.getPrefsByKey(context, "pref_halyava");
        Log.d(TAG, "procesingPresent " + offer + (fromSets ? " (sets)" : ""), 5);
        // Only an offer starting with 't' and at least 4 characters long counts. "t093" gives hour
        // "09", that is 9, and count "3".
        if (TextUtils.isEmpty(offer) || offer.length() < 4 || offer.charAt(0) != 't') return;
        int hour = strToInt(offer.substring(1, 3), -1);
        int count = strToInt(offer.substring(3), 0);
        // A bad hour or a count of 0 gives nothing; "t12x5" gives hour 12 but count 0.
        if (hour < 0 || count <= 0) return;
        Calendar now = Calendar.getInstance();
        // Before the set hour nothing happens, so a later call on the same day still gives the
        // present.
        if (now.get(Calendar.HOUR_OF_DAY) < hour) return;
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now.getTime());
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The date key limits the present to once per calendar day. The count overwrites
        // halyava_cnt rather than adding to it, so yesterday's leftovers are replaced; fromSets
        // only changes the log line.
        if (today.equals(prefs.getString("halyava_day", ""))) return;
        prefs.edit().putInt("halyava_cnt", count).putString("halyava_day", today).commit();
        Log.d(TAG, "procesingPresent given " + count, 3);
    }

    /** Free recognitions left (today's present is given first when it is due). */
    public static int getHalyavaCount(Context context) {
        // Runs procesingPresent first, so a present that has just become due is in the count
        // returned.
        procesingPresent(context, false);
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("halyava_cnt", 0);
    }

    /** Uses one free recognition. */
    public static void decHalyavaCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int count = prefs.getInt("halyava_cnt", 0);
        // Never drops below 0, even when called with none left.
        prefs.edit().putInt("halyava_cnt", Math.max(0, count - 1)).commit();
    }

    /** Keeps the network offer ("t:VVV:C" active with version and count, "f:000:0" none). */
    public static void procesingNetWorkOffer(Context context, String offer) {
        Crm.savePrefsByKey(context, "network_offer", offer == null ? "" : offer);
    }

    /** Banner from the settings, {"id","ver","url","file"}: downloaded to the app's files dir. */
    public static void procesingReklama(Context context, JSONObject banner) {
        if (banner == null) return;
        String url = banner.optString("url", "");
        String file = banner.optString("file", "");
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(file)) {
            Log.e(TAG, "procesingReklama no url or file: " + banner);
            return;
        }
        GoogleHelper helper = GoogleHelper.getInstance();
        // Without a GoogleHelper instance, nothing is downloaded; a missing "ver" passes -1 and a
        // missing "id" passes "".
        if (helper == null) return;
        helper.downloadBaner(url, context.getFilesDir() + "/" + file, banner.optInt("ver", -1), banner.optString("id", ""));
    }

    // ----------------------------------------------------------------- files

    /** HTTP GET of url into path (replaced only when the download is complete); false on any failure. */
    public static boolean downloadFile(String url, String path) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) return false;
        File target = new File(path);
        // Data goes to "<path>.part" first, so an existing file at path survives any failed
        // download.
        File part = new File(path + ".part");
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(DOWNLOAD_CONNECT_TIMEOUT_MS);
            con.setReadTimeout(DOWNLOAD_READ_TIMEOUT_MS);
            con.setInstanceFollowRedirects(true);
            int code = con.getResponseCode();
            // Any status other than 200 after redirects gives false without touching either file.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "downloadFile HTTP " + code + " " + url, 5);
                return false;
            }
            File dir = target.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // The old file is removed first, so the rename has no existing file in its way.
            if (target.exists() && !target.delete()) {
                throw new IOException("can't replace " + path);
            }
            if (!part.renameTo(target)) {
                throw new IOException("can't write " + path);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "downloadFile " + url + " E: " + e.getMessage(), 5);
            // The partial file is removed on every failure path.
            part.delete();
            return false;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** Writes data (UTF-8) to path, replacing the file; false for empty data or on failure. */
    public static boolean saveTxtDataToFile(Context context, String path, String data) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(data)) return false;
        // false opens the file for overwriting, not appending; empty data returns false before the
        // file is opened.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(path, false), StandardCharsets.UTF_8)) {
            w.write(data);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "saveTxtDataToFile " + path + " E: " + e.getMessage());
            return false;
        }
    }

    /** The text (UTF-8) of a raw resource; "" when it can't be read. */
    public static String getDataFromRawResource(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Bytes are collected first and decoded once, so a multi-byte character split across
            // reads still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "getDataFromRawResource E: " + e.getMessage());
            return "";
        }
    }
}
