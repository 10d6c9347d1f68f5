/*
 * Covers a Salesforce connection set up from IntroActivity2Crm and from CrmPreferencesActivity.
 * salforceCheckerTV switches between the new sign-in and the credential form. The new sign-in has
 * tag 1, shows the activate block and hides the form; the credential form has tag 0. activate
 * presses the activate button, checks that IntroActivity2CrmSalesForce starts with the right
 * sand_box extra, completes the sign-in with a redirect from signIn, and returns the refresh
 * token. deactivate expects the gateway to revoke that token and the account to be cleared. The
 * last test saves a card and checks that saving goes through /login again after the first /save.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue 5, job 2: a Salesforce connection in IntroActivity2Crm and CrmPreferencesActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignInSalesForceConnTest extends SignInSupport {

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Taps activate on screen and signs in on the Salesforce page it opens; returns the refresh token. */
    private String activate(ActivityController<? extends Activity> screen, boolean sandBox) throws Exception {
        screen.get().findViewById(R.id.oauthActivateBtn).performClick();
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(IntroActivity2CrmSalesForce.class.getName(), next.getComponent().getClassName());
        // The default passed is the opposite of the expected value, so a missing extra fails the
        // check.
        assertEquals(sandBox, next.getBooleanExtra("sand_box", !sandBox));
        screen.pause();
        WebView web = Robolectric.buildActivity(IntroActivity2CrmSalesForce.class, next).setup().get()
                .findViewById(R.id.LoginWebView);
        // The success redirect host is test.salesforce.com for a sandbox and login.salesforce.com
        // otherwise.
        String redirect = signIn("oauth/authorize?crm=salesforcecrm&redirect_uri=https://"
                + (sandBox ? "test" : "login") + ".salesforce.com/services/oauth2/success");
        browse(web, redirect);
        screen.resume();
        // The refresh token from the redirect's query is the one deactivate later expects to be
        // revoked.
        return Uri.parse(redirect).getQueryParameter("refresh_token");
    }

    /** Taps deactivate: the gateway revokes the token and the account is cleared. */
    private void deactivate(Activity screen, String refresh) throws Exception {
        // The token must be valid before the tap, so its later invalid state shows that the tap
        // revoked it.
        assertTrue(tokenValid("salesforcecrm", refresh));
        screen.findViewById(R.id.oauthActivateBtn).performClick();
        AppTestSupport.waitFor(() -> !tokenValid("salesforcecrm", refresh));
        CrmLogInfo conn = new CrmLogInfo();
        assertEquals("", conn.url + conn.key + conn.secret + conn.psw);
        assertEquals(0, CrmData.getCountLoggedCrm());
        assertEquals(app.getString(R.string.oauth_activate_btn), text(screen, R.id.oauthActivateBtn));
        // The title after sign-out is oauth_deactivate_tv, not the oauth_activate_tv text shown
        // after sign-in.
        assertEquals(app.getString(R.string.oauth_deactivate_tv), text(screen, R.id.oauthActivateTitle));
    }

    @Test
    public void introSwitchesSignInAndSignsInAndOut() throws Exception {
        ActivityController<IntroActivity2Crm> c = Robolectric.buildActivity(IntroActivity2Crm.class,
                addConnection("Salesforce CRM")).setup();
        IntroActivity2Crm intro = c.get();
        TextView checker = intro.findViewById(R.id.salforceCheckerTV);
        // not signed in: the new sign-in
        assertEquals(1, checker.getTag());
        assertEquals(View.GONE, shown(intro, R.id.crmSetsLayout));
        assertEquals(View.VISIBLE, shown(intro, R.id.oauthActivateLayout));
        assertEquals(app.getString(R.string.oauth_activate_btn), text(intro, R.id.oauthActivateBtn));

        // A tap switches to the credential form: tag 0, text sf_return_to_new_auth, form shown and
        // activate block hidden. A second tap switches back.
        checker.performClick();
        assertEquals(0, checker.getTag());
        assertEquals(app.getString(R.string.sf_return_to_new_auth), checker.getText().toString());
        assertEquals(View.VISIBLE, shown(intro, R.id.crmSetsLayout));
        assertEquals(View.GONE, shown(intro, R.id.oauthActivateLayout));
        checker.performClick();
        assertEquals(1, checker.getTag());
        assertEquals(View.GONE, shown(intro, R.id.ConnectBtn));

        String refresh = activate(c, false);
        assertEquals(app.getString(R.string.oauth_deactivate_btn), text(intro, R.id.oauthActivateBtn));
        assertEquals(app.getString(R.string.oauth_activate_tv), text(intro, R.id.oauthActivateTitle));
        // Signed in, the skip button reads next; after sign-out it reads skip again.
        assertEquals(app.getString(R.string.next), text(intro, R.id.SkipBtn));

        deactivate(intro, refresh);
        assertEquals(app.getString(R.string.skip), text(intro, R.id.SkipBtn));
    }

    @Test
    public void preferencesSignInWithSandboxAndOut() throws Exception {
        addConnection("Salesforce CRM");
        Intent open = openConnection();
        ActivityController<CrmPreferencesActivity> c = Robolectric.buildActivity(CrmPreferencesActivity.class, open).setup();
        CrmPreferencesActivity prefs = c.get();
        TextView checker = prefs.findViewById(R.id.salforceCheckerTV);
        assertEquals(1, checker.getTag());
        assertEquals(View.GONE, shown(prefs, R.id.TestConnectionBtn));
        checker.performClick();
        assertEquals(0, checker.getTag());
        assertEquals(View.VISIBLE, shown(prefs, R.id.TestConnectionBtn));
        checker.performClick();

        // Checking usedSandBox first makes the sign-in screen open with sand_box true.
        prefs.findViewById(R.id.usedSandBox).performClick();
        String refresh = activate(c, true);
        assertEquals(app.getString(R.string.oauth_deactivate_btn), text(prefs, R.id.oauthActivateBtn));
        prefs.findViewById(R.id.SaveBtn).performClick();
        // Saving after sign-in closes the preferences screen.
        assertTrue(prefs.isFinishing());

        // opened again: the new sign-in, signed in to the sandbox
        prefs = Robolectric.buildActivity(CrmPreferencesActivity.class, open).setup().get();
        // Reopening with the same intent restores the new sign-in mode, the sandbox box and the
        // deactivate label.
        assertEquals(1, ((TextView) prefs.findViewById(R.id.salforceCheckerTV)).getTag());
        assertTrue(((CheckBox) prefs.findViewById(R.id.usedSandBox)).isChecked());
        assertEquals(app.getString(R.string.oauth_deactivate_btn), text(prefs, R.id.oauthActivateBtn));
        deactivate(prefs, refresh);
    }

    @Test
    public void cardSavesWithANewTokenAfterTheAccessTokenIsRefused() throws Exception {
        // Signs in from the intro screen, then saves a two-line card through EditBaseCrmActivity
        // and idles until the save has finished.
        activate(Robolectric.buildActivity(IntroActivity2Crm.class, addConnection("Salesforce CRM")).setup(), false);
        Intent card = new Intent(app, EditBaseCrmActivity.class).putExtra("CARD_TEXT", "Ann Lee\nann@example.com");
        Robolectric.buildActivity(EditBaseCrmActivity.class, card).setup().get().findViewById(R.id.SaveBtn).performClick();
        AppTestSupport.idle();

        assertEquals(app.getString(R.string.card_saved_crm), ShadowToast.getTextOfLatestToast());
        assertEquals("salesforcecrm", server.savedRecords().get(0).get("crm"));
        List<String> asked = server.requests();
        // Only the last three requests are checked: the first /save, then /login for a new token,
        // then the /save that succeeds. Earlier requests come from the sign-in.
        assertEquals(List.of("/save", "/login", "/save"), asked.subList(asked.size() - 3, asked.size()));
    }
}
