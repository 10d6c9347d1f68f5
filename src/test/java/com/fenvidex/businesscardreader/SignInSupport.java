/*
 * Fixtures and helpers for the sign-in tests, acting out the user, the browser and the sign-in
 * service. Before each test an Application comes from AppTestSupport.newProcess and a new
 * StandInServer is started through AppTestSupport.startServer. After the test the server is
 * stopped, so no sessions or grants carry over to the next test. addConnection and openConnection
 * drive MultiLogActivity and return the Intent it started, and the test builds the next screen
 * from that Intent. signIn, browse and tokenValid follow a sign-in through its redirect, the app's
 * WebViewClient and the gateway's /login, all reached through R.string.gateway_url.
 */
package com.fenvidex.businesscardreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** Base of the sign-in tests: a new app process with the stand-in server; the user's, browser's and sign-in service's part. */
abstract class SignInSupport {

    Application app;
    StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.newProcess();
        server = AppTestSupport.startServer(new StandInServer());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Adds a connection to crmName on the connections screen; returns the intent of the form it opens. */
    static Intent addConnection(String crmName) {
        MultiLogActivity list = Robolectric.buildActivity(MultiLogActivity.class).setup().get();
        ViewGroup root = (ViewGroup) list.findViewById(R.id.multiLogList).getParent();
        // The Add control is taken to be the last child of the list's parent, so a view placed
        // after the list in the layout would be clicked instead.
        root.getChildAt(root.getChildCount() - 1).performClick(); // Add
        AlertDialog pick = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter crms = pick.getListView().getAdapter();
        // Every item equal to crmName is clicked. With no match nothing is chosen, and the
        // positive button is still pressed.
        for (int i = 0; i < crms.getCount(); i++) {
            if (crmName.equals(crms.getItem(i))) shadowOf(pick).clickOnItem(i);
        }
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        return shadowOf(list).getNextStartedActivity();
    }

    /** Opens the first connection of the connections screen; returns the intent of its settings. */
    static Intent openConnection() {
        MultiLogActivity list = Robolectric.buildActivity(MultiLogActivity.class).setup().get();
        // Needs at least one saved connection, since the item at position 0 is clicked.
        shadowOf((ListView) list.findViewById(R.id.multiLogList)).performItemClick(0);
        return shadowOf(list).getNextStartedActivity();
    }

    /** Signs in on the sign-in stand-in's page at url (a gateway path or a full URL); returns the redirect (Location). */
    static String signIn(String url) throws Exception {
        // A path such as "oauth/authorize?crm=x&redirect_uri=y" is appended to gateway_url, which
        // ends in a slash, so the path must not start with one.
        if (!url.startsWith("http")) url = RuntimeEnvironment.getApplication().getString(R.string.gateway_url) + url;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header come back to the caller.
        // The server's 400 for a missing crm or redirect_uri becomes the AssertionError.
        c.setInstanceFollowRedirects(false);
        try {
            if (c.getResponseCode() != 302) throw new AssertionError("sign-in page answered " + c.getResponseCode());
            return c.getHeaderField("Location");
        } finally {
            c.disconnect();
        }
    }

    /** The browser goes to url in webView; true when the app took the URL over. */
    static boolean browse(WebView webView, String url) {
        // Only the WebViewClient's decision is asked for and nothing is loaded, so a client must
        // already have been set on webView.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** Whether the gateway still honours a token it issued (a login with it succeeds). */
    static boolean tokenValid(String crm, String token) {
        try {
            String gateway = RuntimeEnvironment.getApplication().getString(R.string.gateway_url);
            HttpURLConnection c = (HttpURLConnection) new URL(gateway + "login").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            // Only crm and refresh_token are sent, so apart from an account with an empty user and
            // password, login passes on the token alone. It gives true while a grant for crm holds
            // the token and false once /revoke has removed it.
            c.getOutputStream().write(new JSONObject().put("crm", crm).put("refresh_token", token)
                    .toString().getBytes(StandardCharsets.UTF_8));
            try {
                return c.getResponseCode() == 200;
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
