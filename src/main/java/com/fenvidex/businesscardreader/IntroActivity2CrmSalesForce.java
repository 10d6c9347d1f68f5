/*
 * Runs a Salesforce OAuth login inside a WebView and stores the tokens it returns. onCreate picks
 * the "login" or "test" host from the "sand_box" intent extra, builds the authorize and redirect
 * URLs, installs a WebViewClient and calls Refresh to load the authorize page. When a navigation
 * URL starts with the redirect URI, the client pulls the access token, refresh token and instance
 * URL out of it, passes them to Crm.saveCrmAccountInfo and closes the activity. The WebErorr flag
 * links the callbacks: an error shows the refresh button, and onPageFinished leaves that layout
 * alone until Refresh clears the flag.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URLDecoder;

import org.json.JSONObject;

public class IntroActivity2CrmSalesForce extends ZeroActivity {

	private String accessToken = null;
	private String refreshToken = null;
	private String instanceUrl = null;

	private WebView webview;
	private Button refreshBtn = null;
	private ProgressBar waitProgressBar = null;
	private Boolean WebErorr = false;
	
	private boolean isSandBox;
	
	private String authorizePath = "";
	private String redirectUri = "";
	
	/**
	 * Takes the raw value after "access_token=" and URL-decodes it, so a value of "a%21b" comes
	 * back as "a!b".
	 */
	private String extractAccessToken(String url) throws Exception {
		return URLDecoder.decode(extractFromUrl(url, "access_token="), "UTF-8");
	}
	
	/**
	 * Returns the text after the first match of s, up to the next '&'; for
	 * "x#access_token=abc&y=1" and "access_token=" it gives "abc". split treats s as a regex, and
	 * a key missing from the URL makes index 1 throw.
	 */
	private String extractFromUrl(String url, String s) {
		Log.d(LOG_TAG, "extractFromUrl " + s);
		return url.split(s)[1].split("&")[0];
	}

	private String extractInstanceUrl(String url) throws Exception {
		return URLDecoder.decode(extractFromUrl(url, "instance_url="), "UTF-8");
	}

	private String extractRefreshToken(String url) throws Exception {
		return URLDecoder.decode(extractFromUrl(url, "refresh_token="), "UTF-8");
	}

	/**
	 * Builds a request with response_type=token, so the tokens come back in the redirect URL
	 * itself. It relies on onCreate having set authorizePath and redirectUri, and
	 * shouldOverrideUrlLoading matches against the same redirectUri.
	 */
	private String returnAuthorizationRequestUri() {
		// Forming full path for requesting authorization (for browser)
		String url = authorizePath;
		
		String CLIENT_ID = "YOUR_SALESFORCE_CLIENT_ID";
	
		url += "?response_type=token&display=touch&client_id=" + CLIENT_ID;
		url += ("&redirect_uri=" + redirectUri);
		return url;
	}
	
	/**
	 * Clears the error flag first so the next onPageFinished may show the page; until then only
	 * the progress bar is visible, since Update gets (false, false, true).
	 */
	public void Refresh() {
		Log.d(LOG_TAG, "refresh");
		WebErorr = false;
		Update(WebErorr, WebErorr, true);		
		
		String url = returnAuthorizationRequestUri();
		Log.d(LOG_TAG, "url " + url);
		webview.loadUrl(url);		
	}
	
	public void ShowSuccessMessage() {
		Toast.makeText(this, 
				getString(R.string.intro_crm_connected_success_msg), 
			 	Toast.LENGTH_LONG).show();
	}
		
	/**
	 * Any exception is logged rather than thrown, so a failed call leaves the views as they were.
	 */
	public void Update(Boolean isWebVisible, Boolean isRefreshVisible, Boolean isProgressVisible) {
		Log.d(LOG_TAG, "update");
		try {
			webview.setVisibility(isWebVisible ? View.VISIBLE : View.INVISIBLE);
			refreshBtn.setVisibility(isRefreshVisible ? View.VISIBLE : View.GONE);
			waitProgressBar.setVisibility(isProgressVisible ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			Log.e(LOG_TAG, "update E " + e.getMessage());
		}
	}
	
    @Override
    public void onBackPressed() {
    	Log.d(LOG_TAG, "onBackPressed");
    	finish();
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(LOG_TAG, "onCreate");

		setContentView(R.layout.intro2salesforcecrm);
		
		// With no extra the flag is false, which selects the "login" host.
		isSandBox = getIntent().getBooleanExtra("sand_box", false);
		String mode = isSandBox ? "test" : "login";

		authorizePath = String.format("https://%s.salesforce.com/services/oauth2/authorize", mode);
		redirectUri = String.format("https://%s.salesforce.com/services/oauth2/success", mode);
				
		refreshBtn = (Button)findViewById(R.id.refreshBtn);
		waitProgressBar = (ProgressBar)findViewById(R.id.progressBarEdit);
		webview = (WebView)findViewById(R.id.LoginWebView);
		 
		// Caching is turned off and cleared, so each visit fetches the login pages again from the
		// server.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setAppCacheEnabled(false);
		webview.clearCache(true);
		
		webview.setWebViewClient(new WebViewClient() {
				  
			@Override
			public void onPageFinished(WebView view, String url) {
				// After an error this skips Update, so the refresh button set by onReceivedError
				// stays visible.
				if (!WebErorr) {
					Update(true, false, false);
				}
			}
		 
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);				
				Log.d(LOG_TAG, "onPageStarted");
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.e(LOG_TAG, String.format("onReceivedError errorCode %d - %s - %s", errorCode, description, failingUrl));				

				// Set before Update so a later onPageFinished for the failed page does not show
				// the WebView again.
				WebErorr = true;
				Update(false, true, false);
			}

			@Override
			public void onReceivedLoginRequest(WebView view, String realm,
					String account, String args) {
				Log.d(LOG_TAG, "onReceivedLoginRequest: " + args);				
				Log.e(LOG_TAG, String.format("onReceivedLoginRequest: err - %s; %s", realm, account));				
			}
			 
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The redirect URL carries the tokens, so only its base is logged
				Log.d(LOG_TAG, "shouldOverrideUrlLoading " + (url.startsWith(redirectUri) ? redirectUri : url));				
				if (url.startsWith(redirectUri)) {
					// If return uri presented then login is successful
					// Extracting access token, refresh token and instance url					
					try {
						accessToken = extractAccessToken(url);
						refreshToken = extractRefreshToken(url);
						instanceUrl = extractInstanceUrl(url);

						// In sandbox mode the stored value becomes a JSON string such as
						// {"refresh_token":"<token>"} instead of the bare token.
						if (isSandBox) {
							// Sandbox refresh token is stored wrapped in a JSON object
							JSONObject obj = new JSONObject().put("refresh_token", refreshToken);
							refreshToken = obj.toString();
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "shouldOverrideUrlLoading E: " + e.getMessage());
						// finish() does not return from this method, so execution goes on to the
						// check below, which saves only if both fields were filled.
						finish();
					}
					
				    // Saving needs a non-empty refresh token and instance URL; the access token is
				    // not checked here.
				    if (!TextUtils.isEmpty(refreshToken) && !TextUtils.isEmpty(instanceUrl)) {
				    	
				    	IntroActivity2CrmSalesForce.this.ShowSuccessMessage();				    	
					    Crm.saveCrmAccountInfo(IntroActivity2CrmSalesForce.this, 
					    		instanceUrl, 
					    		"", "", 
					    		accessToken,
					    		refreshToken,
					    		true);
						IntroActivity2CrmSalesForce.this.finish();
					}

				}
				return false; // let the WebView load the URL itself
			}
		});
		
		Refresh();
	}	
	
	
	public void onRefreshClick(View v)
	{
		Refresh();
	}
	
	
	/**
	 * Closes the activity without saving anything, after trying to hide the soft keyboard for the
	 * clicked view.
	 */
	public void onSkipClick(View v)
	{
		try {			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			Log.e(LOG_TAG, "onSkipClick; E: " + e.getMessage(), 1);
		}        
		
		finish();
	}

	private static final String LOG_TAG = "IntroActivity2CrmSalesForce";
}
