/*
 * Tests IntroActivity2CrmSalesForce on its own: the authorize page it loads for sandbox and for
 * production, its recovery from a load error, and how it reads the tokens of a redirect. connect
 * adds a Salesforce connection before each test. open builds the screen with the sand_box extra
 * and returns its LoginWebView, and closed reports whether that screen is finishing. Stored
 * credentials are read back through CrmLogInfo's url, key, secret and psw.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 5, job 1: the Salesforce sign-in screen; then how it reads the tokens of the redirect. */
@RunWith(RobolectricTestRunner.class)
public class SignInSalesForceTest extends SignInSupport {

    @Before
    public void connect() {
        addConnection("Salesforce CRM");
    }

    private WebView open(boolean sandBox) {
        Intent intent = new Intent(app, IntroActivity2CrmSalesForce.class).putExtra("sand_box", sandBox);
        return Robolectric.buildActivity(IntroActivity2CrmSalesForce.class, intent).setup().get()
                .findViewById(R.id.LoginWebView);
    }

    private static boolean closed(WebView web) {
        return ((IntroActivity2CrmSalesForce) web.getContext()).isFinishing();
    }

    @Test
    public void sandboxSignInSavesTheAccountAndCloses() throws Exception {
        WebView web = open(true);
        String success = "https://test.salesforce.com/services/oauth2/success";
        String page = shadowOf(web).getLastLoadedUrl();
        // The sandbox loads test.salesforce.com's authorize page with response_type=token, and the
        // URL ends with the success redirect.
        assertTrue(page, page.startsWith("https://test.salesforce.com/services/oauth2/authorize?response_type=token&"));
        assertTrue(page, page.endsWith("&redirect_uri=" + success));

        String redirect = signIn("oauth/authorize?crm=salesforcecrm&redirect_uri=" + success);
        browse(web, redirect);

        assertEquals(app.getString(R.string.intro_crm_connected_success_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(closed(web));
        Uri tokens = Uri.parse(redirect);
        CrmLogInfo conn = new CrmLogInfo();
        // Through the gateway redirect, url is gateway_url, key is the access token and secret is
        // a JSON object holding the refresh token; psw stays empty.
        assertEquals(app.getString(R.string.gateway_url), conn.url);
        assertEquals(tokens.getQueryParameter("access_token"), conn.key);
        assertEquals(new JSONObject().put("refresh_token", tokens.getQueryParameter("refresh_token")).toString(), conn.secret);
        assertEquals("", conn.psw);
        assertEquals(1, CrmData.getCountLoggedCrm());
    }

    @Test
    public void loadErrorOffersRefreshAndSkipCloses() {
        WebView web = open(false);
        IntroActivity2CrmSalesForce screen = (IntroActivity2CrmSalesForce) web.getContext();
        View refresh = screen.findViewById(R.id.refreshBtn);
        View progress = screen.findViewById(R.id.progressBarEdit);
        String page = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The error is raised by calling the client directly: an error for the page, a load of the
        // error page, then a finish for the original URL.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", page);
        web.loadUrl("about:blank"); // the browser's error page
        client.onPageFinished(web, page);
        // After an error, the page finish leaves the WebView INVISIBLE and shows the refresh
        // button.
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());

        // Refresh reloads the same URL, hides itself and shows progress until the next finish
        // makes the WebView visible and hides progress.
        refresh.performClick();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, refresh.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(web, page);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());

        // Skip closes the screen without storing a connection.
        screen.findViewById(R.id.SkipBtn).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(0, CrmData.getCountLoggedCrm());
    }

    @Test
    public void readsTheTokensOfTheRedirect() throws Exception {
        String success = "https://login.salesforce.com/services/oauth2/success";
        // pages on the way are loaded by the WebView
        WebView web = open(false);
        assertFalse(browse(web, "https://login.salesforce.com/?un=ann"));
        assertFalse(closed(web));
        // a refused sign-in closes, nothing stored
        web = open(false);
        // access_denied in the query closes the screen with no toast.
        browse(web, success + "?error=access_denied&error_description=end-user+denied");
        assertTrue(closed(web));
        assertNull(ShadowToast.getLatestToast());
        // an empty refresh token saves nothing and the page stays
        web = open(false);
        // An empty refresh_token stores nothing and keeps the screen open.
        browse(web, success + "#access_token=a&refresh_token=&instance_url=https%3A%2F%2Fna1.salesforce.com");
        assertFalse(closed(web));
        assertEquals(0, CrmData.getCountLoggedCrm());

        // in the fragment, any order; each value is decoded after it is cut out; not sandbox: plain refresh token
        web = open(false);
        // Outside the sandbox, secret holds the bare refresh token rather than the JSON object the
        // gateway path stores, and url takes instance_url.
        browse(web, success + "#instance_url=https%3A%2F%2Fna1.salesforce.com&access_token=00D%21AQ%26x"
                + "&refresh_token=5Aep%2B1%3D&issued_at=1");
        assertTrue(closed(web));
        CrmLogInfo conn = new CrmLogInfo();
        assertEquals("https://na1.salesforce.com", conn.url);
        assertEquals("00D!AQ&x", conn.key);
        assertEquals("5Aep+1=", conn.secret);
    }
}
