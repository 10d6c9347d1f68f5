/*
 * Exercises the OAuth CRM connections through IntroActivity2Crm and CrmPreferencesActivity, then
 * how OauthWebViewActivity handles redirects. signInAndOut runs one full cycle. The activate
 * button starts OauthWebViewActivity with tpCRM; signIn (from SignInSupport) turns the loaded URL
 * into a redirect; browse hands that redirect to the WebView; and its token must end up in
 * CrmLogInfo.secret. Deactivate then waits until the token is no longer valid and checks that
 * every stored field is cleared. The first screen is paused while the sign-in screen runs and
 * resumed before its labels are checked.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue 5, job 3: the OAuth CRM types; then how OauthWebViewActivity reads its redirect. */
@RunWith(RobolectricTestRunner.class)
public class SignInOauthTest extends SignInSupport {

    /** The form gave way to activate; activate signs in through OauthWebViewActivity, deactivate signs out. */
    private void signInAndOut(ActivityController<? extends Activity> c, String crm) throws Exception {
        Activity screen = c.get();
        // For these CRM types the credential form is hidden and only the activate block shows.
        assertEquals(View.GONE, screen.findViewById(R.id.crmSetsLayout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.oauthActivateLayout).getVisibility());
        assertEquals(app.getString(R.string.oauth_activate_btn), text(screen, R.id.oauthActivateBtn));

        screen.findViewById(R.id.oauthActivateBtn).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(OauthWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(crm, next.getStringExtra("tpCRM"));
        c.pause();
        OauthWebViewActivity sign = Robolectric.buildActivity(OauthWebViewActivity.class, next).setup().get();
        WebView web = sign.findViewById(R.id.oauthWebView);
        // browse returns true when the activity takes the URL itself and false when it leaves the
        // load to the WebView.
        String redirect = signIn(shadowOf(web).getLastLoadedUrl());
        assertTrue(browse(web, redirect));
        assertTrue(sign.isFinishing());
        assertEquals(app.getString(R.string.intro_crm_connected_success_msg), ShadowToast.getTextOfLatestToast());
        String token = Uri.parse(redirect).getQueryParameter("access_token");
        // Exactly one connection must now be counted, holding the access token from the redirect
        // as its secret.
        assertEquals(token, new CrmLogInfo().secret);
        assertEquals(1, CrmData.getCountLoggedCrm());
        c.resume();
        assertEquals(app.getString(R.string.oauth_deactivate_btn), text(screen, R.id.oauthActivateBtn));
        assertEquals(app.getString(R.string.oauth_activate_tv), text(screen, R.id.oauthActivateTitle));

        assertTrue(tokenValid(crm, token));
        screen.findViewById(R.id.oauthActivateBtn).performClick();
        // Revocation is asynchronous, so tokenValid is polled.
        AppTestSupport.waitFor(() -> !tokenValid(crm, token));
        CrmLogInfo conn = new CrmLogInfo();
        // The four fields joined give "" only when every one of them is empty.
        assertEquals("", conn.url + conn.key + conn.secret + conn.psw);
        assertEquals(0, CrmData.getCountLoggedCrm());
        assertEquals(app.getString(R.string.oauth_activate_btn), text(screen, R.id.oauthActivateBtn));
    }

    @Test
    public void introSignsInAndOut() throws Exception {
        ActivityController<IntroActivity2Crm> c = Robolectric.buildActivity(IntroActivity2Crm.class,
                addConnection("Capsule CRM")).setup();
        // The intro screen hides ConnectBtn for an OAuth type.
        assertEquals(View.GONE, c.get().findViewById(R.id.ConnectBtn).getVisibility());
        signInAndOut(c, "capsulecrm");
        // Once signed out, the skip button reads skip again.
        assertEquals(app.getString(R.string.skip), text(c.get(), R.id.SkipBtn));
    }

    @Test
    public void preferencesSignInAndOut() throws Exception {
        addConnection("Zoho CRM");
        ActivityController<CrmPreferencesActivity> c = Robolectric.buildActivity(CrmPreferencesActivity.class,
                openConnection()).setup();
        // CrmPreferencesActivity hides TestConnectionBtn for an OAuth type.
        assertEquals(View.GONE, c.get().findViewById(R.id.TestConnectionBtn).getVisibility());
        signInAndOut(c, "zohocrm");
    }

    @Test
    public void preferencesSaveAfterSignInConnects() throws Exception {
        addConnection("Zoho CRM");
        ActivityController<CrmPreferencesActivity> c = Robolectric.buildActivity(CrmPreferencesActivity.class,
                openConnection()).setup();
        c.get().findViewById(R.id.oauthActivateBtn).performClick();
        c.pause();
        OauthWebViewActivity sign = Robolectric.buildActivity(OauthWebViewActivity.class,
                shadowOf(c.get()).getNextStartedActivity()).setup().get();
        WebView web = sign.findViewById(R.id.oauthWebView);
        assertTrue(browse(web, signIn(shadowOf(web).getLastLoadedUrl())));
        c.resume();

        // Saving after sign-in shows the create-success toast, closes the screen, and keeps a
        // non-empty key.
        c.get().findViewById(R.id.SaveBtn).performClick();
        AppTestSupport.idle();
        assertEquals(app.getString(R.string.prefs_crm_create_success_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(c.get().isFinishing());
        assertFalse(new CrmLogInfo().key.isEmpty());
    }

    @Test
    public void readsTheTokenOfTheRedirect() throws Exception {
        addConnection("Zoho CRM");
        Intent intent = new Intent(app, OauthWebViewActivity.class).putExtra("tpCRM", "zohocrm");
        OauthWebViewActivity screen = Robolectric.buildActivity(OauthWebViewActivity.class, intent).setup().get();
        WebView web = screen.findViewById(R.id.oauthWebView);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(app.getString(R.string.gateway_url) + "oauth/authorize?crm=zohocrm&redirect_uri=bcr://oauth-callback", page);
        // pages on the way are loaded by the WebView
        assertFalse(browse(web, app.getString(R.string.gateway_url) + "oauth/consent?crm=zohocrm"));
        assertFalse(screen.isFinishing());
        // a refused sign-in closes, nothing stored
        assertTrue(browse(web, OauthWebViewActivity.REDIRECT_URI + "?error=access_denied"));
        assertTrue(screen.isFinishing());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, CrmData.getCountLoggedCrm());

        // the token is decoded
        screen = Robolectric.buildActivity(OauthWebViewActivity.class, intent).setup().get();
        // Query values are percent-decoded, so the token keeps its +, & and = characters and
        // instance_url goes to url.
        browse((WebView) screen.findViewById(R.id.oauthWebView),
                OauthWebViewActivity.REDIRECT_URI + "?access_token=1000.a%2Bb%26c%3D&instance_url=https%3A%2F%2Fwww.zohoapis.eu");
        CrmLogInfo conn = new CrmLogInfo();
        assertEquals("1000.a+b&c=", conn.secret);
        assertEquals("https://www.zohoapis.eu", conn.url);
    }
}
