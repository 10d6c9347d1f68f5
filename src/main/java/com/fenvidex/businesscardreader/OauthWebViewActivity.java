/*
 * Signs the current connection in by loading the gateway's authorise page for the CRM type given
 * in the "tpCRM" extra. Refresh clears the error flag, shows the progress bar and loads the page.
 * The WebViewClient then shows the page when it finishes, or the refresh button after an error.
 * When the page navigates to REDIRECT_URI, that load is stopped and handleRedirect stores the
 * token and closes the screen. Update is the single place where the three views' visibility is
 * set.
 */
package com.fenvidex.businesscardreader;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * OAuth sign-in of the current connection through the gateway's authorise page. The page ends by
 * redirecting to REDIRECT_URI with the token in the query; that URL is caught here, never loaded.
 */
public class OauthWebViewActivity extends ZeroActivity {

	private static final String LOG_TAG = "OauthWebViewActivity";

	static final String REDIRECT_URI = "bcr://oauth-callback";

	/**
	 * From the "tpCRM" extra, "" when absent; it is URL-encoded into the authorise address.
	 */
	private String crmType = "";

	private WebView webview;
	private Button refreshBtn = null;
	private ProgressBar waitProgressBar = null;
	/**
	 * Set by onReceivedError and cleared only by Refresh; it decides whether onPageFinished may
	 * show the WebView.
	 */
	private Boolean webError = false;

	private String returnAuthorizationRequestUri() {
		return getString(R.string.gateway_url) + "oauth/authorize?crm=" + Uri.encode(crmType)
				+ "&redirect_uri=" + REDIRECT_URI;
	}

	public void Refresh() {
		Log.d(LOG_TAG, "refresh");
		// Cleared before loading so that onPageFinished can show the page after an earlier error.
		webError = false;
		Update(false, false, true);

		String url = returnAuthorizationRequestUri();
		Log.d(LOG_TAG, "url " + url);
		webview.loadUrl(url);
	}

	/**
	 * Each view is VISIBLE when its flag is true; otherwise the WebView becomes INVISIBLE and the
	 * others GONE.
	 */
	public void Update(Boolean isWebVisible, Boolean isRefreshVisible, Boolean isProgressVisible) {
		Log.d(LOG_TAG, "update");
		// Any exception while setting visibility is only logged.
		try {
			// INVISIBLE keeps the WebView's place in the layout, while GONE removes the other two
			// from it.
			webview.setVisibility(isWebVisible ? View.VISIBLE : View.INVISIBLE);
			refreshBtn.setVisibility(isRefreshVisible ? View.VISIBLE : View.GONE);
			waitProgressBar.setVisibility(isProgressVisible ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			Log.e(LOG_TAG, "update E " + e.getMessage());
		}
	}

	/**
	 * Saves the token of the redirect URL. The token goes to both the password (a connection
	 * needs one to count as logged in) and the security key (what the OAuth check reads).
	 * A redirect without a token (sign-in refused) only closes the screen.
	 */
	private void handleRedirect(String url) {
		Uri uri = Uri.parse(url);
		String accessToken = uri.getQueryParameter("access_token");
		// instance_url is optional; a missing one is saved as "".
		String instanceUrl = uri.getQueryParameter("instance_url");

		if (!TextUtils.isEmpty(accessToken)) {
			Crm.saveCrmAccountInfo(this,
					instanceUrl != null ? instanceUrl : "",
					"",
					accessToken,
					"",
					accessToken,
					false);
			Toast.makeText(this, getString(R.string.intro_crm_connected_success_msg), Toast.LENGTH_LONG).show();
		} else {
			Log.e(LOG_TAG, "handleRedirect; no access token, error = " + uri.getQueryParameter("error"));
		}
		// The screen closes on both paths; the outcome reaches the rest of the app only through
		// the saved account.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(LOG_TAG, "onCreate");

		setContentView(R.layout.oauth_web_view);

		String tp = getIntent().getStringExtra("tpCRM");
		crmType = tp != null ? tp : "";

		refreshBtn = (Button) findViewById(R.id.refreshBtn);
		waitProgressBar = (ProgressBar) findViewById(R.id.progressBarOauth);
		webview = (WebView) findViewById(R.id.oauthWebView);

		webview.getSettings().setJavaScriptEnabled(true);
		// Each attempt fetches the sign-in page fresh.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.clearCache(true);

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// An error still ends in onPageFinished; the flag keeps the refresh button.
				if (!webError) {
					Update(true, false, false);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Log.d(LOG_TAG, "onPageStarted");
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e(LOG_TAG, String.format("onReceivedError errorCode %d - %s", errorCode, description));
				webError = true;
				Update(false, true, false);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The redirect URL carries the token, so only its base is logged
				Log.d(LOG_TAG, "shouldOverrideUrlLoading " + (url.startsWith(REDIRECT_URI) ? REDIRECT_URI : url));
				if (url.startsWith(REDIRECT_URI)) {
					handleRedirect(url);
					return true;
				}
				return false;
			}
		});

		// The first load runs at creation; later ones come from the refresh button.
		Refresh();
	}

	public void onRefreshClick(View v) {
		Refresh();
	}

	public void onCancelClick(View v) {
		finish();
	}
}
