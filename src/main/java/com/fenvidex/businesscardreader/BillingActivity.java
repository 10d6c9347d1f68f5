/*
 * Lists the credit packs of the active price page and runs a purchase when one is tapped. onCreate
 * picks the corporate or regular sku set from Billing and titles each entry with its pack size,
 * plus a whole-dollar price when the sku name carries one. buy checks for Billing and a Google
 * account, asks AppcoinsBilling to pay, records the purchase in Billing, then starts a sync whose
 * callback reports the outcome. showCredits refreshes the remaining-credit line after each step.
 */
package com.fenvidex.businesscardreader;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.appcoins.billing.AppcoinsBilling;
import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.billing.utils.SkuDetails;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The credit packs. A pack is bought through the billing service; only a paid answer adds its
 * credits (Billing.Bought) and starts a sync that books them.
 */
public class BillingActivity extends ZeroActivity {

	private static final String LOG_TAG = "BillingActivity";

	// "100bizcards.10usd" -> 10 (whole dollars)
	private static final Pattern PRICE_USD = Pattern.compile("(\\d+)usd$");

	private String[] skus;
	private int[] values;
	private TextView creditsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate");
		setContentView(R.layout.billing);

		creditsView = (TextView) findViewById(R.id.billingCredits);

		// Only the first count entries of the chosen sku and value arrays are shown; titles and
		// skus share indexes, which is how a tapped position maps back to its sku.
		int count;
		if (Crm.isBillingCorpPricePage(this)) {
			skus = Billing.skusCorp;
			values = Billing.skusCorpValues;
			count = Billing.skuCorpCount;
		} else {
			skus = Billing.skusBiz;
			values = Billing.skusValues;
			count = Billing.skuCount;
		}

		String[] titles = new String[count];
		for (int i = 0; i < count; i++) {
			long micros = getPriceMicros(skus[i]);
			// For "100bizcards.10usd" micros is 10000000 and the title shows 10; a sku without an
			// "<n>usd" ending gets the price-less title.
			titles[i] = micros > 0
					? getString(R.string.billing_pack_price, values[i], micros / 1000000)
					: getString(R.string.billing_pack, values[i]);
		}

		ListView listView = (ListView) findViewById(R.id.billingList);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				buy(skus[position]);
			}
		});

		showCredits();
	}

	/** Price of a pack from the "<n>usd" end of its name, in micros; 0 when the name has none. */
	static long getPriceMicros(String sku) {
		// Lower-cased first so "10USD" also matches; the pattern is anchored at the end, so only
		// the digits just before a final "usd" count.
		Matcher m = PRICE_USD.matcher(sku.toLowerCase(Locale.US));
		return m.find() ? Long.parseLong(m.group(1)) * 1000000L : 0;
	}

	private void buy(String sku) {
		Log.d(LOG_TAG, "buy " + sku, 3);
		final Billing billing = Billing.getBillingPtr();
		if (billing == null) {
			Log.e(LOG_TAG, "buy; billing is not initialised");
			Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
			return;
		}
		// Bought credits are kept per Google account: without one they could not be stored.
		if (!GoogleHelper.isEmailInitial()) {
			Log.e(LOG_TAG, "buy; no google account");
			Toast.makeText(this, R.string.add_google_account, Toast.LENGTH_LONG).show();
			return;
		}

		// Any result other than RESULT_OK returns before credits or Billing.skuDetails are
		// touched.
		int res = AppcoinsBilling.getInstance(this).buy(sku);
		if (res != AppcoinsBilling.RESULT_OK) {
			Log.d(LOG_TAG, "buy; not paid, result = " + res, 3);
			Toast.makeText(this, R.string.billing_not_paid, Toast.LENGTH_LONG).show();
			return;
		}

		try {
			// Kept on Billing as the purchase's product id and price in micros. On a JSON error it
			// is set to null, so an earlier purchase's details are not left in place.
			Billing.skuDetails = new SkuDetails(new JSONObject()
					.put("productId", sku)
					.put("price_amount_micros", getPriceMicros(sku))
					.toString());
		} catch (JSONException e) {
			Log.e(LOG_TAG, "buy; skuDetails E: " + e.getMessage());
			Billing.skuDetails = null;
		}

		// Returns false for an sku Billing does not know; the screen still refreshes and the sync
		// still starts.
		if (!billing.Bought(sku)) {
			Log.e(LOG_TAG, "buy; unknown sku " + sku);
		}
		showCredits();

		// The sync books the bought credits; until it succeeds they stay saved on the device.
		boolean started = billing.sync(this, new Billing.GetResultSyncListener() {
			@Override
			public void isSyncSucc(boolean isSyncSucc) {
				Log.d(LOG_TAG, "isSyncSucc " + isSyncSucc, 3);
				Toast.makeText(BillingActivity.this,
						isSyncSucc ? R.string.billing_buy_success : R.string.billing_sync_error,
						Toast.LENGTH_LONG).show();
				showCredits();
			}

			@Override
			public void needResync() {
				Log.d(LOG_TAG, "needResync", 3);
			}
		});
		if (!started) {
			Log.d(LOG_TAG, "buy; a sync is already running", 3);
			Toast.makeText(this, R.string.billing_sync_error, Toast.LENGTH_LONG).show();
		}
	}

	private void showCredits() {
		Billing billing = Billing.getBillingPtr();
		// -1 marks a count that cannot be read, which shows the unknown-credits text.
		long total = billing != null ? billing.getTotalCount() : -1;
		long used = billing != null ? billing.getUsedCount() : -1;
		if (total < 0 || used < 0) {
			creditsView.setText(R.string.billing_credits_unknown);
		} else {
			// Clamped at zero, so a total of 100 and used of 105 show 0 left rather than -5.
			creditsView.setText(getString(R.string.billing_credits_left, Math.max(0, total - used)));
		}
	}
}
